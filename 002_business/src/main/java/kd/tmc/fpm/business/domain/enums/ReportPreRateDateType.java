package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备的折算汇率日期类型（convexratedate，存常量名）
 */
public enum ReportPreRateDateType {

    /**
     * 填报开始日的当日汇率
     */
    REPORT_START_CUR,
    /**
     * 填报开始日上月月末的汇率
     */
    PERIOD_LASTMONTH_END,
    /**
     * 期间开始日的当日汇率
     */
    PERIOD_STARTDAY_CUR,
    /**
     * 期间开始日所在月首日的汇率
     */
    PERIOD_MONTHFIRST_FIRST
}
