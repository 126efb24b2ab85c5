/*
 * Adds in-flow and out-flow subtotal formulas to the first page of a report after the inherited
 * FormulaProcessAction has run. execute finds the summary rows and columns and picks the data
 * cells that lie on summary rows but outside summary columns. It then locates the row-dimension
 * cells for the in-flow and out-flow members of the account-type dimension. For each picked cell
 * inside one of those row ranges, it builds a SUM text over the same column's first-level cells.
 * getSumFormula writes that text with POI cell references, and getFormula parses it back into a
 * Formula of operands joined by plus signs, which replaces the cell's formula.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * @Description 资金系收支两条线维度的公式添加
 */
public class PositionFormulaProcessAction extends FormulaProcessAction{

    public PositionFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    @Override
    public void execute(ReportModel reportModel) {
        // The inherited formulas are set first, so a total-row cell inside an in-flow or out-flow
        // range ends up with the formula set below.
        super.execute(reportModel);

        // Only the first page is processed; any other pages keep just the inherited formulas.
        ReportCalcModel currReportCalcModel = reportModel.getReportCalcModelList().get(0);
        //行维度值列表
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        //列维度值列表
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        //数据值列表
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();

        //所有的合计行行号
        List<Integer> rowTotalRowList = rowDimValList.stream().filter(item -> item.isSummary()).map(ReportCalcVal::getRow).collect(Collectors.toList());
        //所有的合计列列号
        List<Integer> colTotalColList = colDimValList.stream().filter(item -> item.isSummary()).map(ReportCalcVal::getCol).collect(Collectors.toList());
        //所有的合计行数据（除去所有合计、合计列的格子）
        List<ReportCalcVal> rowTotalDataValList = dataValList.stream().filter(item -> rowTotalRowList.contains(item.getRow())
                && !colTotalColList.contains(item.getCol())).collect(Collectors.toList());


        //查找科目类别所在的行标
        Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst().get();
        // The system must contain an account-type dimension; otherwise findFirst().get() above
        // throws NoSuchElementException.
        List<DimMember> memberList = dimension.getMemberList();
        ReportCalcVal inReCalcVal = null;
        ReportCalcVal outCalcVal = null;
        // Each member is matched to the first row-dimension cell whose value equals its id;
        // members with no such cell are skipped, and if several members carry the in-flow or
        // out-flow number, the last match wins.
        for (DimMember dimMember : memberList) {
            Optional<ReportCalcVal> first = rowDimValList.stream().filter(item -> item.getValue() != null && item.getValue().equals(dimMember.getId())).findFirst();
            if (!first.isPresent()){
                continue;
            }
            ReportCalcVal reportCalcVal = first.get();
            if (dimMember.getNumber().equals(FlowEnum.INFLOW.getValue())){
                inReCalcVal = reportCalcVal;
            }
            if (dimMember.getNumber().equals(FlowEnum.OUTFLOW.getValue())){
                outCalcVal = reportCalcVal;
            }
        }

        // Copied into effectively final locals because the lambdas below cannot capture the
        // reassigned loop variables.
        ReportCalcVal inReportCalcVal = inReCalcVal;
        ReportCalcVal outReportCalcVal = outCalcVal;
        //遍历合计行数据格子
        for (ReportCalcVal reportCalcVal : rowTotalDataValList) {
            //流入、流出范围内的合计行与非合计列的交叉格子填充合计公式
            if (inReportCalcVal != null && (reportCalcVal.getRow() >= inReportCalcVal.getRow() && reportCalcVal.getRow() <= inReportCalcVal.getEndRow())){
                // The target cell may lie anywhere from the in-flow header row to its endRow
                // inclusive, while the operands are only the same-column data cells from the
                // header row up to but not including endRow; getAllFirstSubNode then narrows that
                // list.
                List<ReportCalcVal> inDataList = dataValList.stream().filter(item -> item.getRow() >= inReportCalcVal.getRow() && item.getRow() < inReportCalcVal.getEndRow() && item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
                //非合计行一级非合计列格子
                List<ReportCalcVal> allFirstSubNode = currReportCalcModel.getAllFirstSubNode(inDataList);
                // An empty operand list yields '=SUM()', which getFormula turns into a null
                // formula.
                String sumFormula = getSumFormula(allFirstSubNode);
                reportCalcVal.setFormula(getFormula(sumFormula, reportCalcVal, allFirstSubNode));
            }
            // Checked independently of the in-flow branch, so a cell inside both ranges ends with
            // the out-flow formula.
            if (outReportCalcVal != null && (reportCalcVal.getRow() >= outReportCalcVal.getRow() && reportCalcVal.getRow() <= outReportCalcVal.getEndRow())){
                List<ReportCalcVal> outDataList = dataValList.stream().filter(item -> item.getRow() >= outReportCalcVal.getRow() && item.getRow() < outReportCalcVal.getEndRow() && item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
                //非合计行一级非合计列格子
                List<ReportCalcVal> allFirstSubNode = currReportCalcModel.getAllFirstSubNode(outDataList);
                String sumFormula = getSumFormula(allFirstSubNode);
                reportCalcVal.setFormula(getFormula(sumFormula, reportCalcVal, allFirstSubNode));
            }
        }
    }

    /**
     * 获取Excel的SUM公式
     * 如：=SUM(A1,B2,C2)
     * @param dataList
     * @return
     */
    private String getSumFormula(List<ReportCalcVal> dataList){
        String sumFormulaText = "=SUM(%s)";
        List<String> positionList = new ArrayList<>(dataList.size());
        for (ReportCalcVal reportCalcVal : dataList) {
            // CellReference takes a zero-based row and column and prints a relative A1-style name,
            // e.g. row 4, column 2 gives C5.
            String excelPosition = new CellReference(reportCalcVal.getRow(), reportCalcVal.getCol()).formatAsString();
            positionList.add(excelPosition);
        }
        // References are comma-joined, e.g. two cells give =SUM(A1,C5).
        return String.format(sumFormulaText,String.join(",",positionList));
    }

    /**
     * 获取Excel公式转换为公式模型
     * =SUM(A1,B1,C1)
     * @param excelFormula
     * @param leftCalcVal
     * @param dataValList
     * @return
     */
    private Formula getFormula(String excelFormula, ReportCalcVal leftCalcVal, List<ReportCalcVal> dataValList){
        // The left value names the target cell in the same A1 form used for the operands.
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();

        // Strips the SUM prefix and every closing parenthesis, leaving e.g. A1,C5.
        excelFormula = excelFormula.replaceAll("=SUM\\(","");
        excelFormula = excelFormula.replaceAll("\\)","");

        // Nothing left after stripping means there are no operands, so null is returned and the
        // caller sets a null formula.
        if (StringUtils.isEmpty(excelFormula)){
            return null;
        }
        //~ 正则表达式
        String regEx = "\\+|\\-|\\,";
        // Operands are the text between plus, minus or comma separators; the matcher collects
        // those separators in order, so separator i sits between operands i and i+1.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        //~ 取出公式字符串中的数字和运算符
        String[] excelPostArr = p.split(excelFormula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        if(excelPostArr.length > 0){
            for ( int count = 0; count < excelPostArr.length; count++ ) {
                if(m.find( ) ){
                    symbolArr.add(m.group());
                }
            }
        }

        // Builds the deque as operand, symbol, operand and so on, so A1,C5 becomes A1, PLUS, C5.
        for (int i = 0; i < excelPostArr.length; i++) {
            //公式第i个单元格
            String excelPost = excelPostArr[i];
            // Numeric text becomes a constant operand; any other text is read as a cell reference.
            boolean numeric = NumberUtils.isNumber(excelPost);
            //公式中的操作数
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (!numeric){
                //公式中的单元格分析
                int row = ExcelUtils.pos2X(excelPost);
                int col = ExcelUtils.pos2Y(excelPost);
                // pos2X and pos2Y give the row and column compared against the passed cells; a
                // reference with no matching cell, or a matching cell with a null value, leaves
                // the operand without a value.
                dataValList.stream().filter(item -> item.getRow() == row && item.getCol() == col).findFirst().ifPresent(item -> {
                    if (item.getValue() != null){
                        rightVal.setValue(item.getValue().toString());
                    }
                });
            }else{
                //常量数字
                rightVal.setValue(excelPost);
                rightVal.setValType(FormulaOperationValType.CONSTANT);
            }
            operator.add(rightVal);

            // No symbol follows the last operand, since there is one fewer separator than
            // operands.
            if (i < symbolArr.size()){
                //SUM公式中的逗号按加号处理
                if (",".equalsIgnoreCase(symbolArr.get(i))){
                    // SUM's comma becomes a plus, while a plus or minus separator is mapped
                    // through getBySymbol.
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                    operator.add(addSymbol);
                }else {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }
        }
        formula.setOperator(operator);
        return formula;
    }


}
