/*
 * Gathers execution records for tracing a bill's control: one list for the bill itself and one
 * list per upstream bill. Upstream groups can only be appended, through addUpperPlanRecordInfo,
 * and the two has-methods tell callers whether either side holds any record.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制追溯明细：单据自身的执行记录，及按上游单据分组的上游执行记录
 */
public class ControlTraceDetailInfo {

    /**
     * 当前单据的执行记录
     */
    private List<PlanRecordInfo> currentPlanRecordInfo = new ArrayList<>();
    /**
     * 上游单据的执行记录，每个上游单据一组
     */
    private final List<List<PlanRecordInfo>> upperPlanRecordInfos = new ArrayList<>();

    /**
     * 当前单据是否有执行记录
     */
    public boolean hasCurrent() {
        return currentPlanRecordInfo != null && !currentPlanRecordInfo.isEmpty();
    }

    /**
     * 上游单据是否有执行记录
     */
    public boolean hasUpper() {
        // Null or empty groups are passed over and one non-empty group is enough; e.g. groups []
        // and [r1] give true.
        return upperPlanRecordInfos.stream().anyMatch(list -> list != null && !list.isEmpty());
    }

    /**
     * Appends the group as given, null included; hasUpper tolerates such entries.
     */
    public void addUpperPlanRecordInfo(List<PlanRecordInfo> planRecordInfoList) {
        this.upperPlanRecordInfos.add(planRecordInfoList);
    }

    public List<PlanRecordInfo> getCurrentPlanRecordInfo() {
        return currentPlanRecordInfo;
    }

    public void setCurrentPlanRecordInfo(List<PlanRecordInfo> currentPlanRecordInfo) {
        this.currentPlanRecordInfo = currentPlanRecordInfo;
    }

    public List<List<PlanRecordInfo>> getUpperPlanRecordInfos() {
        return upperPlanRecordInfos;
    }
}
