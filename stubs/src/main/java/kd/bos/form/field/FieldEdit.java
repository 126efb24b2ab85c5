/*
 * 平台字段编辑控件 FieldEdit 的替身：界面上绑定模型字段的控件（与字段同标识），
 * 保存插件设置的标题和必录（界面保存时按它校验必录），取回所绑定的字段。
 * Stand-in for the platform's field edit: the control bound to the model field of the same key;
 * keeps the caption and must-input flag the plug-in sets, and gives the bound field.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private LocaleString caption;

    private boolean mustInput;

    public IDataModel getModel() {
        return getView().getModel();
    }

    /**
     * 所绑定的字段，模型里没有时为 null。
     */
    public IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().findProperty(getKey());
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        clientCall("setCaption", caption == null ? null : caption.getLocaleValue());
    }

    /**
     * 插件是否把本控件设为必录（界面保存时校验，见 FormView.getMustInputFields）。
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        clientCall("setMustInput", mustInput);
    }
}
