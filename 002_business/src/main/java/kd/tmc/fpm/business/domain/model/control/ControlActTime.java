/*
 * Lists, for one business bill, the operation codes at which actual occupation is taken, undone
 * and released, plus the name of the field holding the amount returned on release. The three code
 * lists start empty and their getters hand out the stored lists, so callers may add codes in place
 * or swap a list through its setter.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 实占执行时机：业务单据在哪些操作时实占、撤销实占、释放（返还）实占
 */
public class ControlActTime implements Serializable {

    /**
     * 业务单据标识
     */
    private String bizBill;
    /**
     * 实占时机（操作编码）
     */
    private List<String> actTime = new ArrayList<>();
    /**
     * 撤销实占时机（操作编码）
     */
    private List<String> cancelActTime = new ArrayList<>();
    /**
     * 释放实占时机（操作编码）
     */
    private List<String> releaseActTime = new ArrayList<>();
    /**
     * 实占返还金额字段
     */
    private String factBackAmtField;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    /**
     * Returns the stored list itself; adding to it changes this configuration.
     */
    public List<String> getActTime() {
        return actTime;
    }

    public void setActTime(List<String> actTime) {
        this.actTime = actTime;
    }

    public List<String> getCancelActTime() {
        return cancelActTime;
    }

    public void setCancelActTime(List<String> cancelActTime) {
        this.cancelActTime = cancelActTime;
    }

    public List<String> getReleaseActTime() {
        return releaseActTime;
    }

    public void setReleaseActTime(List<String> releaseActTime) {
        this.releaseActTime = releaseActTime;
    }

    public String getFactBackAmtField() {
        return factBackAmtField;
    }

    public void setFactBackAmtField(String factBackAmtField) {
        this.factBackAmtField = factBackAmtField;
    }
}
