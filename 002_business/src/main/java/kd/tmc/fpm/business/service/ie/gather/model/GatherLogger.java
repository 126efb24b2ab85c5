/*
 * Serializable carrier for the log of one collection scheme run. It holds summary fields plus one
 * GatherRecord per processed source bill or entry row, and is a plain bean whose fields are only
 * read and written through getters and setters.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 采集日志：一次采集方案执行的汇总信息及各单据的执行记录，对应 fpm_collectlog
 */
public class GatherLogger implements Serializable {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * 审核时间
     */
    private Date auditDate;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 执行结果详细信息
     */
    private String executeDetail;

    /**
     * 来源单据（实体标识）
     */
    private String sourceBill;

    /**
     * 采集方案id
     */
    private Long collectCase;

    /**
     * 采集数量
     */
    private int gatherCount;

    /**
     * 采集中断的错误信息
     */
    private String errorInfo;

    /**
     * 采集的组织id
     */
    private Set<Long> applyOrgIds;

    /**
     * 执行记录
     */
    private List<GatherRecord> records = new ArrayList<>(10);

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getExecuteDetail() {
        return executeDetail;
    }

    public void setExecuteDetail(String executeDetail) {
        this.executeDetail = executeDetail;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public Long getCollectCase() {
        return collectCase;
    }

    public void setCollectCase(Long collectCase) {
        this.collectCase = collectCase;
    }

    /**
     * An int, so 0 until set.
     */
    public int getGatherCount() {
        return gatherCount;
    }

    public void setGatherCount(int gatherCount) {
        this.gatherCount = gatherCount;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * Stays null until set; it has no default, unlike records.
     */
    public Set<Long> getApplyOrgIds() {
        return applyOrgIds;
    }

    public void setApplyOrgIds(Set<Long> applyOrgIds) {
        this.applyOrgIds = applyOrgIds;
    }

    /**
     * Returns the live list, so callers can add records directly. It starts empty and is non-null
     * until setRecords is given null.
     */
    public List<GatherRecord> getRecords() {
        return records;
    }

    /**
     * Replaces the list reference instead of copying its contents.
     */
    public void setRecords(List<GatherRecord> records) {
        this.records = records;
    }
}
