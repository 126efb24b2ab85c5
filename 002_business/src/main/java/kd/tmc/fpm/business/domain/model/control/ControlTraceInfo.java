/*
 * Serializable wrapper holding the list of plan execution records used as trace information, with
 * only a plain getter and setter.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * 控制追溯信息
 */
public class ControlTraceInfo implements Serializable {

    /**
     * 执行记录列表
     */
    private List<PlanExecuteRecord> executeRecordList;

    public List<PlanExecuteRecord> getExecuteRecordList() {
        return executeRecordList;
    }

    public void setExecuteRecordList(List<PlanExecuteRecord> executeRecordList) {
        this.executeRecordList = executeRecordList;
    }
}
