/*
 * Writes the values edited in a spread back into a report's ReportData list. For each calculation
 * model, the existing records under the model's page-dimension values are grouped by column and
 * then row. Each non-summary data cell and each remark cell is then matched to one record, either
 * by its column and row or, for fixed templates, by the dimension values of that cell. A record is
 * created when no match is found. For detail templates, records left with no dimension content and
 * a zero or null amount are removed afterwards.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataReverseProcessAction;
import kd.tmc.fpm.business.helper.ReportHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表数据回写处理；
 */
public class ReportDataReverseProcessAction implements IReportDataReverseProcessAction {

    /**
     * Holds the calculation models whose cell values are written back. The system is passed to the
     * dimension lookups and to duplicate-data logging.
     */
    private ReportModel reportModel;
    private FundPlanSystem system;

    private final static Log logger = LogFactory.getLog(ReportDataReverseProcessAction.class);

    public ReportDataReverseProcessAction(FundPlanSystem system, ReportModel reportModel) {
        this.reportModel = reportModel;
        this.system = system;
    }

    /**
     * Changes the given report in place by setting amounts and remarks, adding new ReportData
     * records and removing empty detail records; it throws KDBizException when one cell matches
     * more than one record.
     */
    @Override
    public void execute(Report report) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        ReportTemplate template = report.getTemplate();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // 过滤数据；
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList().stream()
                    .filter(item -> (item.isDataCell() && !item.isSummary()) || item.isRemarkCell())
                    .collect(Collectors.toList());
            // 当前页面维度数据；
            List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
            // The dimension ids and values are parallel lists, so index i of one pairs with index
            // i of the other in the page-dimension lookup.
            List<Long> pageDimList = pageDimValList.stream().map(item -> item.getDimensionId()).collect(Collectors.toList());
            List<Object> pageDimValueList = pageDimValList.stream().map(item -> item.getValue()).collect(Collectors.toList());
            List<ReportData> currPageDimReportData = report.getReportDataByDimInfo(pageDimList, pageDimValueList);
            // 分页当前维度下的数据进行分组；
            Map<Integer, Map<Integer, List<ReportData>>> currPageReportDataColMap = currPageDimReportData.stream()
                    .filter(item -> (item.getCol() != 0) && (item.getRow() != 0))
                    .collect(Collectors.groupingBy(ReportData::getCol,
                            Collectors.groupingBy(ReportData::getRow)));
            // 循环回写数据；
            for (ReportCalcVal reportCalcVal : dataValList) {
                // 单元格所在列数据；
                int col = reportCalcVal.getCol();
                // 单元格所在行数据；
                int row = reportCalcVal.getRow();
                // 获取当前维度下的数据；
                Map<Integer, List<ReportData>> currColRowMap = currPageReportDataColMap.get(col);
                // Set only when the record below is newly built, so the detail branch further down
                // does not derive its dimensions a second time.
                boolean isNull = false;
                ReportData reportData = null;
                Object value = reportCalcVal.getValue();

                // Records whose column or row is 0 were left out of the grouping, so they can only
                // be found through the dimension lookup in the else branch.
                if (currColRowMap != null && !CollectionUtils.isEmpty(currColRowMap.get(row))) {
                    List<ReportData> reportDataList = currColRowMap.get(row);
                    if (CollectionUtils.isNotEmpty(reportDataList)) {
                        // A cell must map to at most one record; for example, two records at
                        // column 3, row 5 of the same page abort the whole write-back.
                        if (reportDataList.size() > 1) {
                            logger.error("报表数据异常，存在重复维度数据：【{}】", ReportHelper.getLoggerInfo(reportDataList, system));
                            throw new KDBizException("报表数据异常，存在重复维度数据。");
                        } else {
                            reportData = reportDataList.get(0);
                        }
                    }
                } else {
                    // 固定模板的情况下才进行查询；
                    if (template.getTemplateType() == TemplateType.FIXED) {
                        // For a fixed template, the cell's column and row are turned into
                        // dimension ids and values and searched only within the current page's
                        // records, which can find records stored without a position.
                        Pair<List<Long>, List<Object>> dimAndDimVal = ReportModel.getDimAndDimVal(col, row, template, system, reportCalcModel);
                        // 在当前页面数据中查询；
                        List<ReportData> reportDataList = report.getReportDataByDimInfo(dimAndDimVal.getLeft(), dimAndDimVal.getRight(), currPageDimReportData);
                        // Remark cells accept only records whose dimension values match exactly,
                        // with the same count and all values contained, so a record carrying extra
                        // dimension values is not chosen.
                        if (reportCalcVal.isRemarkCell()) {
                            reportDataList = reportDataList.stream()
                                    .filter(item -> (item.getDimValList().size() == dimAndDimVal.getRight().size())
                                            && item.getDimValList().containsAll(dimAndDimVal.getRight()))
                                    .collect(Collectors.toList());
                        }
                        if (CollectionUtils.isNotEmpty(reportDataList)) {
                            if (reportDataList.size() > 1) {
                                logger.error("报表数据异常，存在重复维度数据：【{}】", ReportHelper.getLoggerInfo(reportDataList, system));
                                throw new KDBizException("报表数据异常，存在重复维度数据。");
                            } else {
                                reportData = reportDataList.get(0);
                            }
                        }
                    }
                    // No record matched, so a new one is built with version 1, a link to this
                    // report, the cell position and template-derived dimensions.
                    if (reportData == null) {
                        isNull = true;
                        reportData = new ReportData();
                        reportData.setVersion(1);
                        // 连接的报表id
                        reportData.setLinkedReportId(report.getId());
                        reportData.setRow(row);
                        reportData.setCol(col);
                        // 获取模板维度和维度值；
                        Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(col, row,
                                report.getTemplate(), system, reportCalcModel);
                        reportData.setDimList(templateDimAndDimVal.getLeft());
                        reportData.setDimValList(templateDimAndDimVal.getRight());
                        // Uses the first period member of the report; an empty period list fails
                        // here.
                        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                        reportData.setMainTable(report.getTemplate().isMainTable());
                        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
                        reportData.setPlanAmt(BigDecimal.ZERO);
                        // The new record joins the report's list, but the column/row grouping
                        // built earlier is not refreshed.
                        report.getReportDataList().add(reportData);
                    }
                }

                // 明细模板下，已有数据需要根据单元格的行列重新获取模板维度和维度值；
                if (!isNull) {
                    // An existing detail record takes its dimensions again from its current column
                    // and row, since a detail row's dimension values come from the cells in that
                    // row.
                    if (template.getTemplateType() == TemplateType.DETAIL) {
                        Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(col, row,
                                report.getTemplate(), system, reportCalcModel);
                        reportData.setDimList(templateDimAndDimVal.getLeft());
                        reportData.setDimValList(templateDimAndDimVal.getRight());
                    }
                }

                if (reportData != null) {
                    if (reportCalcVal.isRemarkCell()) {
                        // A null remark value is stored as an empty string.
                        reportData.setRemark(value == null ? "" : value.toString());
                    } else if (template.getTemplateType() == TemplateType.DETAIL) {
                        // A detail amount is stored as given, so it can be null; any non-null
                        // value must be a BigDecimal or the cast fails.
                        reportData.setPlanAmt((BigDecimal) value);
                    } else {
                        // Fixed-template amounts never stay null; a cleared cell becomes zero.
                        reportData.setPlanAmt(value == null ? BigDecimal.ZERO : (BigDecimal) value);
                    }
                    // 明细模板下，检查是否为空数据；
                    if (template.getTemplateType() == TemplateType.DETAIL) {
                        // The record is treated as empty unless a non-expanded, non-page dimension
                        // has a non-zero Long, a non-empty String or a Date value.
                        boolean removeFlag = true;
                        List<TemplateDim> dimList = reportData.getDimList();
                        // 非页面维度；
                        List<TemplateDim> noPageDimList = dimList.stream().filter(item -> item.getLocation() != DimLocation.PAGE).collect(Collectors.toList());
                        for (TemplateDim templateDim : noPageDimList) {
                            Object dimVal = reportData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
                            if (dimVal instanceof Long && !dimVal.equals(0L) && !templateDim.isExpand()) {
                                removeFlag = false;
                                break;
                            }
                            if (dimVal instanceof String && StringUtils.isNotEmpty(dimVal.toString()) && !templateDim.isExpand()) {
                                removeFlag = false;
                                break;
                            }
                            if (dimVal instanceof Date && !templateDim.isExpand()) {
                                removeFlag = false;
                                break;
                            }
                        }
                        // 明细的情况下，回写之后需要把空数据删除；
                        if (removeFlag && (reportData.getPlanAmt() == null || reportData.getPlanAmt().compareTo(BigDecimal.ZERO) == 0)) {
                            report.getReportDataList().remove(reportData);
                        }
                    }
                }
            }
        }
    }

}
