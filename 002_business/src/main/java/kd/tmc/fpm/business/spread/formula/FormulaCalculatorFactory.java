/*
 * Returns a new JSFormulaCalculator on every call, so no calculator instance is shared between
 * callers.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.JSFormulaCalculator;

/**
 * description: 计算服务工厂
 *
 */
public class FormulaCalculatorFactory {

    public static IFormulaCalculator createFormulaCalculator() {
        return new JSFormulaCalculator() ;
    }
}
