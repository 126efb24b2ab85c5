/*
 * 平台报表查询事件 SearchEvent 的替身：报表过滤控件查询时发给查询监听的事件，带这次查询的参数。
 * Stand-in for the platform's report search event: sent by the report filter control to its search listeners,
 * carrying the query parameter.
 */
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

public class SearchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ReportQueryParam reportParam;

    public SearchEvent(Object source, ReportQueryParam reportParam) {
        super(source);
        this.reportParam = reportParam;
    }

    /**
     * 这次查询的参数（方法名照平台的拼写）。
     */
    public ReportQueryParam getRepotParam() {
        return reportParam;
    }
}
