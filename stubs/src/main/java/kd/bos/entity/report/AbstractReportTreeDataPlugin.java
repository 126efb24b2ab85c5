/*
 * 平台报表树取数插件基类 AbstractReportTreeDataPlugin 的替身：报表查询时，报表视图以查询参数调用 query，
 * 得到报表左侧树的节点（平铺，靠上级 id 连成树）。
 * Stand-in for the platform's report tree data plug-in base: on a report query the report view calls query with
 * the query parameter and gets the nodes of the report's tree (flat, linked by parent id).
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    /**
     * 报表树的节点。
     *
     * @param queryParam 查询参数
     * @param arg        附加参数，报表视图给 null
     */
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String arg) throws Throwable;
}
