/*
 * Operator element in a formula's operator queue, wrapping one FormulaSymbolEnum.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

/**
 * description: 公式运算符
 *
 */
public class FormulaOperatorSymbol implements IFormulaOperator {

    /**运算符*/
    private FormulaSymbolEnum opSymbol;

    /**
     * 无参构造：公式随报表数据序列化到缓存，反序列化时使用
     */
    public FormulaOperatorSymbol() {
    }

    /**
     * Used when formulas are built in code, as for the PLUS and MULTI symbols of the plan change
     * formulas.
     */
    public FormulaOperatorSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

    public FormulaSymbolEnum getOpSymbol() {
        return opSymbol;
    }

    /**
     * 反序列化时使用
     */
    public void setOpSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }
}
