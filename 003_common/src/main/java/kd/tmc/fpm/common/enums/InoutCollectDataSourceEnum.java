/*
 * Three data sources whose codes are camel-case strings that differ from the constant names.
 * Parsing must match getCode, not valueOf, for example "HandNew" against HAND_NEW.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支计划汇集单的来源（datasource）枚举
 * 编码与 kd.tmc.fpm.business.domain.enums.DataSourceType 一致
 */
public enum InoutCollectDataSourceEnum {

    /**
     * 智能汇集
     */
    INTELLIGENT_COLLECT("IntelligentCollect"),
    /**
     * 周期计划
     */
    CRON_PLAN("CronPlan"),
    /**
     * 手工新增
     */
    HAND_NEW("HandNew");

    private String code;

    InoutCollectDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
