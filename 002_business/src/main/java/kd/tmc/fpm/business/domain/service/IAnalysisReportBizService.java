/*
 * Contract for loading business analysis reports and for querying the opening balances behind
 * them, each wrapped in an FpmOperateResult. The deprecated loadReport takes a ready template,
 * while the other overload takes the fund plan system instead. Opening balances can be queried
 * from a report context, or from explicit org ids, start time, currency, analysis month,
 * orgStancepointId and encoded dimension ids.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;

public interface IAnalysisReportBizService {

    /**
     * 根据模版生成业务分析报表
     * @param reportType
     * @param analysisReportTemplate
     * @param analysisHeader
     * @return
     */
    @Deprecated
    FpmOperateResult<Report> loadReport(AnalysisReportType reportType, ReportTemplate analysisReportTemplate, AnalysisHeader analysisHeader);

    /**
     * No template is passed in this overload, only the fund plan system.
     */
    FpmOperateResult<Report> loadReport(AnalysisReportType reportType, AnalysisHeader analysisHeader, FundPlanSystem fundPlanSystem);

    FpmOperateResult<PeriodStartBalance> queryStartPeriodAmount(Report report, AnalysisHeader analysisHeader, FundPlanSystem fundPlanSystem);

    FpmOperateResult<PeriodStartBalance> queryStartPeriodAmount(List<Long> orgIdList, Date startTime, Long currencyId, Date analysisMonth, Long orgStancepointId, List<Long> encodeDimList);
}
