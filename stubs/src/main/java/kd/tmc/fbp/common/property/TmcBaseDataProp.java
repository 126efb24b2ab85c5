/*
 * 财资公共库基础资料属性常量类 TmcBaseDataProp 的替身：项目的基础资料 *Prop 类继承它；项目没有读它自己的常量，故这里不放常量。
 * Stand-in for the treasury library's base data property constants: the project's base data *Prop classes
 * extend it and read none of its own keys, so it holds none.
 */
package kd.tmc.fbp.common.property;

/**
 * 基础资料字段标识常量的公共父类。
 */
public class TmcBaseDataProp {
}
