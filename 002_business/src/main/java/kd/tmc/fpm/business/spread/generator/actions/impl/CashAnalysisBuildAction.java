/*
 * Appends three summary rows to a cash flow report: opening balance, net inflow for the period and
 * closing balance. Labels go in column 0, spanning two columns, two to four rows below the last
 * row header. Each data column from 2 up to the last header column gets one cell per row. Net
 * inflow is the sum of the chosen cells under the inflow account row minus those under the outflow
 * row. Each closing balance becomes the next column's opening balance, so balances roll forward
 * left to right. Summary columns show "--" and reset the running balance from the header of the
 * column after them.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.lang3.StringUtils;

public class CashAnalysisBuildAction implements IReportDataProcessAction {

    /**
     * Supplies the overall opening balance and opening balances keyed by the Long value of a
     * column header.
     */
    private PeriodStartBalance balanceResult;
    private FundPlanSystem system;

    /**
     * 现金流量分析表增加期初余额，本期净流入数，期末余额汇报项
     */
    public CashAnalysisBuildAction(FundPlanSystem system, PeriodStartBalance balanceResult){
        this.system = system;
        this.balanceResult = balanceResult;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Only the first calc model is extended, so the list must hold at least one.
        ReportCalcModel currReportCalcModel = reportModel.getReportCalcModelList().get(0);
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // A fresh list is needed when none exists; it is attached only by setExtValList at the
        // end, which is why that final call matters.
        if(EmptyUtil.isEmpty(extValList)){
            extValList = new ArrayList<>(10);
        }

        // An empty header list gives 0, which puts the labels at rows 2 to 4.
        int maxRow = rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
        int maxCol = colDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);

        // The three label cells share one TEXT value type object and are disabled, while the data
        // cells below them are enabled.
        ReportValueType type = new ReportValueType();
        type.setReportCellType(ReportCellType.TEXT);
        ReportCalcVal startAmountCalcVal = new ReportCalcVal();
        startAmountCalcVal.setCol(0);
        startAmountCalcVal.setRow(maxRow+2);
        startAmountCalcVal.setColSpan(2);
        startAmountCalcVal.setDisplayVal("期初余额");
        startAmountCalcVal.setValueType(type);
        startAmountCalcVal.setRowSpan(1);
        startAmountCalcVal.setEnable(false);
        extValList.add(startAmountCalcVal);

        ReportCalcVal inCalcVal = new ReportCalcVal();
        inCalcVal.setCol(0);
        inCalcVal.setRow(maxRow+3);
        inCalcVal.setColSpan(2);
        inCalcVal.setDisplayVal("本期净流入");
        inCalcVal.setValueType(type);
        inCalcVal.setRowSpan(1);
        inCalcVal.setEnable(false);
        extValList.add(inCalcVal);


        ReportCalcVal endAmountCalcVal = new ReportCalcVal();
        endAmountCalcVal.setCol(0);
        endAmountCalcVal.setRow(maxRow+4);
        endAmountCalcVal.setColSpan(2);
        endAmountCalcVal.setRowSpan(1);
        endAmountCalcVal.setDisplayVal("期末余额");
        endAmountCalcVal.setValueType(type);
        endAmountCalcVal.setEnable(false);
        extValList.add(endAmountCalcVal);

        // The system must have an ACCOUNTTYPE dimension; otherwise get() throws
        // NoSuchElementException.
        Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst().get();

        List<DimMember> memberList = dimension.getMemberList();
        ReportCalcVal inReCalcVal = null;
        ReportCalcVal outCalcVal = null;
        // Each member is matched to a row header by id, and inflow and outflow are recognized by
        // member number; if several members match the same flow, the last one in member order
        // wins.
        for (DimMember dimMember : memberList){
            Optional<ReportCalcVal> first = rowDimValList.stream().filter(item -> item.getValue() != null && item.getValue().equals(dimMember.getId())).findFirst();
            if(!first.isPresent()){
                continue;
            }
            ReportCalcVal reportCalcVal = first.get();
            if(dimMember.getNumber().equals(FlowEnum.INFLOW.getValue())){
                inReCalcVal = reportCalcVal;
            }
            if(dimMember.getNumber().equals(FlowEnum.OUTFLOW.getValue())){
                outCalcVal = reportCalcVal;
            }
        }
        // Effectively final copies, so the per-column lambdas below can capture them.
        ReportCalcVal inReportCalcVal = inReCalcVal;
        ReportCalcVal outReportCalcVal = outCalcVal;
        // A null total balance starts the first column at 0.
        BigDecimal startAmount = balanceResult.getAllBalance();
        startAmount = startAmount == null ? new BigDecimal(0) : startAmount;
        Map<Long, BigDecimal> currencyBalance = balanceResult.getCurrencyBalance();

        ReportValueType textType = new ReportValueType();
        textType.setReportCellType(ReportCellType.TEXT);

        ReportValueType amountType = new ReportValueType();
        amountType.setReportCellType(ReportCellType.AMOUNT);
        // Columns 0 and 1 hold the label span, so data starts at column 2, and maxCol is
        // inclusive.
        for (int colIndex = 2; colIndex < maxCol+1; colIndex ++){
            int finalCol = colIndex;
            // A summary column found here drives both the balance reset and the "--" cells.
            Optional<ReportCalcVal> first = colDimValList.stream().filter(o -> o.getCol() == finalCol && o.isSummary()).findFirst();
            if(first.isPresent()){
                // 是一个合计汇总项
                Optional<ReportCalcVal> nextColOptional = colDimValList.stream().filter(o -> o.getCol() == finalCol + 1 && o.getRow() == 0).findFirst();
                if(nextColOptional.isPresent()){
                    Long dimensionId= (Long) nextColOptional.get().getValue();
                    startAmount = currencyBalance.get(dimensionId);
                    startAmount = startAmount == null ? new BigDecimal(0) : startAmount;
                }
            }
            int finalColIndex = colIndex;
            ReportCalcVal startDataCalVal = new ReportCalcVal();
            startDataCalVal.setRow(maxRow+2);
            startDataCalVal.setCol(colIndex);
            if(first.isPresent()){
                startDataCalVal.setValue("--");
                startDataCalVal.setDisplayVal("--");
                startDataCalVal.setValueType(textType);
            }else{
                startDataCalVal.setValue(startAmount);
                startDataCalVal.setDisplayVal(startAmount.toString());
                startDataCalVal.setValueType(amountType);
            }

            startDataCalVal.setColSpan(1);
            startDataCalVal.setRowSpan(1);
            startDataCalVal.setEnable(true);

            ReportCalcVal inDataCalVal = new ReportCalcVal();
            inDataCalVal.setRow(maxRow+3);
            inDataCalVal.setCol(colIndex);
            inDataCalVal.setColSpan(1);
            inDataCalVal.setRowSpan(1);
            inDataCalVal.setEnable(true);

            ReportCalcVal endDataCalVal = new ReportCalcVal();
            endDataCalVal.setRow(maxRow+4);
            endDataCalVal.setCol(colIndex);

            if(first.isPresent()){
                inDataCalVal.setValue("--");
                inDataCalVal.setDisplayVal("--");
                inDataCalVal.setValueType(textType);
                endDataCalVal.setValue("--");
                endDataCalVal.setDisplayVal("--");
                endDataCalVal.setValueType(textType);
            }else{
                BigDecimal inTotal = new BigDecimal(0);
                if(inReportCalcVal != null){
                    // Takes the data cells in this column whose row lies in the inflow header's
                    // span [getRow, getEndRow); only the cells that getAllFirstSubNode returns
                    // from these are summed.
                    List<ReportCalcVal> inDataList = dataValList.stream().filter(item -> item.getRow() >= inReportCalcVal.getRow()
                            && item.getRow() < inReportCalcVal.getEndRow() && item.getCol() == finalColIndex).collect(Collectors.toList());
                    List<ReportCalcVal> allFirstSubNode = currReportCalcModel.getAllFirstSubNode(inDataList);
                    inTotal = allFirstSubNode.stream().map(item -> {
                        // Null or empty values count as 0; any other text must parse as a number,
                        // or BigDecimal throws NumberFormatException.
                        BigDecimal value = item.getValue() != null && StringUtils.isNotEmpty(item.getValue().toString()) ? new BigDecimal(item.getValue().toString()) : new BigDecimal(0);
                        return value;
                    }).reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                BigDecimal outTotal = new BigDecimal(0);
                if(outReportCalcVal != null){
                    List<ReportCalcVal> outDataList = dataValList.stream().filter(item -> item.getRow() >= outReportCalcVal.getRow()
                            && item.getRow() < outReportCalcVal.getEndRow() && item.getCol() == finalColIndex).collect(Collectors.toList());
                    List<ReportCalcVal> allFirstSubNode = currReportCalcModel.getAllFirstSubNode(outDataList);
                    outTotal = allFirstSubNode.stream().map(item -> {
                        BigDecimal value = item.getValue() != null && StringUtils.isNotEmpty(item.getValue().toString()) ? new BigDecimal(item.getValue().toString()) : new BigDecimal(0);
                        return value;
                    }).reduce(BigDecimal.ZERO, BigDecimal::add);
                }


                // Example: opening 100, inflow 50 and outflow 30 give a net of 20 and a closing
                // balance of 120, and 120 then opens the next column.
                BigDecimal allInTotal = inTotal.subtract(outTotal);
                inDataCalVal.setValue(allInTotal);
                inDataCalVal.setDisplayVal(allInTotal.toString());
                inDataCalVal.setValueType(amountType);
                BigDecimal endAmount = startAmount.add(allInTotal);
                endDataCalVal.setValue(endAmount);
                endDataCalVal.setDisplayVal(endAmount.toString());
                endDataCalVal.setValueType(amountType);

                startAmount = endAmount; //下一列开始数据
            }
            endDataCalVal.setColSpan(1);
            endDataCalVal.setRowSpan(1);
            endDataCalVal.setEnable(true);

            // Each column adds its three cells in row order, after the three label cells.
            extValList.add(startDataCalVal);
            extValList.add(inDataCalVal);
            extValList.add(endDataCalVal);
        }

        currReportCalcModel.setExtValList(extValList);
    }
}
