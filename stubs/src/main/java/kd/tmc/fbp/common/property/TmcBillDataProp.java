/*
 * 财资公共库单据属性常量类 TmcBillDataProp 的替身：项目的单据 *Prop 类继承它；项目没有读它自己的常量，故这里不放常量。
 * Stand-in for the treasury library's bill property constants: the project's bill *Prop classes extend it
 * and read none of its own keys, so it holds none.
 */
package kd.tmc.fbp.common.property;

/**
 * 单据字段标识常量的公共父类。
 */
public class TmcBillDataProp {
}
