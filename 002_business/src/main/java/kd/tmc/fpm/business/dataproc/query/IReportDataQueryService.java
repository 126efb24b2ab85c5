/*
 * Declares the budget-table data queries: a general query by condition object, a query named for
 * the latest version, and a parameter-based query wrapped in an operation result.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * @Description 预算表数据查询
 */

public interface IReportDataQueryService {
    /**
     * 一般查询
     * @param queryObject 一般查询条件
     * @return 一般查询结果
     */
    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

    List<ReportDataQueryResult> queryMaxVersionReportData(ReportDataQueryObject queryObject);

    FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam queryParam);
}
