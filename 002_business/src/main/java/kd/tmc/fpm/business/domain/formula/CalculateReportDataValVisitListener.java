/*
 * Recomputes report items' amounts while a formula graph is walked. For each visited node whose id
 * has a formula, it builds three arithmetic expressions, one each for the plan, lock and actual
 * amounts, by putting in the current amounts of the referenced items. It evaluates them with a
 * shared JavaScript engine and writes the non-null results back to the item. The item maps are
 * shared with the caller, so an item updated by an earlier visit feeds its new amounts into later
 * formulas. Every item touched is collected for the caller to read afterwards.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

public class CalculateReportDataValVisitListener implements DAGNodeVisitListener<Long> {
    private static final Log logger = LogFactory.getLog(CalculateReportDataValVisitListener.class);

    /**
     * Items whose amounts were recomputed by this listener; the set only grows, so a listener
     * reused across walks keeps the items from earlier walks.
     */
    private Set<ReportData> reCalcValSet = new HashSet<>(16);

    /**
     * 报表项表
     */
    private Map<Long, ReportData> reportDataMap;

    /**
     * 公式表
     */
    private Map<Long, Formula> formulaMap;

    /**
     * One engine shared by every instance; each eval below locks on it so concurrent listeners
     * never evaluate on it at the same time.
     */
    private static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("JavaScript");

    private CalculateReportDataValVisitListener(){}

    public CalculateReportDataValVisitListener(Map<Long, ReportData> reportDataMap, Map<Long, Formula> formulaMap) {
        this();
        this.reportDataMap = reportDataMap;
        this.formulaMap = formulaMap;
    }

    /**
     * 按节点上的公式重新计算报表项的金额
     *
     * @param node 被访问的节点
     */
    @Override
    public void visit(DAGNode<Long> node) {
        // The node value is a report item id, and the formula map is keyed by the same id; a node
        // with no formula is left untouched and is not collected.
        Long reportDataId = node.getVal();
        ReportData reportData = reportDataMap.get(reportDataId);
        Formula formula = formulaMap.get(reportDataId);
        if (formula != null) {
            // 开始计算
            Map<String, BigDecimal> calculate = calculate(formula);
            // calculate always returns all three keys, but a value is null when its expression was
            // empty, failed to evaluate or gave a non-finite number, and such an amount keeps its
            // old value.
            if (calculate.get("planAmt") != null) {
                reportData.setPlanAmt(calculate.get("planAmt"));
            }
            if (calculate.get("lockAmt") != null) {
                reportData.setLockAmt(calculate.get("lockAmt"));
            }
            if (calculate.get("actAmt") != null) {
                reportData.setActAmt(calculate.get("actAmt"));
            }
            reCalcValSet.add(reportData);
        }
    }

    public Set<ReportData> getReCalcValSet() {
        return reCalcValSet;
    }

    /**
     * Builds the three expressions in operator order. Example: operators [item 11, +, item 12]
     * with plan amounts 100 and -20 give "100+(-20)", which evaluates to 80 and comes back as
     * BigDecimal 80.0.
     */
    private Map<String, BigDecimal> calculate(Formula formula) {
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        StringBuilder planAmtExpress = new StringBuilder();
        StringBuilder lockAmtExpress = new StringBuilder();
        StringBuilder actAmtExpress = new StringBuilder();
        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationVal) {
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                FormulaOperationValType valType = formulaOp.getValType();
                // Only position operands contribute values; any other value type is skipped, so it
                // adds nothing to the expressions.
                if (valType == FormulaOperationValType.POSITION) {
                    // 报表项Id
                    String reportDataIdStr = formulaOp.getName();
                    ReportData reportData = reportDataMap.get(Long.valueOf(reportDataIdStr));
                    BigDecimal planAmt = reportData.getPlanAmt();
                    BigDecimal lockAmt = reportData.getLockAmt();
                    BigDecimal actAmt = reportData.getActAmt();
                    // A negative amount is wrapped in parentheses so that after a minus sign it
                    // reads as 3-(-5) rather than 3--5.
                    planAmtExpress.append(planAmt.signum() < 0 ? "(" + planAmt + ")" : planAmt.toString());
                    lockAmtExpress.append(lockAmt.signum() < 0 ? "(" + lockAmt + ")" : lockAmt.toString());
                    actAmtExpress.append(actAmt.signum() < 0 ? "(" + actAmt + ")" : actAmt.toString());
                }
            }
            // Each symbol goes into all three expressions so they keep the same shape.
            if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                planAmtExpress.append(opSymbol);
                lockAmtExpress.append(opSymbol);
                actAmtExpress.append(opSymbol);
            }
        }
        Object planAmt = null;
        Object actAmt = null;
        Object lockAmt = null;
        // 去除空格
        final String planAmtExpressScript = planAmtExpress.toString().trim().replace(" ", "");
        final String lockAmtExpressScript = lockAmtExpress.toString().trim().replace(" ", "");
        final String actAmtExpressScript = actAmtExpress.toString().trim().replace(" ", "");
        // 执行计算
        if (EmptyUtil.isNotEmpty(planAmtExpressScript)) {
            try {
                synchronized (jsEngine) {
                    planAmt = jsEngine.eval(planAmtExpressScript);
                }
            } catch (ScriptException e) {
                logger.error(e);
                planAmt = null;
            }
        }
        if (EmptyUtil.isNotEmpty(lockAmtExpressScript)) {
            try {
                synchronized (jsEngine) {
                    lockAmt = jsEngine.eval(lockAmtExpressScript);
                }
            } catch (ScriptException e) {
                logger.error(e);
                lockAmt = null;
            }
        }
        if (EmptyUtil.isNotEmpty(actAmtExpressScript)) {
            try {
                synchronized (jsEngine) {
                    actAmt = jsEngine.eval(actAmtExpressScript);
                }
            } catch (ScriptException e) {
                logger.error(e);
                actAmt = null;
            }
        }

        // 若无结果则直接返回null
        BigDecimal planAmtB = Optional.ofNullable(planAmt).map(o -> Double.parseDouble(o.toString())).filter(Double::isFinite).map(BigDecimal::valueOf).orElseGet(() -> null);
        BigDecimal lockAmtB = Optional.ofNullable(lockAmt).map(o -> Double.parseDouble(o.toString())).filter(Double::isFinite).map(BigDecimal::valueOf).orElseGet(() -> null);
        BigDecimal actAmtB = Optional.ofNullable(actAmt).map(o -> Double.parseDouble(o.toString())).filter(Double::isFinite).map(BigDecimal::valueOf).orElseGet(() -> null);
        Map<String, BigDecimal> result = new HashMap<>(3);
        result.put("planAmt", planAmtB);
        result.put("lockAmt", lockAmtB);
        result.put("actAmt", actAmtB);
        return result;
    }
}
