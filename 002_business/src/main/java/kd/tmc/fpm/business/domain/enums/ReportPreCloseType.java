package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备的填报截止日期类型（stopreportdate，存常量名）
 */
public enum ReportPreCloseType {

    /**
     * 期间开始日前N天截止
     */
    PERIOD_START_BEFORE,
    /**
     * 期间结束日前N天截止
     */
    PERIOD_END_BEFORE
}
