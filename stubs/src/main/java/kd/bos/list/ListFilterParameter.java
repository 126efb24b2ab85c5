/*
 * 平台列表过滤参数 ListFilterParameter 的替身：打开列表（含 F7 列表）时预置的查询条件；列表每次查询都带上它们。
 * Stand-in for the platform's list filter parameter: the query filters preset when a list (or F7 list) is opened;
 * every query of the list applies them.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();

    /**
     * 预置的查询条件（可改）。
     */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * 换掉预置的查询条件。
     */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /**
     * 加一个预置的查询条件。
     */
    public void setFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
