/*
 * 平台报表查询参数 ReportQueryParam 的替身：一次报表查询的参数，即过滤信息（FilterInfo）。报表过滤控件查询时建出它，
 * 交给查询监听和报表取数插件，并按页面缓存。
 * Stand-in for the platform's report query parameter: the parameter of one report query, its filter info. The
 * report filter control builds it on search, hands it to the search listeners and the report data plug-ins, and
 * caches it by page.
 */
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
