/*
 * 财资公共库界面赋值帮助类 TmcViewInputHelper 的替身：给模型字段赋值，或不改变“数据已修改”标记，或不触发值改变事件。
 * Stand-in for the treasury library's view input helper: sets a model value either keeping the model's
 * data-changed flag as it was, or without firing the property-changed event.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 界面赋值帮助类。
 */
public class TmcViewInputHelper {

    private TmcViewInputHelper() {
    }

    /**
     * 赋值，赋值后模型的“数据已修改”标记保持赋值前的状态。
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean dataChanged = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(dataChanged);
    }

    /**
     * 在初始化状态下赋值（不触发值改变事件），再刷新界面上的该字段。
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }
}
