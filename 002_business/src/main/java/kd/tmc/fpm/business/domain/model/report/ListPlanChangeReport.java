/*
 * Bundles a change record id with its change reports and adjustment infos as a serializable bean.
 * Unlike PlanChangeRecord, both lists start as null, so readers must check them before iterating.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 计划调整单的调整数据：调整报表（主表及明细数据）与额度调整信息，用于写入调整单分录
 */
public class ListPlanChangeReport implements Serializable {

    /**
     * 调整单id
     */
    private Long recordId;
    /**
     * 调整报表
     */
    private List<PlanChangeReport> reportList;
    /**
     * 额度调整信息
     */
    private List<AdjustAmtInfo> adjustAmtInfoList;

    /**
     * Null until setRecordId is called.
     */
    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public List<PlanChangeReport> getReportList() {
        return reportList;
    }

    public void setReportList(List<PlanChangeReport> reportList) {
        this.reportList = reportList;
    }

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }
}
