/*
 * Fills in the summary columns of a plan execution report after the inherited formula processing
 * has run. Working on the first calc model only, execute maps each amount-type member number to
 * the columns whose header holds that member's id. For each summary column it finds the header
 * directly above that spans it and rewrites every data cell under the summary: rate members get a
 * ratio of the actual and plan (or declared plan) cells inside that summary, other members a sum
 * of their own columns to the left within the parent span. Rate columns are finally typed as
 * percentages.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.common.enums.AmtEnum;

import org.apache.poi.ss.util.CellReference;

public class PlanExecSummaryProcessAction extends FormulaProcessAction {

    public PlanExecSummaryProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    @Override
    public void execute(ReportModel reportModel) {
        // The inherited processing runs first, so the cells changed below end with the values set
        // here; their inherited formula is cleared.
        super.execute(reportModel);

        // Only the first calc model is processed; any further models keep the inherited result.
        ReportCalcModel currReportCalcModel = reportModel.getReportCalcModelList().get(0);
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();

        // 获取金额类型维度
        Optional<Dimension> dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.AMTTYPE).findFirst();
        // Without an amount-type dimension no summary or rate cell is rewritten.
        if (!dimension.isPresent()) {
            return;
        }

        // 构建该维度下的实际值，计划值，上会计划值 的列集合
        List<DimMember> memberList = dimension.get().getMemberList();
        // Keyed by member number; each value lists the column indices whose header value equals
        // the member id, in colDimValList order. A member with no such header maps to an empty
        // list, and a later member with the same number replaces an earlier one.
        Map<String, List<Integer>> memberMap = new HashMap<>(0);
        memberList.forEach(dimMember -> {
            List<Integer> memColDimValList = new ArrayList<>(0);
            memColDimValList.addAll(colDimValList.stream()
                    .filter(item -> item.getValue() != null && item.getValue().equals(dimMember.getId()))
                    .map(ReportCalcVal::getCol).collect(Collectors.toList()));
            memberMap.put(dimMember.getNumber(), memColDimValList);
        });

        // These column lists are read once and reused for every summary column below.
        List<Integer> actAmtList = memberMap.get(AmtEnum.ACTAMT.getValue());
        List<Integer> planAmtList = memberMap.get(AmtEnum.PLANAMT.getValue());
        List<Integer> declarePlanAmtList = memberMap.get(AmtEnum.DECLAREPLANAMT.getValue());

        // Summary column headers mark the columns to fill; each is handled on its own.
        List<ReportCalcVal> colTotalColList = colDimValList.stream().filter(item -> item.isSummary()).collect(Collectors.toList());
        colTotalColList.forEach(colTotalCol -> {
            // Finds the header in the row just above whose column range covers the summary's whole
            // range, e.g. a summary at row 2, columns 7 to 9 under a header at row 1, columns 1 to
            // 9; without such a header the summary is left as it is.
            Optional<ReportCalcVal> colspan = colDimValList.stream().filter(item -> item.getRow() == colTotalCol.getRow() - 1
                    && item.getCol() <= colTotalCol.getCol() && item.getEndCol() >= colTotalCol.getEndCol()).findFirst();
            if(colspan.isPresent()) {
                // Only data cells lying fully inside the summary's column range are rewritten,
                // each matched to the members whose column list holds its column.
                dataValList.stream()
                        .filter(item -> item.getCol() >= colTotalCol.getCol() && item.getEndCol() <= colTotalCol.getEndCol())
                        .forEach(item -> {
                            memberMap.entrySet().stream().filter(amtEnumItem -> amtEnumItem.getValue().contains(item.getCol()))
                                    .forEach(
                                            amtEnumItem -> {
                                                if (AmtEnum.IMPLEMENTATIONRATE.getValue().equals(amtEnumItem.getKey())) {
                                                // The first actual and first plan columns inside
                                                // this summary give the operands; the rate is
                                                // computed only when both exist, from the cells on
                                                // the rate cell's row.
                                                Optional<Integer> actAmt = actAmtList.stream().filter(col -> col >= colTotalCol.getCol() && col <= colTotalCol.getEndCol()).findFirst();
                                                Optional<Integer> planAmt = planAmtList.stream().filter(col -> col >= colTotalCol.getCol()&& col <= colTotalCol.getEndCol()).findFirst();
                                                if (actAmt.isPresent() && planAmt.isPresent()) {

                                                    ReportCalcVal planAmtVal = dataValList.stream()
                                                            .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == planAmt.get()).findFirst().get();
                                                    ReportCalcVal artAmtVal = dataValList.stream()
                                                            .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == actAmt.get()).findFirst().get();

                                                    //执行率
                                                    item.setFormula(null);
                                                    item.setExcelFormula(getRateFormula(artAmtVal, planAmtVal));
                                                    item.setValue(getRateFormulaAmt(artAmtVal, planAmtVal));
                                                    item.setDisplayVal(item.getValue().toString());
                                                }
                                            }else if(AmtEnum.ACTBALANCERATE.getValue().equals(amtEnumItem.getKey())){
                                                    // Balance rate is (plan - actual) / plan, e.g. plan
                                                    // 200 and actual 150 give 0.25.
                                                    Optional<Integer> actAmt = actAmtList.stream().filter(col -> col >= colTotalCol.getCol() && col <= colTotalCol.getEndCol()).findFirst();
                                                    Optional<Integer> planAmt = planAmtList.stream().filter(col -> col >= colTotalCol.getCol()&& col <= colTotalCol.getEndCol()).findFirst();
                                                    if (actAmt.isPresent() && planAmt.isPresent()) {

                                                        ReportCalcVal planAmtVal = dataValList.stream()
                                                                .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == planAmt.get()).findFirst().get();
                                                        ReportCalcVal artAmtVal = dataValList.stream()
                                                                .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == actAmt.get()).findFirst().get();

                                                        //结余率
                                                        item.setFormula(null);
                                                        item.setExcelFormula(getRateFormula(planAmtVal, artAmtVal,planAmtVal));
                                                        item.setValue(getRateFormulaAmt( planAmtVal,artAmtVal,planAmtVal));
                                                        item.setDisplayVal(item.getValue().toString());
                                                    }
                                                }else if(AmtEnum.DECLAREIMPLRATE.getValue().equals(amtEnumItem.getKey())) {
                                                    // Same as the execution rate but with the declared
                                                    // plan column as the divisor.
                                                    Optional<Integer> actAmt = actAmtList.stream().filter(col -> col >= colTotalCol.getCol() && col <= colTotalCol.getEndCol()).findFirst();
                                                    Optional<Integer> declarePlanAmt = declarePlanAmtList.stream().filter(col -> col >= colTotalCol.getCol()&& col <= colTotalCol.getEndCol()).findFirst();
                                                    if (actAmt.isPresent() && declarePlanAmt.isPresent()) {

                                                        ReportCalcVal declarePlanAmtVal = dataValList.stream()
                                                                .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == declarePlanAmt.get()).findFirst().get();
                                                        ReportCalcVal artAmtVal = dataValList.stream()
                                                                .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == actAmt.get()).findFirst().get();

                                                        //执行率
                                                        item.setFormula(null);
                                                        item.setExcelFormula(getRateFormula(artAmtVal, declarePlanAmtVal));
                                                        item.setValue(getRateFormulaAmt(artAmtVal, declarePlanAmtVal));
                                                        item.setDisplayVal(item.getValue().toString());
                                                    }
                                                }else if(AmtEnum.DECLAREDEVIATIONRATE.getValue().equals(amtEnumItem.getKey())){
                                                    // Deviation rate is (declared plan - actual) /
                                                    // declared plan, from the columns inside this
                                                    // summary.
                                                    Optional<Integer> actAmt = actAmtList.stream().filter(col -> col >= colTotalCol.getCol() && col <= colTotalCol.getEndCol()).findFirst();
                                                    Optional<Integer> declarePlanAmt = declarePlanAmtList.stream().filter(col -> col >= colTotalCol.getCol()&& col <= colTotalCol.getEndCol()).findFirst();
                                                    if (actAmt.isPresent() && declarePlanAmt.isPresent()) {

                                                        ReportCalcVal declarePlanAmtVal = dataValList.stream()
                                                                .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == declarePlanAmt.get()).findFirst().get();
                                                        ReportCalcVal artAmtVal = dataValList.stream()
                                                                .filter(dataVal -> dataVal.getRow() == item.getRow() && dataVal.getCol() == actAmt.get()).findFirst().get();

                                                        //偏差率
                                                        item.setFormula(null);
                                                        item.setExcelFormula(getRateFormula(declarePlanAmtVal, artAmtVal,declarePlanAmtVal));
                                                        item.setValue(getRateFormulaAmt( declarePlanAmtVal,artAmtVal,declarePlanAmtVal));
                                                        item.setDisplayVal(item.getValue().toString());
                                                    }
                                                }else {
                                                    List<Integer> sumList = new ArrayList<>();
                                                    // Sums this member's columns that lie in the parent
                                                    // span, left of the summary start and outside every
                                                    // summary column, so nested subtotals are not
                                                    // counted twice; e.g. with parent span 1 to 9,
                                                    // member columns 1, 4 and 7 and this summary at 7 to
                                                    // 9, columns 1 and 4 are summed.
                                                    sumList = amtEnumItem.getValue().stream()
                                                            .filter(colIdx -> colIdx >= colspan.get().getCol()
                                                                    && colIdx <= colspan.get().getEndCol()
                                                                    && colIdx < colTotalCol.getCol()
                                                                    && !colTotalColList.stream().filter(totalCol -> totalCol.getCol() <= colIdx && totalCol.getEndCol() >= colIdx).findFirst().isPresent())
                                                            .collect(Collectors.toList());
                                                    item.setFormula(null);
                                                    item.setExcelFormula(getSumFormula(item.getRow(), sumList));
                                                    item.setValue(getSumFormulaAmt(dataValList, item.getRow(), sumList));
                                                    item.setDisplayVal(item.getValue().toString());
                                                }
                                            }
                                    );
                        });
            }
        });

        // Every data cell in a rate member's column, summary or not, gets this same PERCENT value
        // type instance.
        ReportValueType reportValueType = new ReportValueType();
        reportValueType.setReportCellType(ReportCellType.PERCENT);
        Set<Integer> tRateSet = new HashSet<>(0);
        // Rate columns are gathered from the four rate member numbers present in the map; absent
        // numbers add nothing.
        Arrays.asList(AmtEnum.IMPLEMENTATIONRATE.getValue(), AmtEnum.ACTBALANCERATE.getValue(), AmtEnum.DECLAREIMPLRATE.getValue(),AmtEnum.DECLAREDEVIATIONRATE.getValue()).forEach(tRate -> {
            if (memberMap.containsKey(tRate)) {
                tRateSet.addAll(memberMap.get(tRate));
            }
        });
        dataValList.stream().filter(item -> tRateSet.contains(item.getCol())).forEach(item -> item.setValueType(reportValueType));
    }

    /**
     * Builds =IFERROR((actual/plan),"") with relative A1 references from the zero-based row and
     * column, e.g. row 4 column 2 gives C5; Excel shows an empty cell when the division fails.
     */
    private String getRateFormula(ReportCalcVal actAmt, ReportCalcVal planAmt) {
        String rateFormulaText = "=IFERROR((%s/%s),\"\")";
        return String.format(rateFormulaText,
                new CellReference(actAmt.getRow(), actAmt.getCol()).formatAsString(),
                new CellReference(planAmt.getRow(), planAmt.getCol()).formatAsString());
    }
    /**
     * Builds =IFERROR(((a+(-1)*b)/c),""), that is (a - b) / c; both callers pass the same cell as
     * first and third argument.
     */
    private String getRateFormula(ReportCalcVal planAmt,ReportCalcVal  actAmt,ReportCalcVal  planAmt1) {
        String rateFormulaText = "=IFERROR(((%s+(-1)*%s)/%s),\"\")";
        return String.format(rateFormulaText,
                new CellReference(planAmt.getRow(), planAmt.getCol()).formatAsString(),
                new CellReference(actAmt.getRow(), actAmt.getCol()).formatAsString(),
                new CellReference(planAmt1.getRow(), planAmt1.getCol()).formatAsString());
    }

    /**
     * Divides actual by plan at scale 10 rounding away from zero, e.g. 1 and 3 give 0.3333333334,
     * parsing each value from its string form; returns "" when a cell or value is null or the plan
     * is zero or negative.
     */
    private Object getRateFormulaAmt(ReportCalcVal actAmt, ReportCalcVal planAmt) {
        if(planAmt != null && planAmt.getValue() != null && actAmt != null && actAmt.getValue() != null &&BigDecimal.ZERO.compareTo(new BigDecimal(planAmt.getValue().toString())) < 0) {
            return new BigDecimal(actAmt.getValue().toString()).divide(new BigDecimal(planAmt.getValue().toString()), 10, RoundingMode.UP);
        }
        return "";
    }
    /**
     * Computes (a - b) / c at scale 10 rounding away from zero; returns "" when any cell or value
     * is null or c is not positive.
     */
    private  Object getRateFormulaAmt(ReportCalcVal planAmt,ReportCalcVal  actAmt,ReportCalcVal  planAmt1) {
    if(planAmt != null && planAmt.getValue() != null && actAmt != null && actAmt.getValue() != null&&planAmt1 != null && planAmt1.getValue() != null&&BigDecimal.ZERO.compareTo(new BigDecimal(planAmt1.getValue().toString())) < 0) {
        return new BigDecimal(planAmt.getValue().toString()).subtract(new BigDecimal(actAmt.getValue().toString())).divide(new BigDecimal(planAmt1.getValue().toString()), 10, RoundingMode.UP);
    }
    return "";
}
    /**
     * An empty column list yields =0; otherwise the row's cells are joined, e.g. row 4 and columns
     * 1 and 4 give =SUM(B5,E5).
     */
    private String getSumFormula(Integer row, List<Integer> colList) {
        if (colList.isEmpty()) {
            return "=0";
        }
        String sumFormulaText = "=SUM(%s)";
        return String.format(sumFormulaText, String.join(",", colList.stream()
                .map(col -> new CellReference(row, col).formatAsString()).toArray(String[]::new)));
    }

    /**
     * Adds the values of the data cells on the given row whose column is listed, skipping null
     * values; with no matching cell the result is zero.
     */
    private BigDecimal getSumFormulaAmt(List<ReportCalcVal> dataValList, Integer row, List<Integer> colList) {
        BigDecimal sumFormulaAmt = BigDecimal.ZERO;
        for (ReportCalcVal item : dataValList.stream().filter(item -> item.getRow() == row && colList.contains(item.getCol()) && item.getValue() != null).collect(Collectors.toList())) {
            sumFormulaAmt = sumFormulaAmt.add(new BigDecimal(item.getValue().toString()));
        }
        return sumFormulaAmt;
    }
}
