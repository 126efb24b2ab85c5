package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

/**
 * @Description 控制数据查询：预算表 之 预算
 */

public interface IControlDataQueryService {
    /**
     * 一般查询
     * @param queryObject 一般查询条件
     * @return 一般查询结果
     */
    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

    /**
     * 查询预算表 之 预算（含子表、父表）
     * @param reportId 预算表
     * @return 预算
     */
    List<ReportDataQueryResult> queryRelationData(Long reportId);
}
