/*
 * Serializable result of collecting one source bill, or one entry row of it, kept in
 * GatherLogger's records list. It holds the source ids and number, a success flag and a detail
 * text.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * 采集执行记录：一张来源单据（或分录行）的一次采集结果，对应采集日志的分录行
 */
public class GatherRecord implements Serializable {

    /**
     * 来源单据id
     */
    private Long sourceBillId;

    /**
     * 来源单据分录id，整单采集时为0
     */
    private Long sourceEntryId;

    /**
     * 来源单据编号
     */
    private String sourceNumber;

    /**
     * 执行结果：成功为true
     */
    private Boolean executeResult;

    /**
     * 执行详情
     */
    private String execDetail;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    /**
     * Reads 0 for whole-bill collection, or null if never set.
     */
    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    /**
     * A Boolean wrapper, so null means no result was set, which is distinct from false.
     */
    public Boolean getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(Boolean executeResult) {
        this.executeResult = executeResult;
    }

    public String getExecDetail() {
        return execDetail;
    }

    public void setExecDetail(String execDetail) {
        this.execDetail = execDetail;
    }
}
