/*
 * Contract for building, checking and computing fund plan reports. It covers generating reports
 * from templates or from generation info alone, previewing a template as a scheme report, and
 * validating a report against selected fields. It also covers adding or subtracting data between
 * two report data sources, evaluating formulas over a list of data, and refreshing a report's
 * data.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * checkReport, sumSubData and subSubData return a raw FpmOperateResult, so their payload type is
 * not fixed. reBuildReportData returns nothing, so anything it produces must land in the report
 * passed in.
 */
public interface IReportService {

    /**
     * 根据模板和参数生成报表
     * @param reportTemplateList
     * @return
     */
    FpmOperateResult<List<Report>> generateReport(FundPlanSystem fundPlanSystem, ReportGenerateInfo reportGenerateInfo, List<ReportTemplate> reportTemplateList);

    /**
     * 根据参数生成报表
     * @param reportGenerateInfo
     * @return
     */
    FpmOperateResult<List<Report>> generateReport(FundPlanSystem fundPlanSystem, List<ReportGenerateInfo> reportGenerateInfo);

    /**
     * 获取预览信息 模板直接预览 转换为方案预览
     * @param fundPlanSystem
     * @param reportTemplate
     * @return
     */
    FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, Long schemeId);


    /**
     * 校验报表
     */
    FpmOperateResult checkReport(Report report, FundPlanSystem fundPlanSystem, String selectField);

    /**
     * 报表数据相加
     * @return
     */
    FpmOperateResult sumSubData(ReportDataSource reportUnit,ReportDataSource sumUnit);


    /**
     * 报表数据相减
     * @return
     */
    FpmOperateResult subSubData(ReportDataSource reportUnit,ReportDataSource sumUnit);

    /** 计算报表公式
     * @param reportUnit
     * @param dataList
     * @return
     */
    FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource reportUnit, List<ReportData> dataList);

    /**
     * 重新获取报表数据值
     * @param report
     */
    void reBuildReportData(Report report);
}
