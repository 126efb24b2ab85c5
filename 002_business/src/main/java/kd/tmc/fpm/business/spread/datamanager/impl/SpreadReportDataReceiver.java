/*
 * Writes the cell values edited in a spreadsheet view back into the in-memory Report. For each
 * calc model (one page), it keeps the editable data cells and remark cells, maps each metric
 * column to its metric code, and indexes the report data that matches the page's dimension values
 * by column and then row. Each cell is matched to existing data by position, or, for fixed
 * templates, by the dimension values of its row and column. When no match is found, a new
 * ReportData is created and registered in that index, the page list and the report. The value is
 * then stored as the plan amount, reference amount or remark, and detail-template rows left empty
 * are dropped from the report.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.helper.ReportHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SpreadReportDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadReportDataReceiver.class);

    /**
     * Target report, changed in place: entries are added to and removed from its data list, and
     * matched entries are changed directly.
     */
    private Report report;

    public SpreadReportDataReceiver(Report report) {
        this.report = report;
    }

    @Override
    public void receiveReportData(FundPlanSystem system, ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        ReportTemplate template = report.getTemplate();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // Keeps data cells that are neither summaries nor references, and keeps remark cells
            // whatever their data flags are.
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList().stream().filter(i -> (i.isDataCell() && !i.isSummary() && !i.isReferenceCell()) || i.isRemarkCell()).collect(Collectors.toList());
            // Maps each column index to its metric code; Collectors.toMap throws
            // IllegalStateException if two metric header cells share a column.
            Map<Integer, Object> colAndMetricMap = reportCalcModel.getColDimValList().stream().filter(ReportCalcVal::isMetric).collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue));
            //当前页所有维度维值集合
            List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
            List<Long> pageDimList = pageDimValList.stream().map(i -> i.getDimensionId()).collect(Collectors.toList());
            List<Object> pageDimValueList = pageDimValList.stream().map(i -> i.getValue()).collect(Collectors.toList());
            //找出当前页满足页维度维值的所有报表数据，并按col、row分组
            List<ReportData> currPageDimReportData = report.getReportDataByDimInfo(pageDimList, pageDimValueList);
            // Entries with column or row 0 are left out of the position index, so in fixed
            // templates they can only be reached through the dimension lookup below.
            Map<Integer, Map<Integer, List<ReportData>>> currPageReportDataColMap = currPageDimReportData.stream()
                    .filter(i -> i.getCol() != 0 && i.getRow() != 0)
                    .collect(Collectors.groupingBy(ReportData::getCol, Collectors.groupingBy(ReportData::getRow)));
            for (ReportCalcVal reportCalcVal : dataValList) {
                int col = reportCalcVal.getCol();
                int row = reportCalcVal.getRow();
                Map<Integer, List<ReportData>> currColRowMap = currPageReportDataColMap.get(col);
                boolean isNull = false;
                ReportData reportData = null;
                Object value = reportCalcVal.getValue();
                // A position match needs a non-empty list at this column and row; otherwise the
                // dimension fallback or creation path runs.
                if (currColRowMap != null && !CollectionUtils.isEmpty(currColRowMap.get(row))) {
                    //按col、row定位到报表数据
                    List<ReportData> reportDataList = currColRowMap.get(row);
                    if (CollectionUtils.isNotEmpty(reportDataList)) {
                        // One position must map to exactly one entry; duplicates are logged with
                        // their dimension info and rejected.
                        if (reportDataList.size() > 1) {
                            logger.error("报表数据异常，存在重复维度数据：【{}】", ReportHelper.getLoggerInfo(reportDataList, system));
                            throw new KDBizException("报表数据异常，存在重复维度数据。");
                        }
                        reportData = reportDataList.get(0);
                    }
                } else {
                    //按col、row定位不到报表数据
                    if (template.getTemplateType() == TemplateType.FIXED) {//固定模板根据单元格所在行列的维度查询
                        // Fixed templates only: the cell's own row and column dimensions are
                        // resolved, and the search is limited to this page's data.
                        Pair<List<Long>, List<Object>> dimAndDimVal = ReportModel.getDimAndDimVal(col, row, template, system, reportCalcModel);
                        List<ReportData> reportDataList = report.getReportDataByDimInfo(dimAndDimVal.getLeft(), dimAndDimVal.getRight(), currPageDimReportData);
                        //备注单元格要求维度数量与维值完全一致
                        if (reportCalcVal.isRemarkCell()) {
                            // Remark cells need an exact dimension match, regardless of order:
                            // values [A,B] match an entry holding [B,A] but not one holding
                            // [A,B,C].
                            reportDataList = reportDataList.stream().filter(i -> i.getDimValList().size() == dimAndDimVal.getRight().size() && i.getDimValList().containsAll(dimAndDimVal.getRight())).collect(Collectors.toList());
                        }
                        if (CollectionUtils.isNotEmpty(reportDataList)) {
                            if (reportDataList.size() > 1) {
                                logger.error("报表数据异常，存在重复维度数据：【{}】", ReportHelper.getLoggerInfo(reportDataList, system));
                                throw new KDBizException("报表数据异常，存在重复维度数据。");
                            }
                            reportData = reportDataList.get(0);
                        }
                    }
                    // Reached when neither lookup found data (detail templates never use the
                    // dimension lookup), so a fresh entry is built from the template's dimensions
                    // at this position.
                    if (reportData == null) {//查不到报表数据时新增一条报表数据
                        isNull = true;
                        reportData = new ReportData();
                        reportData.setVersion(1);//初始数据，版本号填1
                        reportData.setLinkedReportId(report.getId());
                        reportData.setRow(row);
                        reportData.setCol(col);
                        Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(col, row, report.getTemplate(), system, reportCalcModel);
                        reportData.setDimList(templateDimAndDimVal.getLeft());
                        reportData.setDimValList(templateDimAndDimVal.getRight());
                        // Takes the first period member of the report; an empty period list makes
                        // get(0) throw.
                        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                        reportData.setMainTable(report.getTemplate().isMainTable());
                        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
                        reportData.setPlanAmt(new BigDecimal(0));
                        // Registering the new entry in the index, the page list and the report
                        // means a later cell at the same column and row on this page reuses it
                        // instead of creating a second one.
                        if (currColRowMap == null) {
                            currColRowMap = new HashMap<>();
                            currPageReportDataColMap.put(col, currColRowMap);
                        }
                        currColRowMap.computeIfAbsent(row, i -> new ArrayList<>(16)).add(reportData);
                        currPageDimReportData.add(reportData);
                        report.getReportDataList().add(reportData);
                    }
                }
                // For a detail template, existing data gets the dimensions and values of the
                // current layout at its position, because the match was made by position only.
                if (!isNull && template.getTemplateType() == TemplateType.DETAIL) {//明细模板已找到报表数据时，按当前行列重新设置维度及维值
                    Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(col, row, report.getTemplate(), system, reportCalcModel);
                    reportData.setDimList(templateDimAndDimVal.getLeft());
                    reportData.setDimValList(templateDimAndDimVal.getRight());
                }
                if (reportData != null) {
                    if (reportCalcVal.isRemarkCell()) {
                        reportData.setRemark(value == null ? "" : value.toString());
                    } else if (template.getTemplateType() == TemplateType.DETAIL) {
                        // Detail templates store the cell value as it is, so a null value leaves
                        // the plan amount null; this matters for the empty-row check below.
                        reportData.setPlanAmt((BigDecimal) value);
                    } else {
                        // In fixed templates an empty cell counts as zero, so clearing a cell
                        // resets the amount instead of keeping the old one.
                        BigDecimal decimal = value == null ? new BigDecimal(0) : (BigDecimal) value;
                        Object metricType = colAndMetricMap.get(reportCalcVal.getCol());
                        // The column's metric code decides the target: no code or the plan code
                        // sets planAmt, and the reference code sets only planReferenceAmt; any
                        // other code leaves both unchanged.
                        if (metricType == null || TemplateMetricType.PLANAMT.getCode().equals(metricType)) {
                            reportData.setPlanAmt(decimal);
                        }
                        if (TemplateMetricType.PLANREFERENCEAMT.getCode().equals(metricType)) {
                            reportData.setPlanReferenceAmt(decimal);
                        }
                    }
                    // The remark path also reaches this check, so a detail row that has only a
                    // remark and no amount is still removed.
                    if (template.getTemplateType() == TemplateType.DETAIL) {
                        //明细模板的展开操作会产生空报表数据，判断空数据报表数据的依据:所有展开行维度上的维值均为空且金额为空
                        boolean removeFlag = true;
                        List<TemplateDim> dimList = reportData.getDimList();
                        // Page dimensions are excluded because every row on a page shares them, so
                        // they cannot show whether a row has content.
                        List<TemplateDim> noPageDimList = dimList.stream().filter(i -> i.getLocation() != DimLocation.PAGE).collect(Collectors.toList());
                        for (TemplateDim templateDim : noPageDimList) {
                            Object dimVal = reportData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
                            // A non-expanded dimension counts as filled when it holds a non-zero
                            // Long, a non-empty String or any Date; values on expanded dimensions
                            // never prevent removal.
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
                        // Removes the entry when nothing is filled and the amount is null or
                        // numerically zero (compareTo treats 0.00 as 0); the entry stays in this
                        // page's index and list for the rest of the loop.
                        if (removeFlag && (reportData.getPlanAmt() == null || reportData.getPlanAmt().compareTo(new BigDecimal(0)) == 0)) {
                            report.getReportDataList().remove(reportData);
                        }
                    }
                }
            }
        }
    }
}
