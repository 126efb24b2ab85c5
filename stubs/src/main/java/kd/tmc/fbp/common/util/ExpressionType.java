/*
 * 财资公共库表达式类型 ExpressionType 的替身：打开表达式表单时区分条件表达式。
 * Stand-in for the treasury library's expression type: marks the field tree asked for as one for a condition.
 */
package kd.tmc.fbp.common.util;

/**
 * 表达式类型。
 */
public enum ExpressionType {

    /**
     * 条件表达式
     */
    Condition
}
