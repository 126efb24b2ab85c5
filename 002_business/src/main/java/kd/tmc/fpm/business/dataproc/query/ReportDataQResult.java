/*
 * Holds one row of report data read back by a query. It records the report and dimension members
 * it belongs to, the plan, actual, locked and applied-plan amounts with their unit, and whether
 * the row comes from the main table. It is a plain serializable carrier with getters and setters
 * and no logic.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 报表取数的结果对象
 */
public class ReportDataQResult implements Serializable {

    /**
     * Identifier of this data row itself, distinct from reportId, which links to the report style.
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
     * 金额单位
     * */
    private AmountUnit amountUnit;

    /**
     * A primitive, so it reads false until set, while the object-typed fields read null until set.
     */
    private boolean mainTable;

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

    /**
     * The amounts are BigDecimal and stay null until set; no default of zero is applied.
     */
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

    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }
}
