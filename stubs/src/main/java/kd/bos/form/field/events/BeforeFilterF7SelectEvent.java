/*
 * 平台过滤容器 F7 选择前事件 BeforeFilterF7SelectEvent 的替身：列表过滤容器里某个基础资料过滤项
 * 打开 F7 前发给插件，带过滤项的字段名和 F7 的过滤条件清单（插件往里加条件）。
 * Stand-in for the platform's filter F7 before-select event: the filter field name and the F7's
 * filter list, to which the plug-ins add filters.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final List<QFilter> qfilters;

    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * F7 的过滤条件清单（可改）。
     */
    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
