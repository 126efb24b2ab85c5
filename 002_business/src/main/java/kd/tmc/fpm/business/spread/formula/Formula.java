/*
 * Holds a formula as a left value plus a deque that mixes operand values with other operator
 * items. getRightValList extracts only the operands, in deque iteration order.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * description: 计算公式
 *
 */
public class Formula {
    /**计算公式左值*/
    private FormulaOperationVal leftVal;
    /**
     * Items that are FormulaOperationVal are operands. Any other IFormulaOperator item is kept
     * here but is skipped by getRightValList.
     */
    private Deque<IFormulaOperator> operator;

    public Deque<IFormulaOperator> getOperator() {
        return operator;
    }

    public void setOperator(Deque<IFormulaOperator> operator) {
        this.operator = operator;
    }

    public String getFormulaString() {
        return null;
    }

    public FormulaOperationVal getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(FormulaOperationVal leftVal) {
        this.leftVal = leftVal;
    }

    /**
     * Returns a new list on each call, and an empty list when the deque is null or empty. For
     * example, a deque holding A, a non-value operator and B gives [A, B].
     */
    public List<FormulaOperationVal> getRightValList() {
        final List<FormulaOperationVal> rightOprationValLst;
        if (this.operator != null && (! this.operator.isEmpty())) {
            rightOprationValLst = new ArrayList<>(16);
            for (final IFormulaOperator formulaOperator : operator) {
                if (formulaOperator instanceof FormulaOperationVal) {
                    final FormulaOperationVal formulaOperationVal = (FormulaOperationVal)formulaOperator;
                    rightOprationValLst.add(formulaOperationVal);
                }
            }
        } else {
            rightOprationValLst = new ArrayList<>(0);
        }
        return rightOprationValLst;
    }
}
