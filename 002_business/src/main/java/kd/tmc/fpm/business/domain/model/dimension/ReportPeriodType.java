/*
 * Holds one row of a plan system's applicable reporting types: which reporting type and period it
 * uses, an optional detail period, and switches for enabling, summary reporting, editable sums and
 * rolling reporting with its number of periods. Fields are plain values set through setters; the
 * boolean fields read false and rollNum reads 0 until set.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 体系适用的编报类型（编报周期），对应体系"适用编报类型"分录的一行
 */
public class ReportPeriodType implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 分录主键
     */
    private Long id;
    /**
     * 编报类型主键
     */
    private Long reportPeriodId;
    /**
     * 编报类型名称
     */
    private String name;
    /**
     * 编报类型编码
     */
    private String number;
    /**
     * 编报周期
     */
    private PeriodType periodType;
    /**
     * 明细期间类型，未设置明细编报类型时为空
     */
    private PeriodType detailPeriodType;
    /**
     * 是否启用
     */
    private boolean enable;
    /**
     * 是否汇总编报
     */
    private boolean sum;
    /**
     * 汇总数是否可修改
     */
    private boolean sumEditable;
    /**
     * 是否滚动编报
     */
    private boolean roll;
    /**
     * 滚动期数
     */
    private int rollNum;

    /**
     * Returns the entry row id, which differs from reportPeriodId, the id of the reporting type
     * itself.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    /**
     * Null when no detail period type was set for this row.
     */
    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSum() {
        return sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    /**
     * Stored apart from the summary flag; nothing here ties the two together.
     */
    public boolean isSumEditable() {
        return sumEditable;
    }

    public void setSumEditable(boolean sumEditable) {
        this.sumEditable = sumEditable;
    }

    public boolean isRoll() {
        return roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    /**
     * Stored even when roll is false; this class does not link the count to the roll flag, and it
     * reads 0 until set.
     */
    public int getRollNum() {
        return rollNum;
    }

    public void setRollNum(int rollNum) {
        this.rollNum = rollNum;
    }
}
