/*
 * Post-processes the first calculation model of a multi-organisation fund-plan report in three
 * fixed steps. First it fills the net-inflow data cells with inflow minus outflow. Next it extends
 * the formulas of the summary rows so that rows for organisations under an organisation listed
 * earlier in the same block are subtracted. Last it appends a closing total row whose cells sum
 * the summary rows. When the report has no summary rows, that closing row sums the top-level
 * organisation rows instead. All steps read and modify the same row-header, column-header and data
 * lists of that model in place.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * @Description: 多组织报表特殊处理数据
 */
public class MuiReportSpecialProcessAction implements IReportDataProcessAction {
    /**
     * Supplies the account-type dimension, used to find the inflow, outflow and net-inflow
     * columns, and the organisation dimension, whose members decide which rows are nested under
     * others.
     */
    private FundPlanSystem system;

    public MuiReportSpecialProcessAction(FundPlanSystem system) {
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Only the first calculation model is processed, and get(0) throws if the list is empty.
        ReportCalcModel reportCalcModel = reportModel.getReportCalcModelList().get(0);
        // 净流入行合计数据处理
        this.buildNetInFlowRowTotal(reportCalcModel);
        //更新合计行数据
        this.updateRowTotal(system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList(), reportCalcModel);
        //合计行数据重新处理
        this.buildMulitRowTotal(reportCalcModel);
    }

    /**
     * 净流入行数据处理
     */
    private void buildNetInFlowRowTotal(ReportCalcModel currReportCalcModel) {
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Takes the first dimension of type ACCOUNTTYPE; get() throws NoSuchElementException if
        // the system has none.
        Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst().get();
        List<DimMember> memberList = dimension.getMemberList();
        List<ReportCalcVal> inCalcVal = new ArrayList<>(16);
        List<ReportCalcVal> outCalcVal = new ArrayList<>(16);
        List<ReportCalcVal> netCalcVal = new ArrayList<>(16);
        for (DimMember dimMember : memberList) {
            // A member can own several column-header cells, one per repeated column group. They
            // are kept in list order so the i-th inflow, outflow and net-inflow headers can be
            // paired below.
            List<ReportCalcVal> first = colDimValList.stream().filter(item -> item.getValue() != null && item.getValue().equals(dimMember.getId())).collect(Collectors.toList());
            if (first == null || first.size() < 1) {
                continue;
            }
            // If two members carry the same flow number, the later member's headers replace the
            // earlier ones.
            if (dimMember.getNumber().equals(FlowEnum.INFLOW.getValue())) {
                inCalcVal = first;
            } else if (dimMember.getNumber().equals(FlowEnum.OUTFLOW.getValue())) {
                outCalcVal = first;
            } else if (dimMember.getNumber().equals(FlowEnum.NETINFLOW.getValue())) {
                netCalcVal = first;
            }
        }
        // Without a net-inflow column header there is nothing to compute, so the report is left
        // unchanged.
        if (netCalcVal == null || netCalcVal.size() < 1) {
            return;
        }
        // Only rows that carry a non-summary row header are recalculated here; summary rows are
        // left to the formula handling below.
        List<Integer> rowTotalRowList = rowDimValList.stream().filter(item -> !item.isSummary()).map(ReportCalcVal::getRow).distinct().collect(Collectors.toList());
        for (int i = 0; i < netCalcVal.size(); i++) {
            // Headers are paired by position. A missing inflow or outflow header counts as zero,
            // so the net value becomes just the outflow negated or just the inflow.
            ReportCalcVal inReportCalcVal = i < inCalcVal.size() ? inCalcVal.get(i) : null;
            ReportCalcVal outReportCalcVal = i < outCalcVal.size() ? outCalcVal.get(i) : null;
            ReportCalcVal netReportCalcVal = netCalcVal.get(i);
            // The column range stops one short of the span's end. For example, a net header at
            // column 10 with colSpan 4 selects data columns 10, 11 and 12 but not 13.
            List<ReportCalcVal> rowTotalDataValList = dataValList.stream().filter(item -> item.getCol() >= netReportCalcVal.getCol() && item.getCol() < netReportCalcVal.getCol() + netReportCalcVal.getColSpan() - 1
                    && rowTotalRowList.contains(item.getRow()) && !item.isSummary()).collect(Collectors.toList());
            BigDecimal inTotal = BigDecimal.ZERO;
            BigDecimal outTotal = BigDecimal.ZERO;
            BigDecimal netTotal = BigDecimal.ZERO;
            for (ReportCalcVal reportCalcVal : rowTotalDataValList) {
                // The formula is dropped so the static value written below is what the cell holds.
                reportCalcVal.setFormula(null);
                inTotal = BigDecimal.ZERO;
                outTotal = BigDecimal.ZERO;
                netTotal = BigDecimal.ZERO;
                if (inReportCalcVal != null) {
                    // The source cell sits at the same offset from the inflow header as this cell
                    // sits from the net header. For example, with the net header at 10, this cell
                    // at 11 and the inflow header at 2, the value comes from column 3. A null or
                    // empty value counts as zero, and get() throws if no data cell exists there.
                    inTotal = dataValList.stream()
                            .filter(item -> item.getRow() == reportCalcVal.getRow() && item.getCol() == inReportCalcVal.getCol() + (reportCalcVal.getCol() - netReportCalcVal.getCol()))
                            .map(item -> item.getValue() != null && StringUtils.isNotEmpty(item.getValue().toString()) ? new BigDecimal(item.getValue().toString()) : BigDecimal.ZERO)
                            .findFirst().get();
                }
                if (outReportCalcVal != null) {
                    outTotal = dataValList.stream()
                            .filter(item -> item.getRow() == reportCalcVal.getRow() && item.getCol() == outReportCalcVal.getCol() + (reportCalcVal.getCol() - netReportCalcVal.getCol()))
                            .map(item -> item.getValue() != null && StringUtils.isNotEmpty(item.getValue().toString()) ? new BigDecimal(item.getValue().toString()) : BigDecimal.ZERO)
                            .findFirst().get();
                }
                // For example, inflow 500 and outflow 120 give 380, stored both as the numeric
                // value and as its display text.
                netTotal = inTotal.subtract(outTotal);
                reportCalcVal.setValue(netTotal);
                reportCalcVal.setDisplayVal(netTotal.toString());
            }
        }
    }

    /**
     * 更新合计行
     */
    private void updateRowTotal(List<DimMember> tAllOrgDimMemberList, ReportCalcModel currReportCalcModel) {
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Summary rows and summary columns are taken from the row and column headers flagged as
        // summaries, each listed once.
        List<Integer> sumRows = rowDimValList.stream().filter(item -> item.isSummary()).map(item -> item.getRow()).distinct().collect(Collectors.toList());
        List<Integer> sumCols = colDimValList.stream().filter(item -> item.isSummary()).map(item -> item.getCol()).distinct().collect(Collectors.toList());

        // Without summary rows there are no formulas to adjust.
        if (sumRows.size() < 1) {
            return;
        }
        // startCol is one past the right-most row-header column, so startCol - 1 is the last
        // row-header column, whose values are read as organisation ids.
        Integer startCol = rowDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0) + 1;
        Integer rowContainFrom = rowDimValList.stream().map(ReportCalcVal::getRow).min(Integer::compareTo).orElse(0);
        Map<Integer, List<Integer>> tRowFormulaMap = new HashMap<>();
        List<Integer> subRows = null;
        // Each summary row closes a block that starts after the previous summary row, or at the
        // first header row for the first block. For example, summary rows 5 and 9 give the blocks
        // 0–4 and 6–8 when headers start at row 0.
        for (int i = 0; i < sumRows.size(); i++) {
            if (i < 1) {
                subRows = this.setRowFormulaMap(tAllOrgDimMemberList, startCol - 1, rowContainFrom, sumRows.get(i), currReportCalcModel);
            } else {
                subRows = this.setRowFormulaMap(tAllOrgDimMemberList, startCol - 1, sumRows.get(i - 1) + 1, sumRows.get(i), currReportCalcModel);
            }
            if (subRows != null && subRows.size() > 0) {
                tRowFormulaMap.put(sumRows.get(i), subRows);
            }
        }
        // Only cells in adjusted summary rows, outside summary columns, that already have a
        // formula are extended.
        List<ReportCalcVal> rowTotalDataValList = dataValList.stream().filter(item -> tRowFormulaMap.containsKey(item.getRow()) && !sumCols.contains(item.getCol()) && item.getFormula() != null).collect(Collectors.toList());
        for (ReportCalcVal reportCalcVal : rowTotalDataValList) {
            Deque<IFormulaOperator> operator = new LinkedList<>();
            // For each nested row this adds the terms "+ -1 * cell", so that row's value is
            // subtracted from the summary cell's existing expression.
            tRowFormulaMap.get(reportCalcVal.getRow()).stream().forEach(row -> {
                FormulaOperatorSymbol rightSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                operator.add(rightSymbol);
                FormulaOperationVal rateVal = new FormulaOperationVal();
                rateVal.setName("-1");
                rateVal.setValue("-1");
                rateVal.setValType(FormulaOperationValType.CONSTANT);
                operator.add(rateVal);
                FormulaOperatorSymbol formulaOperatorSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI);
                operator.add(formulaOperatorSymbol);
                FormulaOperationVal rightVal = new FormulaOperationVal();
                // CellReference takes zero-based row and column, so row 4 and column 2 give "C5".
                rightVal.setName(new CellReference(row, reportCalcVal.getCol()).formatAsString());
                operator.add(rightVal);
            });
            // The new terms go after the existing operators, so the formula's operator list must
            // already exist.
            reportCalcVal.getFormula().getOperator().addAll(operator);
        }
    }

    /**
     * Walks the rows from rowContainFrom up to, but not including, rowContainTo, and returns the
     * rows whose organisation appears among the children collected from earlier rows in that
     * range. Each row that is not nested adds its member's getAllChildMember list. For example,
     * rows 3, 4 and 5 holding A, a child of A, and an unrelated C return [4].
     */
    private List<Integer> setRowFormulaMap(List<DimMember> tAllOrgDimMemberList, Integer startCol, Integer rowContainFrom, Integer rowContainTo, ReportCalcModel currReportCalcModel) {
        List<Integer> subRows = new ArrayList<>(0);
        List<DimMember> orgRowMemList = new ArrayList<>(0);
        for (int row = rowContainFrom; row < rowContainTo; row++) {
            final int finalRow = row;
            // Rows with no header cell in the organisation column are skipped.
            Optional<Object> orgRow = currReportCalcModel.getRowDimValList().stream().filter(item -> item.getCol() == startCol && item.getRow() == finalRow).map(v -> v.getValue()).findFirst();
            if (!orgRow.isPresent()) {
                continue;
            }
            // The header value is parsed as a long id, so a non-numeric value throws
            // NumberFormatException. An id matching no organisation member leaves the row out of
            // both lists.
            Optional<DimMember> orgRowMem = tAllOrgDimMemberList.stream().filter(item -> item.getId().compareTo(Long.valueOf(Long.parseLong(orgRow.get().toString()))) == 0).findFirst();
            if (orgRowMem.isPresent()) {
                // A nested row's own children are not added, so only members reached through an
                // earlier row that was not nested are collected.
                if (orgRowMemList.stream().filter(item -> item.getId().compareTo(orgRowMem.get().getId()) == 0).findFirst().isPresent()) {
                    subRows.add(finalRow);
                } else {
                    orgRowMemList.addAll(orgRowMem.get().getAllChildMember());
                }
            }
        }
        return subRows;
    }

    /**
     * 多组织报表合计行特殊处理
     */
    private void buildMulitRowTotal(ReportCalcModel currReportCalcModel) {
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        List<Integer> sumRows = rowDimValList.stream().filter(item -> item.isSummary()).map(item -> item.getRow()).distinct().collect(Collectors.toList());

        // With no summary rows, the rows to total are those whose organisation is not nested under
        // an organisation in an earlier row of the report. This prevents counting a child's
        // amounts twice.
        if (sumRows == null || sumRows.size() < 1) {
            Integer startCol = rowDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0) + 1;
            Integer rowContainFrom = rowDimValList.stream().map(ReportCalcVal::getRow).min(Integer::compareTo).orElse(0);
            Integer rowContainTo = rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
            List<ReportCalcVal> inDataList = rowDimValList.stream().filter(item -> !item.isSummary() && item.getCol() == startCol - 1).collect(Collectors.toList());
            List<DimMember> tAllOrgDimMemberList = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList();
            // The end bound is exclusive, so the maximum row plus one makes the scan include the
            // last header row.
            List<Integer> allSubNodeRows = this.setRowFormulaMap(tAllOrgDimMemberList, startCol - 1, rowContainFrom, rowContainTo + 1, currReportCalcModel);
            // For example, with organisation rows 3, 4 and 5 where row 4 is nested, the rows to
            // total are 3 and 5.
            sumRows = inDataList.stream().filter(item -> !allSubNodeRows.contains(item.getRow())).map(item -> item.getRow()).distinct().collect(Collectors.toList());
        }

        int maxRow = rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
        int maxCol = colDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);

        ReportValueType type = new ReportValueType();
        type.setReportCellType(ReportCellType.TEXT);
        // 数据起始列
        int startColIndex = colDimValList.get(0).getCol();
        // "合计"标题单元格
        ReportCalcVal startAmountCalcVal = new ReportCalcVal();
        // The title cell spans every column to the left of the first column header, placed on the
        // row just after the last row header.
        startAmountCalcVal.setCol(0);
        startAmountCalcVal.setRow(maxRow + 1);
        startAmountCalcVal.setColSpan(startColIndex);
        startAmountCalcVal.setDisplayVal(ResManager.loadKDString("合计", "MuiReportSpecialProcessAction_0", "tmc-fpm-business", new Object[0]));
        startAmountCalcVal.setValueType(type);
        startAmountCalcVal.setRowSpan(1);
        rowDimValList.add(startAmountCalcVal);

        ReportValueType amountType = new ReportValueType();
        amountType.setReportCellType(ReportCellType.AMOUNT);
        // 合计行，公式为各汇总行求和
        for (int colIndex = startColIndex; colIndex <= maxCol; colIndex++) {
            int finalColIndex = colIndex;
            ReportCalcVal startDataCalVal = new ReportCalcVal();
            startDataCalVal.setRow(maxRow + 1);
            startDataCalVal.setCol(colIndex);
            startDataCalVal.setValueType(amountType);
            startDataCalVal.setColSpan(1);
            startDataCalVal.setRowSpan(1);
            startDataCalVal.setSummary(true);
            startDataCalVal.setEnable(false);
            // For example, summary rows 3 and 7 in column 2 give "=SUM(C4,C8)". With no rows to
            // total, the result is "=SUM()".
            startDataCalVal.setExcelFormula(String.format("=SUM(%s)", String.join(",",
                    sumRows.stream()
                            .map(item -> new CellReference(item, finalColIndex).formatAsString())
                            .collect(Collectors.toList()))));
            // 同一求和也作为公式模型，使合计单元格参与公式重算（导出时依此取值）
            Formula formula = new Formula();
            // The left value names the total cell itself, for example "C11" when the last header
            // row is 9 and the column is 2.
            FormulaOperationVal leftVal = new FormulaOperationVal();
            leftVal.setName(new CellReference(maxRow + 1, colIndex).formatAsString());
            formula.setLeftVal(leftVal);
            Deque<IFormulaOperator> operator = new LinkedList<>();
            for (Integer sumRow : sumRows) {
                // A PLUS goes between terms but not before the first, giving an operator list such
                // as C4 + C8. No rows to total leave the list empty.
                if (!operator.isEmpty()) {
                    operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
                }
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(new CellReference(sumRow, colIndex).formatAsString());
                operator.add(rightVal);
            }
            formula.setOperator(operator);
            startDataCalVal.setFormula(formula);
            // Each total cell is appended to the data list, one per column from the first column
            // header through the largest header column.
            currReportCalcModel.getDataValList().add(startDataCalVal);
        }
    }

}
