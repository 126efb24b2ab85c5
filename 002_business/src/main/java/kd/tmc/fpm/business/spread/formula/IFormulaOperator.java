package kd.tmc.fpm.business.spread.formula;

/**
 * description: 公式运算元素标识接口
 * <p>
 * 公式右侧按书写顺序由运算值（{@link FormulaOperationVal}）与运算符（{@link FormulaOperatorSymbol}）组成，
 * 两者都实现本接口，放在同一个队列中，使用方按实际类型区分。
 */
public interface IFormulaOperator {
}
