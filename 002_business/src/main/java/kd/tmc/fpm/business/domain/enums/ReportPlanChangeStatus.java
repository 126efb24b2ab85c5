package kd.tmc.fpm.business.domain.enums;

/**
 * 计划编制表的调整状态
 * 按常量名与 kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum 互转后存入 changestatus，为空时存“未调整”
 */
public enum ReportPlanChangeStatus {

    /**
     * 调整中
     */
    CHANGING,
    /**
     * 已调整
     */
    CHANGED
}
