/*
 * 平台报表列表取数插件基类 AbstractReportListDataPlugin 的替身：报表查询时，报表视图以查询参数和所选的树节点 id
 * （没有报表树或没选时为 null）调用 query，得到报表列表的数据。
 * Stand-in for the platform's report list data plug-in base: on a report query the report view calls query with
 * the query parameter and the selected tree node id (null without a report tree or selection) and shows the
 * returned rows.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /**
     * 报表列表的数据。
     *
     * @param queryParam  查询参数
     * @param selectedObj 所选的树节点 id，没有时为 null
     */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
