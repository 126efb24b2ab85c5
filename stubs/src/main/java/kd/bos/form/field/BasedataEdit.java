/*
 * 平台基础资料字段控件 BasedataEdit 的替身：挂 F7 选择前的监听者；宿主运行器模拟用户点开 F7 时，
 * 控件建好 F7 列表的显示参数（列表表单 bos_listf7，列表实体为字段引用的实体），
 * 交给监听者加过滤条件或取消。
 * Stand-in for the platform's base data field edit: keeps its before-F7-select listeners; when the
 * host opens the F7, it builds the F7 list parameter (list form bos_listf7 over the referenced
 * entity) and hands it to the listeners, who may add filters or cancel.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    private boolean f7MultipleSelect;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * 设置 F7 是否可多选（带到 F7 列表的参数上）。
     */
    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
        clientCall("setF7MultipleSelect", f7MultipleSelect);
    }

    /**
     * 用户点开第 row 行（单据头字段为 0）的 F7：发 F7 选择前事件，返回事件（看是否取消、F7 列表的参数）。
     */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        DynamicProperty property = (DynamicProperty) getProperty();
        parameter.setBillFormId(property == null ? null : property.getBaseEntityId());
        parameter.setLookUp(true);
        parameter.setMultiSelect(f7MultipleSelect);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                break;
            }
        }
        return event;
    }
}
