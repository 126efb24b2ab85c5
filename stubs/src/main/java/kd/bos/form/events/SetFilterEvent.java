/*
 * 平台列表取数过滤事件 SetFilterEvent 的替身：列表取数前把过滤条件清单交给插件，
 * 插件往清单里加的条件随后用于取数。
 * Stand-in for the platform's set-filter event: the list hands its filter list to the plug-ins
 * before it loads rows; what they add is used for the query.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /**
     * 过滤条件清单（可改）。
     */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
