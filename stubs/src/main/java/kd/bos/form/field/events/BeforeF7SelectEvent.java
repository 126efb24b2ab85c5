/*
 * 平台 F7 选择前事件 BeforeF7SelectEvent 的替身：事件源为字段控件，带行号和 F7 列表的显示参数，
 * 监听者可给参数加过滤条件，或取消打开。
 * Stand-in for the platform's before-F7-select event: the field control, the row and the F7 list's
 * show parameter, to which listeners may add filters; they may also cancel.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final FormShowParameter formShowParameter;

    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
