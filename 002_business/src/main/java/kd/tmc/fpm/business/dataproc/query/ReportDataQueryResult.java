/*
 * Holds one cell of report data returned by a query. It records the report and report style it
 * belongs to, its dimensions both as ids and as template dimension objects, and the member values.
 * It also carries the four amounts with their unit, the template version, the report period,
 * whether the cell comes from the main table, and its row and column position. It is a plain
 * serializable carrier with no logic.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 报表取数的结果对象
 */
public class ReportDataQueryResult implements Serializable {

    /**
     * 报表id
     */
    private Long id;

    /**
     * 关联报表样式id
     */
    private Long reportId;

    /**
     * 维度id
     */
    private List<Long> dimIdList;

    /**
     * 维度
     */
    private List<TemplateDim> dimList;

    /**
     * 成员id
     * 这里和维度id一一对应
     */
    private List<Object> dimValList;

    /**
     * 预算数
     */
    private BigDecimal planAmt;

    /**
     * 执行数
     */
    private BigDecimal actAmt;

    /**
     * 锁定数
     */
    private BigDecimal lockAmt;

    /**
     * 申请预算数
     */
    private BigDecimal applyPlanAmt;

    /**
     * 模板版本
     */
    private Integer version;


    /**
     * 金额单位
     * */
    private AmountUnit amountUnit;

    /**
     * 报表期间Id
     */
    private Long reportPeriodId;

    /**
     * 是否是主表
     */
    private boolean mainTable;

    /**
     * 数据结果对象属于第几行
     */
    private int row;

    /**
     * 数据结果对象属于第几列
     */
    private int col;

    /**
     * Set independently of dimList through separate setters.
     */
    public List<Long> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    /**
     * Integer, so an unset version reads null rather than zero.
     */
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    /**
     * Template dimension objects; the class does not derive them from dimIdList or the reverse.
     */
    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * A primitive, so it reads false until set.
     */
    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * Row and column are primitive ints and read 0 until set, so a result never placed in a grid
     * reports row 0, column 0.
     */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Applied-plan amount, kept beside planAmt; it stays null until set, like the other amounts.
     */
    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
    }
}
