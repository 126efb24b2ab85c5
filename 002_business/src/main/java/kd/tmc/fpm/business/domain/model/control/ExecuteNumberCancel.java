/*
 * Gathers what cancelling an actual occupation needs: the cancel record, the actual-occupation
 * record being cancelled, that record's release history, pre-occupations, pre-occupation releases
 * and returns, and amount totals keyed by record id. The lists start empty and can be filled in
 * place or replaced; the amount map is final with no setter, so it is filled through getAmountMap.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 取消实占：一条取消记录及其待取消的实占记录，和实占记录关联的释放历史、预占、释放预占、返还记录
 */
public class ExecuteNumberCancel implements Serializable {

    /**
     * 取消执行记录
     */
    private PlanExecuteRecord planExecuteRecord;
    /**
     * 待取消的实占执行记录
     */
    private PlanExecuteRecord waitReleasePlanExecuteRecord;
    /**
     * 待取消实占记录的释放历史记录
     */
    private List<PlanExecuteRecord> releaseHistoryRecordList = new ArrayList<>();
    /**
     * 待取消实占记录的预占记录
     */
    private List<PlanExecuteRecord> preRecordList = new ArrayList<>();
    /**
     * 待取消实占记录的释放预占记录
     */
    private List<PlanExecuteRecord> releaseRreRecordList = new ArrayList<>();
    /**
     * 待取消实占记录的返还记录
     */
    private List<PlanExecuteRecord> factBackRecordList = new ArrayList<>();
    /**
     * 各执行记录的金额汇总，key：执行记录id
     */
    private final Map<Long, RecordAmount> amountMap = new HashMap<>(8);

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }

    /**
     * The actual-occupation record the cancel is aimed at; null until set.
     */
    public PlanExecuteRecord getWaitReleasePlanExecuteRecord() {
        return waitReleasePlanExecuteRecord;
    }

    public void setWaitReleasePlanExecuteRecord(PlanExecuteRecord waitReleasePlanExecuteRecord) {
        this.waitReleasePlanExecuteRecord = waitReleasePlanExecuteRecord;
    }

    public List<PlanExecuteRecord> getReleaseHistoryRecordList() {
        return releaseHistoryRecordList;
    }

    public void setReleaseHistoryRecordList(List<PlanExecuteRecord> releaseHistoryRecordList) {
        this.releaseHistoryRecordList = releaseHistoryRecordList;
    }

    public List<PlanExecuteRecord> getPreRecordList() {
        return preRecordList;
    }

    public void setPreRecordList(List<PlanExecuteRecord> preRecordList) {
        this.preRecordList = preRecordList;
    }

    /**
     * Returns the stored list of records that release the pending record's pre-occupations; it
     * starts empty.
     */
    public List<PlanExecuteRecord> getReleaseRreRecordList() {
        return releaseRreRecordList;
    }

    public void setReleaseRreRecordList(List<PlanExecuteRecord> releaseRreRecordList) {
        this.releaseRreRecordList = releaseRreRecordList;
    }

    public List<PlanExecuteRecord> getFactBackRecordList() {
        return factBackRecordList;
    }

    public void setFactBackRecordList(List<PlanExecuteRecord> factBackRecordList) {
        this.factBackRecordList = factBackRecordList;
    }

    /**
     * Returns the stored map, the only way to add or read totals; it starts empty with initial
     * capacity 8 and grows as needed.
     */
    public Map<Long, RecordAmount> getAmountMap() {
        return amountMap;
    }
}
