/*
 * Three sources of a collect bill: intelligent collect, cron plan and manual entry. getNumber
 * returns the stored code, such as "CronPlan" for CRON_PLAN.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支计划汇集单来源（datasource）
 * 编码与 kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum 一致
 */
public enum DataSourceType implements ITypeEnum {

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

    private String number;

    DataSourceType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
