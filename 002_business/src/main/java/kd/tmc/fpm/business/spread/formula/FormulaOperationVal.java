/*
 * Operand of a formula, holding a name, a value and a type. A new instance is a POSITION operand
 * with null name and value, so a constant must set CONSTANT itself, as PlanChangeFormulaAction
 * does for -1.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;

/**
 * description: 公式运算值
 * <p>
 * 名称标识运算值的位置（单元格坐标或报表项标识），常量时即为数值本身；
 * 类型默认为位置，常量须显式设置为 {@link FormulaOperationValType#CONSTANT}。
 */
public class FormulaOperationVal implements IFormulaOperator {

    /**名称：单元格坐标、报表项标识或常量文本*/
    private String name;
    /**值：构建公式时的当前值或常量值，可为空*/
    private String value;
    /**运算值类型*/
    private FormulaOperationValType valType = FormulaOperationValType.POSITION;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FormulaOperationValType getValType() {
        return valType;
    }

    public void setValType(FormulaOperationValType valType) {
        this.valType = valType;
    }
}
