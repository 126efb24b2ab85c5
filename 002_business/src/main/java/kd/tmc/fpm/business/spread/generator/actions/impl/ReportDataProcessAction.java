/*
 * Fills a report's calculation-model cells from its stored report data, then replaces base-data
 * ids with display names. For each calc model, the stored records are narrowed three times: by the
 * page dimension values, then by each data row's row-header values, then by each cell's
 * column-header values. Data cells get amounts, remark cells get remarks, and other cells in
 * detail templates get dimension values. The main dimensions of the plan system supply a member
 * lookup that decides which header values act as filters. Unless the report is an initialized
 * Report or a PlanChangeReport, each filled cell also writes its row and column back onto the
 * matched record. A second pass, run after every model is filled, sets the display text of
 * base-data and multi-base-data cells.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.provider.ReportBaseDataProvider;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataGetValService;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataSmartValVerService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A report-processing step that takes the report's source data, the plan system whose main
 * dimensions give member lookups, and an optional value service that computes amounts.
 */
public class ReportDataProcessAction implements IReportDataProcessAction {

    /**
     * Supplies the template, the period type and the stored records. Its concrete type (a Report
     * with its init flag, or a PlanChangeReport) selects the detail-mode behaviour below.
     */
    private ReportDataSource report;
    private FundPlanSystem system;
    /**
     * Stays null when built with the two-argument constructor. In that case data cells show the
     * plan amount unless a reference column picks another amount.
     */
    private ReportDataGetValService getValService;

    /**
     * Leaves the value service null, so amounts come straight from the report data fields.
     */
    public ReportDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
    }

    public ReportDataProcessAction(FundPlanSystem system, ReportDataSource report, ReportDataGetValService getValService) {
        this.report = report;
        this.system = system;
        this.getValService = getValService;
    }

    @Override
    public void execute(ReportModel rm) {

        // When the period type has a detail level, period members that have children are left out
        // of the row and column filters, so only leaf periods are matched against stored records.
        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        // Indexes every member of every main dimension by id. The merge function keeps the first
        // member when two share an id, so toMap does not throw on duplicates.
        Map<Object, DimMember> dimMemberMap = system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, member -> member, (o1, o2) -> o1));

        List<ReportCalcModel> reportCalcModelList = rm.getReportCalcModelList();
        // Each calc model is filled on its own, but all of them share the member lookup and the
        // stored records of the one report.
        for (int i = 0; i < reportCalcModelList.size(); i++) {
            ReportCalcModel calcModel = reportCalcModelList.get(i);
            List<ReportCalcVal> colDimValList = calcModel.getColDimValList();
            // Maps each column to its metric header value. There is no merge function, so each
            // column may carry at most one metric cell; a duplicate makes toMap throw
            // IllegalStateException.
            Map<Integer, Object> colAndMetricMap = colDimValList.stream()
                    .filter(ReportCalcVal::isMetric)
                    .collect(Collectors.toMap(ReportCalcVal::getCol,
                            ReportCalcVal::getValue));
            // Keeps only reference header cells that span a single column. When two fall on the
            // same column, the later one wins.
            Map<Integer, Object> colAndMReferenceMap = colDimValList.stream()
                    .filter(item -> item.isReferenceCell() && item.getColSpan() == 1)
                    .collect(Collectors.toMap(ReportCalcVal::getCol,
                            ReportCalcVal::getValue, (item1, item2) -> item2));
            List<ReportCalcVal> pageDimValList = calcModel.getPageDimValList();

            ReportTemplate template = report.getTemplate();
            TemplateType templateType = template.getTemplateType();
            List<Long> pageDimList = pageDimValList.stream().map(item -> item.getDimensionId()).collect(Collectors.toList());
            List<Object> pageDimValueList = pageDimValList.stream().map(item -> item.getValue()).collect(Collectors.toList());
            // Records matching every page dimension value. The row and column lookups below only
            // ever narrow this set.
            List<ReportData> currPageDimReportData = report.getReportDataByDimInfo(pageDimList, pageDimValueList);

            // Group the non-summary data cells by row
            List<ReportCalcVal> orgDataValList = calcModel.getDataValList();
            List<ReportCalcVal> dataValList = orgDataValList.stream().filter(item -> !item.isSummary()).collect(Collectors.toList());
            // Summary cells are dropped before grouping. Rows are visited in the iteration order
            // of the HashMap that groupingBy builds, and that order drives currIndex below.
            Map<Integer, List<ReportCalcVal>> dataValRowMap = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
            Iterator<Map.Entry<Integer, List<ReportCalcVal>>> iterator = dataValRowMap.entrySet().iterator();
            // Ordinal of the match to use when several records fit one cell. It advances once per
            // row only for detail templates of reports that are neither initialized nor change
            // reports; otherwise it stays 0. Example: three such rows matching the same two
            // records use index 0, then 1, then an index past the end, so the third row finds
            // nothing.
            int currIndex = 0;
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<ReportCalcVal>> next = iterator.next();
                Integer currRow = next.getKey();
                List<ReportCalcVal> rowReportCalcValList = next.getValue();

                // Row filters are built from row headers that cross this row and are not
                // summaries.
                List<Long> rowDimList = new ArrayList<>(2);
                List<Object> rowDimValueList = new ArrayList<>(2);
                List<ReportCalcVal> rowDimValList = calcModel.getRowDimValList();
                for (ReportCalcVal calcVal : rowDimValList) {
                    if (calcVal.isCross(0, currRow, DimLocation.ROW) && !calcVal.isSummary()) {
                        DimMember dimMember = dimMemberMap.get(calcVal.getValue());
                        // A header counts only if its member exists in the system. A period member
                        // with children is skipped only when the period has a detail level. For
                        // example, a quarter with month children is dropped so month-level records
                        // are not filtered away by the quarter id.
                        if (dimMember != null &&
                                (!(dimMember instanceof PeriodMember && CollectionUtils.isNotEmpty(dimMember.getChildren())) || !hasDetailPeriod)) {
                            rowDimList.add(calcVal.getDimensionId());
                            rowDimValueList.add(calcVal.getValue());
                        }
                    }
                }
                // The three-argument lookup narrows the page-level records instead of all report
                // data.
                List<ReportData> rowReportDataList = report.getReportDataByDimInfo(rowDimList, rowDimValueList, currPageDimReportData);
                // For detail templates of initialized reports or change reports, records already
                // carry their row. Keeping only this row's records lets several detail rows with
                // identical dimensions show different records.
                if (TemplateType.DETAIL == templateType &&
                        ((report instanceof Report && ((Report) report).getInitFlag()) || report instanceof PlanChangeReport)) {
                    // Keep only the report data placed on the current row
                    rowReportDataList = rowReportDataList.stream()
                            .filter(item -> item.getRow() == currRow.intValue())
                            .collect(Collectors.toList());
                }
                // A row with no matching record keeps its cells unchanged.
                if (!rowReportDataList.isEmpty()) {
                    for (ReportCalcVal reportCalcVal : rowReportCalcValList) {
                        int currCol = reportCalcVal.getCol();
                        // Column filters come from non-remark, non-summary column headers that
                        // cross this cell's column, using the same period rule as the rows.
                        List<Long> colDimList = new ArrayList<>(2);
                        List<Object> colDimValueList = new ArrayList<>(2);

                        for (ReportCalcVal calcVal : colDimValList) {
                            if (calcVal.isCross(currCol, 0, DimLocation.COL)
                                    && !calcVal.isRemarkCell() && !calcVal.isSummary()) {
                                DimMember dimMember = dimMemberMap.get(calcVal.getValue());
                                if (dimMember != null &&
                                        (!(dimMember instanceof PeriodMember && CollectionUtils.isNotEmpty(dimMember.getChildren())) || !hasDetailPeriod)) {
                                    colDimList.add(calcVal.getDimensionId());
                                    colDimValueList.add(calcVal.getValue());
                                }
                            }
                        }
                        // In a detail template of a report that is neither initialized nor a
                        // change report, a dimension cell has no amount headers above it. It
                        // therefore borrows the column filters of the row's first data cell, so it
                        // resolves to the same record as that amount.
                        if (TemplateType.DETAIL == report.getTemplate().getTemplateType()
                                && !((report instanceof Report && ((Report) report).getInitFlag()) || report instanceof PlanChangeReport)
                                && !reportCalcVal.isSummary() && !reportCalcVal.isRemarkCell() && !reportCalcVal.isDataCell()) {
                            // TODO 明細模式暂时取本行第一个金额单体
                            ReportCalcVal dataCalcVal = rowReportCalcValList.stream()
                                    .filter(item -> item.isDataCell() && !reportCalcVal.isSummary() && !reportCalcVal.isRemarkCell())
                                    .findFirst().get();
                            for (ReportCalcVal calcVal : colDimValList) {
                                if (calcVal.isCross(dataCalcVal.getCol(), 0, DimLocation.COL)
                                        && !calcVal.isRemarkCell() && !calcVal.isSummary()) {
                                    DimMember dimMember = dimMemberMap.get(calcVal.getValue());
                                    if (dimMember != null &&
                                            (!(dimMember instanceof PeriodMember && CollectionUtils.isNotEmpty(dimMember.getChildren())) || !hasDetailPeriod)) {
                                        colDimList.add(calcVal.getDimensionId());
                                        colDimValueList.add(calcVal.getValue());
                                    }
                                }
                            }
                        }
                        // Narrows the row's records by the column filters and takes the
                        // currIndex-th match, or null if there are fewer matches. Example: with
                        // currIndex 1, two matches give the second one and a single match gives
                        // null.
                        List<ReportData> currReportDataList = report.getReportDataByDimInfo(colDimList, colDimValueList, rowReportDataList);
                        ReportData reportData = (CollectionUtils.isEmpty(currReportDataList)) || currIndex >= currReportDataList.size() ? null : currReportDataList.get(currIndex);

                        if (reportCalcVal.isDataCell()) {
                            if (reportData != null) {
                                // The plan amount is the default value shown.
                                BigDecimal amtVal = reportData.getPlanAmt();
                                // A reference column chooses the amount by its header's position
                                // type: the actual amount; the balance, which is plan minus
                                // actual; or the available balance, which is plan minus actual
                                // minus locked. For example, plan 100, actual 30 and locked 20
                                // give a balance of 70 and an available balance of 50. Any other
                                // type keeps the plan amount.
                                if (reportCalcVal.isReferenceCell()) {
                                    Object reference = colAndMReferenceMap.get(reportCalcVal.getCol());
                                    TemplateReferencePosType referenceType = TemplateReferencePosType.getByNumber(reference.toString());
                                    if (referenceType == TemplateReferencePosType.ACTMAT) {
                                        amtVal = reportData.getActAmt();
                                    } else if (referenceType == TemplateReferencePosType.AVLIABLEBANLANCE) {
                                        amtVal = reportData.getPlanAmt().subtract(reportData.getActAmt()).subtract(reportData.getLockAmt());
                                    } else if (referenceType == TemplateReferencePosType.BANLANCE) {
                                        amtVal = reportData.getPlanAmt().subtract(reportData.getActAmt());
                                    }
                                } else if (getValService != null && colAndMetricMap.containsKey(reportCalcVal.getCol())) {
                                    Object metric = colAndMetricMap.get(reportCalcVal.getCol());
                                    TemplateMetricType metricType = TemplateMetricType.valueOf(metric.toString());
                                    amtVal = getValService.getVal(reportData, metricType);
                                } else if (getValService instanceof ReportDataSmartValVerService) {
                                    amtVal = getValService.getVal(reportData, null);
                                }
                                reportCalcVal.setValue(amtVal);
                                reportCalcVal.setDataId(reportData.getId());
                                // A null amount is shown as empty text rather than the string
                                // null.
                                reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                                // Initialized reports and change reports are skipped here because
                                // their records already carry their placement, which the row
                                // filter above relies on.
                                if (!(report instanceof Report && ((Report) report).getInitFlag())
                                        && !(report instanceof PlanChangeReport)) {
                                    // Record where the report data is placed
                                    reportData.setCol(reportCalcVal.getCol());
                                    reportData.setRow(reportCalcVal.getRow());
                                }
                            }
                            // The cell is typed as an amount and flagged as a data cell even when
                            // no record matched.
                            ReportValueType valueType = reportCalcVal.getValueType();
                            valueType = valueType == null ? new ReportValueType() : valueType;
                            valueType.setReportCellType(ReportCellType.AMOUNT);
                            reportCalcVal.setValueType(valueType);
                            reportCalcVal.setDataCell(true);
                        } else if (reportCalcVal.isRemarkCell()) {
                            // The remark record must match the cell's template dimension values
                            // exactly: the same count, and all of them present.
                            Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(reportCalcVal.getCol(), reportCalcVal.getRow(), report.getTemplate(), system, calcModel);
                            Optional<ReportData> first = currReportDataList.stream()
                                    .filter(item -> item.getDimValList().size() == templateDimAndDimVal.getRight().size() && item.getDimValList().containsAll(templateDimAndDimVal.getRight()))
                                    .findFirst();
                            // For change reports, the rule is relaxed: any record that contains
                            // the values and has a non-empty remark matches, even if it has extra
                            // dimensions.
                            if (report instanceof PlanChangeReport) {
                                // 变更报表下,只关系维度下是否有备注即可
                                first = currReportDataList.stream()
                                        .filter(item -> item.getDimValList().containsAll(templateDimAndDimVal.getRight()) && StringUtils.isNotEmpty(item.getRemark()))
                                        .findFirst();
                            }
                            if (first.isPresent()) {
                                reportData = first.get();
                                reportCalcVal.setDisplayVal(reportData.getRemark());
                                reportCalcVal.setValue(reportData.getRemark());
                                // Unlike data cells, remark placement is recorded for change
                                // reports too; only initialized Reports are skipped.
                                if (!(report instanceof Report && ((Report) report).getInitFlag())) {
                                    // Record where the report data is placed
                                    reportData.setCol(reportCalcVal.getCol());
                                    reportData.setRow(reportCalcVal.getRow());
                                }
                            }
                            // The cell is typed as text whether or not a remark was found.
                            ReportValueType valueType = reportCalcVal.getValueType();
                            valueType = valueType == null ? new ReportValueType() : valueType;
                            valueType.setReportCellType(ReportCellType.TEXT);
                            reportCalcVal.setValueType(valueType);
                        } else {
                            // Only detail templates fill dimension cells. In other templates these
                            // cells keep whatever value they already hold.
                            if (TemplateType.DETAIL == templateType) {
                                if ((report instanceof Report && ((Report) report).getInitFlag())
                                || report instanceof PlanChangeReport) {
                                    // 如果是明細模式
                                    reportData = reportData == null ? rowReportDataList.get(0) : reportData;
                                    // When a smart-value service is in use, a record with no
                                    // source ids leaves the cell unchanged and moves to the next
                                    // cell.
                                    if (reportData != null && CollectionUtils.isEmpty(reportData.getSourceIdList()) &&
                                            getValService instanceof ReportDataSmartValVerService) {
                                        continue;
                                    }
                                }
                                if (reportData != null) {
                                    // Look up the value of this cell's dimension in the report data
                                    List<TemplateDim> dimList = reportData.getDimList();
                                    List<Object> dimValList = reportData.getDimValList();
                                    // A cell with no dimension id is looked up as id 0.
                                    Long dimensionId = reportCalcVal.getDimensionId() == null ? 0L : reportCalcVal.getDimensionId();
                                    // The record's dimension list and value list are parallel, so
                                    // the value sits at the index of the matching dimension.
                                    Optional<TemplateDim> dimOptional = dimList.stream()
                                            .filter(item -> item.getDimensionId().equals(dimensionId))
                                            .findFirst();
                                    if (dimOptional.isPresent()) {
                                        TemplateDim templateDim = dimOptional.get();
                                        int dimIndex = dimList.indexOf(templateDim);
                                        Object data = dimValList.get(dimIndex);
                                        reportCalcVal.setValue(data);
                                        if (data != null) {
                                            reportCalcVal.setDisplayVal(data.toString());
                                        }
                                        // A counterparty-name cell takes its type from the
                                        // record's counterparty-type dimension, hides the
                                        // placeholder value 0, and then skips the date and
                                        // base-data formatting below.
                                        if (DetailDimType.COUNTERPARTY_NAME == templateDim.getDetailDimType()) {
                                            // 明細模式详细维度的单位名称
                                            Optional<TemplateDim> typeDimOptional = dimList.stream()
                                                    .filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType())
                                                    .findFirst();
                                            if (typeDimOptional.isPresent()) {
                                                // 类型维度找到后也是明細维度
                                                TemplateDim typeDim = typeDimOptional.get();
                                                int typeDimIndex = dimList.indexOf(typeDim);
                                                Object currType = dimValList.get(typeDimIndex);
                                                // The counterparty type becomes the value-type
                                                // value, which the second pass uses as the base-data
                                                // key when the cell is of type BASE_DATA.
                                                reportCalcVal.getValueType().setValue(currType);
                                            }
                                            if ("0".equalsIgnoreCase(reportCalcVal.getDisplayVal())) {
                                                // 实体数据的类型，取出来应该为0，显示显示为空
                                                reportCalcVal.setDisplayVal("");
                                            }
                                            continue;
                                        }
                                        // A plan-date value is cast to Date, so it must be a Date
                                        // or null. For example, one second after the epoch is
                                        // displayed as 1000.
                                        if (DetailDimType.PLAN_DATE == templateDim.getDetailDimType() || data instanceof Date) {
                                            // Dates are displayed as epoch milliseconds
                                            String dateStr = data == null ? null : String.format("%s", ((Date) data).getTime());
                                            reportCalcVal.setDisplayVal(dateStr);
                                        } else if (reportCalcVal.getValueType().getReportCellType() == ReportCellType.BASE_DATA
                                                && "0".equalsIgnoreCase(reportCalcVal.getDisplayVal())) {
                                            reportCalcVal.setDisplayVal("");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Only detail templates of reports that are neither initialized nor change reports
                // reach the increment. Every other case continues to the next row with currIndex
                // still 0.
                if (!(TemplateType.DETAIL == report.getTemplate().getTemplateType()
                        && !((report instanceof Report && ((Report) report).getInitFlag()) || report instanceof PlanChangeReport))) {
                    continue;
                }
                currIndex++;
            }
        }

        // The second pass runs only after every calc model has been filled; the provider is built
        // from the complete list of models.
        ReportBaseDataProvider reportBaseDataProvider = new ReportBaseDataProvider(reportCalcModelList);
        for (int i = 0; i < reportCalcModelList.size(); i++) {
            ReportCalcModel reportCalcModel = reportCalcModelList.get(i);
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // This pass covers all data cells, including the summary cells that the first pass
            // left out.
            for (ReportCalcVal reportCalcVal : dataValList) {
                ReportValueType valueType = reportCalcVal.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                // For base data, the value-type value names the base-data type and the cell value
                // is the id. When the record is found, its name field becomes the display text.
                if (ReportCellType.BASE_DATA == reportCellType && valueType.getValue() != null && reportCalcVal.getValue() != null) {
                    DynamicObject baseData = reportBaseDataProvider.getBaseData(valueType.getValue().toString(), reportCalcVal.getValue());
                    if (baseData != null) {
                        reportCalcVal.setDisplayVal(baseData.getString("name"));
                    }
                }else if(ReportCellType.MUTI_BASE_DATA == reportCellType) {
                    // For multi-base data, the value-type value is a map from display text to
                    // value. The key whose value equals the cell value becomes the display text,
                    // and if several keys match, the last one visited wins.
                    Map<String, Object> value = (Map<String, Object>)valueType.getValue();
                    Iterator<Map.Entry<String, Object>> iterator = value.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, Object> next = iterator.next();
                        if(next.getValue().equals(reportCalcVal.getValue())){
                            reportCalcVal.setDisplayVal(next.getKey());
                        }
                    }
                }
            }
        }

    }

}
