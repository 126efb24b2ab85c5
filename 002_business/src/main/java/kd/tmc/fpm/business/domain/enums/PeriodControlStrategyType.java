/*
 * Two period strategies: check against the parent (current) period or against the detail period.
 * They map to the common enum by constant name, and getNumber returns the code, such as
 * "CurrentControl".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期间控制策略（控制方式配置的 periodstrategy）
 * 常量名与 kd.tmc.fpm.common.enums.PeriodControlStrategyEnum 一一对应（按名称互转），编码与其取值一致
 */
public enum PeriodControlStrategyType implements ITypeEnum {

    /**
     * 按当期控制：编报类型有明细期间时，取上级（当期）期间的编报数校验
     */
    CURRENT_CONTROL("CurrentControl"),
    /**
     * 按明细期间控制：编报类型有明细期间时，直接取明细期间的编报数校验
     */
    DETAIL_PERIOD_CONTROL("DetailPeriodControl");

    private String number;

    PeriodControlStrategyType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
