/*
 * Lists, for one business bill, the operation codes at which a pre-occupation is made, deleted and
 * released, in the same shape as the actual-occupation timing holder but without a returned-amount
 * field. Each list starts empty and its getter returns the stored list, so callers can add codes
 * in place; a setter replaces the list and may leave it null.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预占执行时机：业务单据在哪些操作时预占、删除预占、释放预占
 */
public class ControlPreTime implements Serializable {

    /**
     * 业务单据标识
     */
    private String bizBill;
    /**
     * 预占时机（操作编码）
     */
    private List<String> preTime = new ArrayList<>();
    /**
     * 删除预占时机（操作编码）
     */
    private List<String> cancelPreTime = new ArrayList<>();
    /**
     * 释放预占时机（操作编码）
     */
    private List<String> releasePreTime = new ArrayList<>();

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public List<String> getPreTime() {
        return preTime;
    }

    public void setPreTime(List<String> preTime) {
        this.preTime = preTime;
    }

    public List<String> getCancelPreTime() {
        return cancelPreTime;
    }

    public void setCancelPreTime(List<String> cancelPreTime) {
        this.cancelPreTime = cancelPreTime;
    }

    public List<String> getReleasePreTime() {
        return releasePreTime;
    }

    public void setReleasePreTime(List<String> releasePreTime) {
        this.releasePreTime = releasePreTime;
    }
}
