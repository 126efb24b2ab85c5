/*
 * Lists the three change states of a plan report, unchanged, changing and changed, stored as the
 * letters A to C in that order.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划编制表的调整状态（changestatus）枚举
 * 常量名与 kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus 一一对应（按名称互转），
 * 未调整为编制表的初始状态
 */
public enum ReportPlanChangeStatusEnum {

    /**
     * 未调整
     */
    UNCHANGE("A"),
    /**
     * 调整中
     */
    CHANGING("B"),
    /**
     * 已调整
     */
    CHANGED("C");

    private String value;

    ReportPlanChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
