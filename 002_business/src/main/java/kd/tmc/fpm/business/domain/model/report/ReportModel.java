/*
 * Maps between cells of a report sheet and the dimension members that identify them. The static
 * getDimAndDimVal collects, for a cell at a given column and row, the dimension id and member
 * value pairs from the page, row and column headers of a ReportCalcModel. Detail templates take a
 * separate path, where dimension values are read from the row's own cells under the column
 * headers. getTemplateDimAndDimVal turns the returned ids into the template's TemplateDim objects.
 * getReportCalcValByDimInfo works the other way: it searches the headers for the given dimensions
 * and values to reach a cell, optionally narrowed to one metric column.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表结构
 */
public class ReportModel {
    private List<ReportCalcModel> reportCalcModelList;

    private ReportCalcModel templateModel;

    public static Pair<List<TemplateDim>, List<Object>> getTemplateDimAndDimVal(int col, int row, ReportTemplate template,
                                                                         FundPlanSystem system, ReportCalcModel calcModel) {
        // Reuses the cell-to-dimension lookup, then matches template dimensions to the returned
        // ids position by position, so both lists in the result stay aligned.
        Pair<List<Long>, List<Object>> dimAndDimVal = getDimAndDimVal(col, row, template, system, calcModel);
        List<Long> dimIdList = dimAndDimVal.getLeft();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Keyed by dimension id over the page, row and column dimensions; Collectors.toMap throws
        // IllegalStateException if one dimension id occurs twice in the template.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> templateDimList = new ArrayList<>(dimIdList.size());
        // An id that matches no template dimension adds null at its position rather than being
        // dropped, which keeps the alignment with the value list.
        for (Long dimId : dimIdList) {
            templateDimList.add(templateDimMap.get(dimId));
        }
        return Pair.of(templateDimList, dimAndDimVal.getRight());
    }

    /**
     * 根据当前的单元格cell和已确认的信息获取维度成员
     */
    public static Pair<List<Long>, List<Object>> getDimAndDimVal(int col, int row, ReportTemplate template,
                                                                FundPlanSystem system, ReportCalcModel calcModel) {
        // Member id to member across every main dimension; when an id repeats, the first member
        // wins.
        Map<Object, DimMember> dimMemberMap = system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));

        // The adjustment-data dimension, if present, is used only on the detail path, to recognise
        // header cells whose column span equals its member count.
        Optional<Dimension> adjustDimOp = system.getMainDimList().stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst();
        TemplateType templateType = template.getTemplateType();
        int size = calcModel.getPageDimValList().size();
        List<Long> dimIdList = new ArrayList<>(size);
        List<Object> dimValList = new ArrayList<>(size);
        // Page dimension values always lead both lists, whatever the template type.
        for (ReportCalcVal val : calcModel.getPageDimValList()) {
            dimIdList.add(val.getDimensionId());
            dimValList.add(val.getValue());
        }
        if (templateType != TemplateType.DETAIL) {
            List<ReportCalcVal> dataList = calcModel.getDataValList();
            ReportCalcVal currVal = null;
            for (ReportCalcVal calcVal : dataList) {
                if (calcVal.getRow() == row && calcVal.getCol() == col) {
                    currVal = calcVal;
                    break;
                }
            }

            // The target must be a data or remark cell; an absent position or a header cell throws
            // IllegalArgumentException carrying the row and column.
            if (currVal == null || (!currVal.isDataCell() && !currVal.isRemarkCell())) {
                throw new IllegalArgumentException(String.format("row: %d, col: %d", row, col));
            }

            List<ReportCalcVal> rowDimValList = calcModel.getRowDimValList();
            for (ReportCalcVal calcVal : rowDimValList) {
                if (calcVal.isCross(col, row, DimLocation.ROW)) { // 非数据单元格不取行维度
                    // Header values are member ids; a period member that still has children is not
                    // a leaf period, so it is skipped and only leaf-level periods are recorded.
                    DimMember dimMember = dimMemberMap.get(calcVal.getValue());
                    // 上年数为年 需要跳过
                    if (dimMember instanceof PeriodMember && CollectionUtils.isNotEmpty(dimMember.getChildren())) {
                        continue;
                    }
                    dimIdList.add(calcVal.getDimensionId());
                    dimValList.add(calcVal.getValue());
                }
            }
            // Metric headers are filtered out here, so a metric column never adds a dimension;
            // remark headers are skipped inside the loop.
            List<ReportCalcVal> colDimValList = calcModel.getColDimValList().stream().filter(item -> !item.isMetric()).collect(Collectors.toList());
            for (ReportCalcVal calcVal : colDimValList) {
                if (calcVal.isCross(col, row, DimLocation.COL) && !calcVal.isRemarkCell()) { // 非数据单元格不取列维度
                    DimMember dimMember = dimMemberMap.get(calcVal.getValue());
                    // 上年数为年 需要跳过
                    if (dimMember instanceof PeriodMember && CollectionUtils.isNotEmpty(dimMember.getChildren())) {
                        continue;
                    }
                    dimIdList.add(calcVal.getDimensionId());
                    dimValList.add(calcVal.getValue());
                }
            }
        } else {
            // In detail templates, column headers name dimensions, and the values for the current
            // row come from the row's own cells under those headers.
            List<TemplateDim> colDimList = template.getColDimList();
            // This is the column dimension whose detail type is plan amount; cells belonging to it
            // are skipped below.
            Optional<TemplateDim> planAcctDim = colDimList.stream().filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType()).findFirst();
            List<ReportCalcVal> colDimCalcList = calcModel.getColDimValList().stream().filter(item -> !item.isMetric()).collect(Collectors.toList());
            // Bottom row of the column header area; get() throws NoSuchElementException when there
            // is no non-metric column header.
            Integer rowStartIndex = colDimCalcList.stream()
                    .map(ReportCalcVal::getRow)
                    .max(Integer::compareTo)
                    .get();
            for (ReportCalcVal val : colDimCalcList) {
                // Two kinds of header are accepted. The first is a single-column header whose last
                // row, row + rowSpan - 1, reaches the bottom header row. The second exists only
                // with an adjustment dimension: a header spanning as many columns as it has
                // members and ending one row higher. Example: headers in rows 0 and 1 give
                // rowStartIndex 1. A header at row 0 with rowSpan 2 and colSpan 1 ends at 0 + 2 -
                // 1 = 1 and qualifies. With three adjustment members, a header at row 0 with
                // rowSpan 1 and colSpan 3 ends at 0 = 1 - 1 and also qualifies.
                if ((val.getColSpan() == 1 && val.getRow() + val.getRowSpan() - 1 == rowStartIndex)
                        || (adjustDimOp.isPresent() && adjustDimOp.get().getAllDimMemberList().size() == val.getColSpan() && val.getRow() + val.getRowSpan() - 1 == rowStartIndex - 1)) {
                    // This is the cell in the target row under the header's first column; its
                    // dimension id and value drive the checks below.
                    ReportCalcVal reportCalcVal = calcModel.getReportCalcVal(val.getCol(), row);
                    // A cell belonging to the plan amount dimension contributes nothing for this
                    // header.
                    if (planAcctDim.isPresent()) {
                        if (planAcctDim.get().getDimensionId().equals(reportCalcVal.getDimensionId())) {
                            continue;
                        }
                    }
                    // 补全的行列表头不取列维度
                    if(val.isCross(col, row, DimLocation.COL) &&
                       (val.getColSpan() == 1 || (adjustDimOp.isPresent() && adjustDimOp.get().getAllDimMemberList().size() == val.getColSpan()))){
                        // A period member with children ends this header's turn here, so the
                        // row-cell value below is not added for it either.
                        DimMember dimMember = dimMemberMap.get(val.getValue());
                        // 上年数为年 需要跳过
                        if (dimMember instanceof PeriodMember && CollectionUtils.isNotEmpty(dimMember.getChildren())) {
                            continue;
                        }
                        dimIdList.add(val.getDimensionId());
                        dimValList.add(val.getValue());
                    }

                    // A row cell that is neither a data nor a summary cell holds a dimension value
                    // entered on the detail row, and it is paired with the header's dimension id.
                    // One header can therefore add both its own member above and this cell's
                    // value.
                    if (!reportCalcVal.isDataCell() && !reportCalcVal.isSummary()) {
                        dimIdList.add(val.getDimensionId());
                        dimValList.add(reportCalcVal.getValue());
                    }
                }
            }
        }
        // Position i of the value list belongs to the dimension at position i of the id list.
        return Pair.of(dimIdList, dimValList);
    }

    /**
     * Locates a cell with no metric filter, so the result comes from the matched row and column
     * alone.
     */
    public ReportCalcVal getReportCalcValByDimInfo(List<TemplateDim> targetDimIdList, List<Object> targetDimValList,
                                                   ReportCalcModel calcModel) {
        return getReportCalcValByDimInfo(targetDimIdList, targetDimValList, calcModel, null);
    }

    public ReportCalcVal getReportCalcValByDimInfo(List<TemplateDim> targetDimIdList, List<Object> targetDimValList,
                                                   ReportCalcModel calcModel, TemplateMetricType metricType) {
        // Page dimensions are ignored; only row and column dimensions position the cell.
        List<TemplateDim> rowDimList = targetDimIdList.stream().filter(item -> DimLocation.ROW == item.getLocation()).collect(Collectors.toList());
        List<TemplateDim> colDimList = targetDimIdList.stream().filter(item -> DimLocation.COL == item.getLocation()).collect(Collectors.toList());
        // The search cursors start at 0 and only move forward, so each later dimension must be
        // found at or after the position of the earlier one. Example: the first row dimension's
        // value is found at row 5, the next is searched from row 5 and found at row 7, and the
        // result is row 7.
        int row = 0;
        int col = 0;
        List<ReportCalcVal> rowDimValList = calcModel.getRowDimValList();
        for (TemplateDim templateDim : rowDimList) {
            // indexOf finds this dimension's position in the input list, so the value is taken
            // from the same position of targetDimValList.
            int index = targetDimIdList.indexOf(templateDim);
            int finalRow = row;
            Object dimVal = targetDimValList.get(index);
            Optional<ReportCalcVal> first = rowDimValList.stream()
                    .filter(item -> item.getDimensionId().equals(templateDim.getDimensionId())
                            && dimVal.equals(item.getValue())
                            && item.getRow() >= finalRow)
                    .findFirst();
            if (first.isPresent()) {
                ReportCalcVal reportCalcVal = first.get();
                row = reportCalcVal.getRow();
            } else {
                // A dimension with no matching header stops the row search, leaving row at the
                // last match or at 0.
                break;
            }
        }

        List<ReportCalcVal> colDimValList = calcModel.getColDimValList().stream().filter(item -> !item.isMetric()).collect(Collectors.toList());
        List<ReportCalcVal> metricValList = null;
        // Metric headers whose value equals the requested metric code are gathered only when a
        // metric type is given.
        if (metricType != null) {
            metricValList = calcModel.getColDimValList().stream()
                    .filter(item -> item.isMetric() && item.getValue().equals(metricType.getCode()))
                    .collect(Collectors.toList());
        }

        ReportCalcVal reportCalcVal = null;
        for (TemplateDim templateDim : colDimList) {
            int index = targetDimIdList.indexOf(templateDim);
            int finalCol = col;
            Object dimVal = targetDimValList.get(index);

            // Headers without a dimension id are excluded before the comparison; as with rows, the
            // first dimension with no match ends the column search.
            List<ReportCalcVal> colList = colDimValList.stream()
                    .filter(item -> item.getDimensionId() != null
                            && item.getDimensionId().equals(templateDim.getDimensionId())
                            && dimVal.equals(item.getValue())
                            && item.getCol() >= finalCol)
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(colList)){
                reportCalcVal = colList.get(0);
                col = reportCalcVal.getCol();
            } else {
                break;
            }
        }

        if (metricValList != null) {
            // With no matched column header there is no span to search, so the metric lookup
            // returns null.
            if (reportCalcVal == null) {
                return null;
            }
            ReportCalcVal reportCalcValFinal = reportCalcVal;
            // The metric column must fall inside the last matched header's range, from its column
            // to its end column inclusive.
            Optional<ReportCalcVal> first = metricValList.stream()
                    .filter(item -> item.getCol() >= reportCalcValFinal.getCol() && item.getCol() <= reportCalcValFinal.getEndCol())
                    .findFirst();
            if (first.isPresent()) {
                return calcModel.getReportCalcVal(first.get().getCol(), row);
            }
            return null;
        }
        // Returns the cell at the found column and row; when no dimension matched, both stay 0.
        return calcModel.getReportCalcVal(col, row);
    }

    public List<ReportCalcModel> getReportCalcModelList() {
        return reportCalcModelList;
    }

    public void setReportCalcModelList(List<ReportCalcModel> reportCalcModelList) {
        this.reportCalcModelList = reportCalcModelList;
    }

    public ReportCalcModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ReportCalcModel templateModel) {
        this.templateModel = templateModel;
    }
}
