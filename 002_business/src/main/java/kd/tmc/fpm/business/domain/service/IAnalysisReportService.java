/*
 * Contract for the analysis report steps. Each step's result type feeds the next step's argument:
 * generateAnalysisTemplate yields a ReportTemplate, generateAnalysisReport turns a template into a
 * Report, and calculateAnalysisReport works on that Report. rebuildSystemInfo carries no payload,
 * only success or failure.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IAnalysisReportService {

    /**
     * 生成业务分析报表模版
     * @param fundPlanSystem
     * @param reportType
     * @param analysisHeader
     * @return
     */
    FpmOperateResult<ReportTemplate> generateAnalysisTemplate(FundPlanSystem fundPlanSystem, AnalysisReportType reportType, AnalysisHeader analysisHeader);

    FpmOperateResult<Void> rebuildSystemInfo(FundPlanSystem fundPlanSystem, AnalysisReportType analysisReportType, AnalysisHeader analysisHeader);

    /**
     * Takes a template such as the one unwrapped from generateAnalysisTemplate's result.
     */
    FpmOperateResult<Report> generateAnalysisReport(ReportTemplate analysisReportTemplate, AnalysisHeader analysisHeader);

    FpmOperateResult<Report> calculateAnalysisReport(Report report, AnalysisHeader analysisHeader);
}
