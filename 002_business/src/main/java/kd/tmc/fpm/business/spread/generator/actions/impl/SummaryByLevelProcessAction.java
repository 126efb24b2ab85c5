/*
 * This action recomputes summary-row data cells in the first calculation model by summing, column
 * by column, the cells inside the inflow or outflow section that contains the row. Summary rows
 * and columns are read from the header cells' summary flags. The inflow and outflow sections are
 * found by matching account-type members, by number, to row header cells. Formulas on the
 * recomputed cells are cleared and replaced by plain numeric values.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 按照层级累计合计项
 */
public class SummaryByLevelProcessAction implements IReportDataProcessAction {

    private FundPlanSystem system;

    public SummaryByLevelProcessAction(FundPlanSystem system){
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Only the first calculation model is processed; get(0) throws if the list is empty.
        ReportCalcModel currReportCalcModel = reportModel.getReportCalcModelList().get(0);
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        List<Integer> rowTotalRowList = rowDimValList.stream().filter(item -> item.isSummary())
                .map(ReportCalcVal::getRow).collect(Collectors.toList());
        List<Integer> colTotalColList = colDimValList.stream().filter(item -> item.isSummary())
                .map(ReportCalcVal::getCol).collect(Collectors.toList());
        // Cells where a summary row crosses a summary column are excluded and keep their existing
        // value and formula.
        List<ReportCalcVal> rowTotalDataValList = dataValList.stream()
                .filter(item -> rowTotalRowList.contains(item.getRow())
                        && !colTotalColList.contains(item.getCol()))
                .collect(Collectors.toList());

        // get() throws NoSuchElementException when the system has no account-type dimension.
        Dimension dimension = this.system.getDimList().stream()
                .filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst().get();
        List<DimMember> memberList = dimension.getMemberList();
        ReportCalcVal inReCalcVal = null;
        ReportCalcVal outCalcVal = null;
        // Members with no matching row header cell are skipped; if several members match a flow
        // number, the last one wins.
        for(DimMember dimMember : memberList){
            Optional<ReportCalcVal> first = rowDimValList.stream()
                    .filter(item -> item.getValue() != null
                            && item.getValue().equals(dimMember.getId())).findFirst();
            ReportCalcVal reportCalcVal;
            if(first.isPresent()){
                reportCalcVal = first.get();
            }else{
                continue;
            }
            if(dimMember.getNumber().equals(FlowEnum.INFLOW.getValue())){
                inReCalcVal = reportCalcVal;
            }
            if(dimMember.getNumber().equals(FlowEnum.OUTFLOW.getValue())){
                outCalcVal = reportCalcVal;
            }
        }
        // Effectively final copies for use in the lambdas below.
        ReportCalcVal inReportCalcVal = inReCalcVal;
        ReportCalcVal outReportCalcVal = outCalcVal;
        for(ReportCalcVal reportCalcVal : rowTotalDataValList){
            reportCalcVal.setFormula(null);
            // A cell in neither section ends with a total of zero.
            BigDecimal inTotal = new BigDecimal(0);
            if(inReportCalcVal != null
                    && reportCalcVal.getRow() >= inReportCalcVal.getRow()
                        && reportCalcVal.getRow() <= inReportCalcVal.getEndRow()){
                // Rows from the section start up to, but not including, its end row are taken in
                // the same column. Example: an inflow section spanning rows 2 to 6 with the
                // summary at row 6 passes the cells of rows 2 to 5.
                List<ReportCalcVal> inDataList = dataValList.stream()
                        .filter(item -> item.getRow() >= inReportCalcVal.getRow()
                                && item.getRow() < inReportCalcVal.getEndRow()
                            && item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
                List<ReportCalcVal> allFirstSubNode = currReportCalcModel.getAllFirstSubNode(inDataList);
                // Null or empty values count as zero; any other text must parse as a number, or
                // BigDecimal throws NumberFormatException. Example: values 100, empty and 50 sum
                // to 150.
                inTotal = allFirstSubNode
                        .stream()
                        .map(item -> item.getValue() != null
                                && StringUtils.isNotEmpty(item.getValue().toString())
                                ? new BigDecimal(item.getValue().toString()) : new BigDecimal(0))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            if(outReportCalcVal != null
                    && reportCalcVal.getRow() >= outReportCalcVal.getRow()
                        && reportCalcVal.getRow() <= outReportCalcVal.getEndRow()){
                List<ReportCalcVal> outDataList = dataValList.stream()
                        .filter(item -> item.getRow() >= outReportCalcVal.getRow()
                                && item.getRow() <  outReportCalcVal.getEndRow()
                                && item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
                List<ReportCalcVal> allFirstSubNode = currReportCalcModel.getAllFirstSubNode(outDataList);
                // This assigns the same variable, so when the cell also lies in the inflow range
                // the outflow sum replaces the inflow sum.
                inTotal = allFirstSubNode
                            .stream()
                            .map(item -> item.getValue() != null
                                    && StringUtils.isNotEmpty(item.getValue().toString())
                                    ? new BigDecimal(item.getValue().toString()) : new BigDecimal(0))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // Value and display text are both set from the same sum.
            reportCalcVal.setValue(inTotal);
            reportCalcVal.setDisplayVal(inTotal.toString());
        }
    }
}
