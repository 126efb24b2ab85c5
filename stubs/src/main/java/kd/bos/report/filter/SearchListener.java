/*
 * 平台报表查询监听 SearchListener 的替身：注册在报表过滤控件上，每次查询时收到 SearchEvent。
 * Stand-in for the platform's report search listener: registered on the report filter control, it receives a
 * SearchEvent on every search.
 */
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {

    void search(SearchEvent e);
}
