/*
 * Bundles the inputs for releasing an actual-occupation amount: the amount in report units, the
 * matched data rows, the execution record being released and a report-id-to-rate map. Only the
 * rate map has a default, an empty HashMap ready to receive entries; the other fields stay null
 * until set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 执行数（实占）释放参数
 */
public class ReleaseRealAmountParamDTO implements Serializable {

    /**
     * 释放金额（已转为报表金额单位）
     */
    private BigDecimal realAmount;

    /**
     * 执行记录匹配的编制数据列表
     */
    private List<ReportData> reportDataList;

    /**
     * 要释放的执行记录
     */
    private PlanExecuteRecord executeRecord;

    /**
     * 组织汇率：报表id -> 汇率
     */
    private Map<Long, BigDecimal> rateInfo = new HashMap<>(16);

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public PlanExecuteRecord getExecuteRecord() {
        return executeRecord;
    }

    public void setExecuteRecord(PlanExecuteRecord executeRecord) {
        this.executeRecord = executeRecord;
    }

    public Map<Long, BigDecimal> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        // Assigns the given map directly, so later changes made through the caller's reference
        // show up here too.
        this.rateInfo = rateInfo;
    }
}
