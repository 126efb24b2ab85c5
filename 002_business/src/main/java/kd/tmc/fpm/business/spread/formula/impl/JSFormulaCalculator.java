/*
 * Evaluates a spreadsheet formula by rewriting its right-hand side as a JavaScript arithmetic
 * string and running it on one shared script engine. Cell references are resolved either through a
 * repository, one row at a time, or by searching a supplied list of cells, while constants are
 * used as given. Every operand is normalized to a plain decimal literal. An operand that cannot be
 * parsed makes the result null, and so do script errors and empty expressions.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;

public class JSFormulaCalculator implements IFormulaCalculator {

    private static final Log logger = LogFactory.getLog(JSFormulaCalculator.class);

    /**
     * One engine serves all instances and threads, so evaluation below synchronizes on it.
     */
    private static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("JavaScript");

    @Override
    public BigDecimal calculate(Formula formula, IReportPlanRepository repository) {
        return calculate(formula, repository, null);
    }
    @Override
    public BigDecimal calculate(Formula formula, List<ReportCalcVal> reportDataList) {
        return calculate(formula, null, reportDataList);
    }

    /**
     * Each public overload lands here and passes null for the source it does not supply.
     */
    private BigDecimal calculate(Formula formula, IReportPlanRepository repository, List<ReportCalcVal> reportDataList) {
        logger.info(String.format("执行公式计算：%s", LoggerPrintHelper.printObjectLoggerByJSON(formula)));
        if (formula == null ) {
            return null;
        }
        final Map<Integer, List<ReportCalcVal>> rowDataMap = new HashMap<>();
        final FormulaOperationVal leftOperation = formula.getLeftVal();
        final Deque<IFormulaOperator> rightOperators = formula.getOperator();
        StringBuilder formulaStr = new StringBuilder();
        StringBuilder express = new StringBuilder();
        boolean numericOperands = true;
        Object value;
        // Operands and symbols are appended in deque order, so the expression mirrors the formula;
        // for example, A1, +, B2 with values 3 and -2 gives 3+(-2).
        for (IFormulaOperator rightOperator : rightOperators) {
            // Reset for each item, so an operand whose type is neither POSITION nor CONSTANT
            // contributes 0.
            value = BigDecimal.ZERO;
            if (rightOperator instanceof FormulaOperationVal) {
                final FormulaOperationVal formulaOp = (FormulaOperationVal)rightOperator;
                final FormulaOperationValType valType = formulaOp.getValType();
                if (valType == FormulaOperationValType.POSITION) {
                    String crood = formulaOp.getName();
                    int col = ExcelUtils.pos2X(crood);
                    final int row = ExcelUtils.pos2Y(crood);
                    ReportCalcVal reportCalcVal = null;
                    // The repository path is taken only when a repository exists and the cell list
                    // is null or empty; otherwise cells in the list are matched on both column and
                    // row.
                    if (repository != null && CollectionUtils.isEmpty(reportDataList)) {
                        List<ReportCalcVal> currRowDataS = rowDataMap.get(row);
                        if (currRowDataS == null) {
                            currRowDataS = repository.getCurrRowData(row);
                        }
                        formulaStr.append(crood);
                        reportCalcVal = currRowDataS.stream().filter(item -> item.getCol() == col).findFirst().orElse(null);
                    } else {
                        reportCalcVal = reportDataList.stream().filter(item -> item.getCol() == col && item.getRow() == row).findFirst().orElse(null);
                    }
                    // A missing cell and a cell with a null value both become "0".
                    value = Optional.ofNullable(reportCalcVal).map(o -> o.getValue()).orElseGet(()-> "0");
                } else if (valType == FormulaOperationValType.CONSTANT) {
                    value = formulaOp.getValue();
                }
                String literal = toNumericLiteral(value);
                if (literal == null) {
                    numericOperands = false;
                } else {
                    // Negative literals are parenthesized so that 5 minus -3 becomes 5-(-3)
                    // instead of the decrement token in 5--3.
                    express.append(literal.startsWith("-") ? "(" + literal + ")" : literal);
                }
            }
            if (rightOperator instanceof FormulaOperatorSymbol) {
                final FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol)rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                formulaStr.append(opSymbol);
                express.append(opSymbol);
            }

        }

        Object result = null;
        String expressScript = express.toString().trim().replace(" ", "");
        // A non-numeric operand forces a null result, even though the rest of the expression was
        // still assembled.
        if (!numericOperands) {
            String errMsg = String.format("JS 脚本引擎计算表达式失败，计算公式为：%s，计算表达式为：%s。存在非数值的操作数。"
                    , formulaStr.toString(), expressScript);
            logger.error(errMsg);
            result = null;
        } else if (EmptyUtil.isNotEmpty(expressScript)) {
            try {
                // Access is serialized because the engine instance is shared.
                synchronized (jsEngine) {
                    result = jsEngine.eval(expressScript);
                }
            } catch (ScriptException e) {
                String errMsg = String.format("JS 脚本引擎计算表达式失败，计算公式为：%s，计算表达式为：%s。报错信息如下：\n"
                        , formulaStr.toString(), expressScript);
                logger.error(errMsg, e);
                result = null;
            }
        }
        logger.info(String.format("单元格 %s 所对应的公式 %s 的所生成的 %s 表达式的执行结果为：%s", leftOperation.getName(), formulaStr.toString(), expressScript, result == null ? "null" : result.toString()));
        // The result passes through double and keeps its rounding: "0.1+0.2" yields
        // 0.30000000000000004. A division by zero evaluates to Infinity or NaN, which
        // yields null.
        return Optional.ofNullable(result).map(o -> Double.parseDouble(o.toString())).filter(d -> Double.isFinite(d)).map(d -> BigDecimal.valueOf(d)).orElseGet(()-> null);
    }

    /**
     * BigDecimal values are written with toPlainString, and other values go through their text, so
     * "1e3" becomes "1000" and " -2 " becomes "-2". Blank text yields an empty literal that adds
     * nothing to the expression, while text that BigDecimal cannot parse returns null to mark the
     * operand as non-numeric.
     */
    private static String toNumericLiteral(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return text;
        }
        try {
            return new BigDecimal(text).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
