/*
 * Fills gaps in a report before it is shown, but only for non-detail templates whose init flag is
 * false. For each calculation model, the report's records under the model's page-dimension values
 * are grouped by column and then row. Every non-summary, non-remark cell that has no record at its
 * column and row then gets a new zero-amount record. The new record's dimensions come from the
 * template, and it is linked to this report and its first period member.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表数据补充；
 */
public class ReportDataSupplyProcessAction implements IReportDataProcessAction {

    /**
     * The report is changed in place; the system is used only to derive template dimensions for
     * new records.
     */
    private Report report;
    private FundPlanSystem system;

    public ReportDataSupplyProcessAction(Report report, FundPlanSystem system) {
        this.report = report;
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportTemplate template = report.getTemplate();
        // Detail templates and reports whose init flag is set are left unchanged.
        if (template.getTemplateType() == TemplateType.DETAIL || report.getInitFlag()) {
            return;
        }
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // 循环模型；
        for (int i = 0; i < reportCalcModelList.size(); i++) {
            ReportCalcModel reportCalcModel = reportCalcModelList.get(i);
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // 过滤数据；
            dataValList = dataValList.stream().filter(item -> !item.isSummary() && !item.isRemarkCell()).collect(Collectors.toList());
            // 当前页面维度数据；
            List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
            List<Long> pageDimList = pageDimValList.stream().map(item -> item.getDimensionId()).collect(Collectors.toList());
            List<Object> pageDimValueList = pageDimValList.stream().map(item -> item.getValue()).collect(Collectors.toList());
            List<ReportData> currPageDimReportData = report.getReportDataByDimInfo(pageDimList, pageDimValueList);
            // 分页当前维度下的数据进行分组；
            Map<Integer, Map<Integer, List<ReportData>>> currPageReportDataColMap = currPageDimReportData.stream()
                    .filter(item -> (item.getCol() != 0) && (item.getRow() != 0))
                    .collect(Collectors.groupingBy(ReportData::getCol,
                            Collectors.groupingBy(ReportData::getRow)));
            // 循环补充数据；
            for (ReportCalcVal reportCalcVal : dataValList) {
                // 获取当前维度下的数据；
                Map<Integer, List<ReportData>> currColRowMap = currPageReportDataColMap.get(reportCalcVal.getCol());
                // Any record at the same column and row of this page counts as existing, even when
                // several are present.
                if (currColRowMap != null && !CollectionUtils.isEmpty(currColRowMap.get(reportCalcVal.getRow()))) {
                   // 存在数据，无需补充；
                } else {
                    // Built with the same field values as a new record in the write-back action,
                    // so the later write-back finds it by position and only changes its amount.
                    ReportData reportData = new ReportData();
                    reportData.setVersion(1);
                    // 连接的报表id
                    reportData.setLinkedReportId(report.getId());
                    reportData.setRow(reportCalcVal.getRow());
                    reportData.setCol(reportCalcVal.getCol());
                    // 获取模板维度和维度值；
                    Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(reportCalcVal.getCol(), reportCalcVal.getRow(),
                            report.getTemplate(), system, reportCalcModel);
                    reportData.setDimList(templateDimAndDimVal.getLeft());
                    reportData.setDimValList(templateDimAndDimVal.getRight());
                    // Takes the first period member; an empty period list fails here.
                    reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                    reportData.setMainTable(report.getTemplate().isMainTable());
                    reportData.setAmountUnit(report.getTemplate().getAmountUnit());
                    reportData.setPlanAmt(BigDecimal.ZERO);
                    // The grouping is not rebuilt, so two cells in one model with the same column
                    // and row would each add a record.
                    report.getReportDataList().add(reportData);
                }
            }
        }
    }

}
