/*
 * Ties one operation of a business bill, within a plan system, to the kind of plan execution it
 * triggers, such as pre-occupation or actual occupation. It is a plain serializable holder; each
 * of its four fields is an object reference and reads null until its setter is called.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * 执行时机规则：体系执行时机中，业务单据的某个操作触发的执行控制（预占、实占等），
 * 保存为操作业务规则
 */
public class ControlExecTimeRule implements Serializable {

    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 业务单据标识
     */
    private String bizBill;
    /**
     * 操作编码
     */
    private String opKey;
    /**
     * 触发的执行操作类型
     */
    private PlanExecuteOpType planExecuteOpType;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }
}
