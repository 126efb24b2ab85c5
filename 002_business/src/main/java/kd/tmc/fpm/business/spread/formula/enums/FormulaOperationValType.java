package kd.tmc.fpm.business.spread.formula.enums;

/**
 * description: 公式运算值类型
 *
 */
public enum FormulaOperationValType {

    /**位置：运算值的名称是单元格坐标（如 A1）或报表项标识，取值时按位置取当前数据*/
    POSITION,
    /**常量：运算值本身就是数值（如汇率、-1）*/
    CONSTANT
}
