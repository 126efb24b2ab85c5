/*
 * Carries the choices for one batch of period members as plain flags. The has-flags say which
 * period levels exist, and the in-flags say under which higher level each lower level is placed.
 * The week start, model id and report type sit alongside them. Every flag starts false and each
 * setter stores its value as given, with no cross-checks. Keeping an in-flag consistent with the
 * has-flags of both its levels is therefore up to the code that fills the object.
 */
package kd.tmc.fpm.formplugin.period;

import kd.tmc.fpm.common.enums.WeekEnum;

/**
 * 批量新增期间成员的参数：由汇报周期与汇报类型换算出要生成哪些时段成员、各时段之间的上下级关系，
 * 以及模型、编报类型和周的开始日；PeriodMemTree 按这些参数生成期间成员树
 */
public class PeriodParamInfo {
    /**
     * 有年
     */
    private boolean hasYear;
    /**
     * 有半年
     */
    private boolean hasHalfYear;
    /**
     * 年在半年内（半年成员挂在年下）
     */
    private boolean yearInHYear;
    /**
     * 有季度
     */
    private boolean hasQuarter;
    /**
     * 半年在季度内（季度成员挂在半年下）
     */
    private boolean halfYearInQuarter;
    /**
     * 年在季度内（季度成员挂在年下）
     */
    private boolean yearInQuarter;
    /**
     * 有月
     */
    private boolean hasMonth;
    /**
     * 季度在月内（月成员挂在季度下）
     */
    private boolean quarterinMonth;
    /**
     * 半年在月内（月成员挂在半年下）
     */
    private boolean halfyearinMonth;
    /**
     * 年在月内（月成员挂在年下）
     */
    private boolean yearInMonth;
    /**
     * 有旬
     */
    private boolean hastenDay;
    /**
     * 月在旬内（旬成员挂在月下）
     */
    private boolean monthInTenday;
    /**
     * 有年中周
     */
    private boolean hasYearWeek;
    /**
     * 有月中周
     */
    private boolean hasMonthWeek;
    /**
     * 月在周内（月中周成员挂在月下）
     */
    private boolean monthInMonthWeek;
    /**
     * 有天
     */
    private boolean hasDay;
    /**
     * 年中周在日内（日成员挂在年中周下）
     */
    private boolean yearWeekInDay;
    /**
     * 月中周在日内（日成员挂在月中周下）
     */
    private boolean monthWeekInDay;
    /**
     * 旬在日内（日成员挂在旬下）
     */
    private boolean tenDayInDay;
    /**
     * 月在日内（日成员挂在月下）
     */
    private boolean monthInDay;
    /**
     * 周的开始日（周期间使用）
     */
    private WeekEnum startNode;
    /**
     * 模型（体系）id
     */
    private String model;
    /**
     * 编报类型id
     */
    private Long reportType;

    public boolean isHasYear() {
        return hasYear;
    }

    public void setHasYear(boolean hasYear) {
        this.hasYear = hasYear;
    }

    public boolean isHasHalfYear() {
        return hasHalfYear;
    }

    public void setHasHalfYear(boolean hasHalfYear) {
        this.hasHalfYear = hasHalfYear;
    }

    public boolean isYearInHYear() {
        return yearInHYear;
    }

    public void setYearInHYear(boolean yearInHYear) {
        this.yearInHYear = yearInHYear;
    }

    public boolean isHasQuarter() {
        return hasQuarter;
    }

    public void setHasQuarter(boolean hasQuarter) {
        this.hasQuarter = hasQuarter;
    }

    /**
     * The quarter level has two parent flags, halfYearInQuarter and yearInQuarter. They are
     * independent booleans, so both may be true at once, and nothing here chooses between them.
     */
    public boolean isHalfYearInQuarter() {
        return halfYearInQuarter;
    }

    public void setHalfYearInQuarter(boolean halfYearInQuarter) {
        this.halfYearInQuarter = halfYearInQuarter;
    }

    public boolean isYearInQuarter() {
        return yearInQuarter;
    }

    public void setYearInQuarter(boolean yearInQuarter) {
        this.yearInQuarter = yearInQuarter;
    }

    public boolean isHasMonth() {
        return hasMonth;
    }

    public void setHasMonth(boolean hasMonth) {
        this.hasMonth = hasMonth;
    }

    /**
     * The month level has three parent flags (quarter, half-year and year), each set separately in
     * the same way.
     */
    public boolean isQuarterinMonth() {
        return quarterinMonth;
    }

    public void setQuarterinMonth(boolean quarterinMonth) {
        this.quarterinMonth = quarterinMonth;
    }

    public boolean isHalfyearinMonth() {
        return halfyearinMonth;
    }

    public void setHalfyearinMonth(boolean halfyearinMonth) {
        this.halfyearinMonth = halfyearinMonth;
    }

    public boolean isYearInMonth() {
        return yearInMonth;
    }

    public void setYearInMonth(boolean yearInMonth) {
        this.yearInMonth = yearInMonth;
    }

    public boolean isHastenDay() {
        return hastenDay;
    }

    public void setHastenDay(boolean hastenDay) {
        this.hastenDay = hastenDay;
    }

    /**
     * Ten-day members have a single parent flag, monthInTenday.
     */
    public boolean isMonthInTenday() {
        return monthInTenday;
    }

    public void setMonthInTenday(boolean monthInTenday) {
        this.monthInTenday = monthInTenday;
    }

    public boolean isHasYearWeek() {
        return hasYearWeek;
    }

    public void setHasYearWeek(boolean hasYearWeek) {
        this.hasYearWeek = hasYearWeek;
    }

    public boolean isHasMonthWeek() {
        return hasMonthWeek;
    }

    public void setHasMonthWeek(boolean hasMonthWeek) {
        this.hasMonthWeek = hasMonthWeek;
    }

    /**
     * Only the month-week level has a parent flag; no flag here places year weeks under another
     * level.
     */
    public boolean isMonthInMonthWeek() {
        return monthInMonthWeek;
    }

    public void setMonthInMonthWeek(boolean monthInMonthWeek) {
        this.monthInMonthWeek = monthInMonthWeek;
    }

    public boolean isHasDay() {
        return hasDay;
    }

    public void setHasDay(boolean hasDay) {
        this.hasDay = hasDay;
    }

    /**
     * The day level has four parent flags: year week, month week, ten-day and month. Each can be
     * set independently of the others.
     */
    public boolean isYearWeekInDay() {
        return yearWeekInDay;
    }

    public void setYearWeekInDay(boolean yearWeekInDay) {
        this.yearWeekInDay = yearWeekInDay;
    }

    public boolean isMonthWeekInDay() {
        return monthWeekInDay;
    }

    public void setMonthWeekInDay(boolean monthWeekInDay) {
        this.monthWeekInDay = monthWeekInDay;
    }

    public boolean isTenDayInDay() {
        return tenDayInDay;
    }

    public void setTenDayInDay(boolean tenDayInDay) {
        this.tenDayInDay = tenDayInDay;
    }

    public boolean isMonthInDay() {
        return monthInDay;
    }

    public void setMonthInDay(boolean monthInDay) {
        this.monthInDay = monthInDay;
    }

    /**
     * startNode is null until set, unlike the flags, which default to false.
     */
    public WeekEnum getStartNode() {
        return startNode;
    }

    public void setStartNode(WeekEnum startNode) {
        this.startNode = startNode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * A boxed Long, so an unset report type reads as null rather than 0. model is likewise a
     * String id that stays null until set.
     */
    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }
}
