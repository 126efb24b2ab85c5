/*
 * Holds the preparation settings of one reporting type in a system: rules for the fill start and
 * close dates, each an enum type with a day count, a close time of day, an optional separate close
 * time for one org level, and the exchange-rate table and rate-date rule. It is a serializable
 * holder with plain accessors and no validation. Pairing each type with its day count, and the
 * level flag with its level and time, is left to the code that reads it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.time.LocalTime;

import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;

/**
 * 编报准备（拟制方案）：填报开始、截止日期规则、截止时间及汇率设置
 */
public class ReportPrepare implements Serializable {

    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 编报类型id
     */
    private Long reportPeriodId;
    /**
     * 填报开始日期类型
     */
    private ReportPreStartType startDateType;
    /**
     * 填报开始日期天数
     */
    private int startDateDay;
    /**
     * 填报截止日期类型
     */
    private ReportPreCloseType closeDateType;
    /**
     * 填报截止日期天数
     */
    private int closeDateDay;
    /**
     * 填报截止时间
     */
    private LocalTime closeTime;
    /**
     * 是否按组织级次单独控制截止时间
     */
    private boolean ctrOrgLevel;
    /**
     * 单独控制的组织级次
     */
    private ReportPreSubLevel reportPreSubLevel;
    /**
     * 单独控制的组织级次的截止时间
     */
    private LocalTime subCloseTime;
    /**
     * 汇率表id
     */
    private Long exchangeRateTableId;
    /**
     * 汇率日期类型
     */
    private ReportPreRateDateType rateDateType;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public ReportPreStartType getStartDateType() {
        return startDateType;
    }

    public void setStartDateType(ReportPreStartType startDateType) {
        this.startDateType = startDateType;
    }

    /**
     * A primitive int, so it reads 0 rather than null when never set; a caller cannot tell an
     * unset day count from a real 0.
     */
    public int getStartDateDay() {
        return startDateDay;
    }

    public void setStartDateDay(int startDateDay) {
        this.startDateDay = startDateDay;
    }

    public ReportPreCloseType getCloseDateType() {
        return closeDateType;
    }

    public void setCloseDateType(ReportPreCloseType closeDateType) {
        this.closeDateType = closeDateType;
    }

    /**
     * Like the start day count, it defaults to 0 and is stored without any range check.
     */
    public int getCloseDateDay() {
        return closeDateDay;
    }

    public void setCloseDateDay(int closeDateDay) {
        this.closeDateDay = closeDateDay;
    }

    /**
     * Only a time of day with no date part; an actual close moment needs a close date from
     * elsewhere.
     */
    public LocalTime getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(LocalTime closeTime) {
        this.closeTime = closeTime;
    }

    /**
     * Defaults to false. The sub-level and its close time are stored independently of this flag,
     * so clearing it does not clear them.
     */
    public boolean isCtrOrgLevel() {
        return ctrOrgLevel;
    }

    public void setCtrOrgLevel(boolean ctrOrgLevel) {
        this.ctrOrgLevel = ctrOrgLevel;
    }

    public ReportPreSubLevel getReportPreSubLevel() {
        return reportPreSubLevel;
    }

    public void setReportPreSubLevel(ReportPreSubLevel reportPreSubLevel) {
        this.reportPreSubLevel = reportPreSubLevel;
    }

    public LocalTime getSubCloseTime() {
        return subCloseTime;
    }

    public void setSubCloseTime(LocalTime subCloseTime) {
        this.subCloseTime = subCloseTime;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public ReportPreRateDateType getRateDateType() {
        return rateDateType;
    }

    public void setRateDateType(ReportPreRateDateType rateDateType) {
        this.rateDateType = rateDateType;
    }
}
