/*
 * Names the two period control strategies, current-period control and detail-period control; each
 * constant carries only a multilingual display name and no separate code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 期间控制策略（控制方式配置的 periodstrategy）枚举
 * 常量名与 kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType 一一对应（按名称互转）
 */
public enum PeriodControlStrategyEnum {

    /**
     * 按当期控制
     */
    CURRENT_CONTROL(new MultiLangEnumBridge("按当期控制", "PeriodControlStrategyEnum_0", "tmc-fpm-common")),
    /**
     * 按明细期间控制
     */
    DETAIL_PERIOD_CONTROL(new MultiLangEnumBridge("按明细期间控制", "PeriodControlStrategyEnum_1", "tmc-fpm-common"));

    /**
     * Holds the bridge object rather than resolved text, and callers read the description from it.
     */
    private MultiLangEnumBridge name;

    PeriodControlStrategyEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
