/*
 * Gathers what a pre-occupation release needs: the amount in report units, the plan's report data,
 * bill rule info, the matched data rows, the execution record being released, and a map of report
 * id to org exchange rate. The rate map starts as an empty HashMap, so callers can fill it without
 * creating one. The other fields start null until set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 预占数释放参数
 */
public class ReleasePreOccAmountParamDTO implements Serializable {

    /**
     * 释放的预占金额（已转为报表金额单位）
     */
    private BigDecimal preOccupyAmount;

    /**
     * 方案数据的预算表
     */
    private ReportData reportData;

    /**
     * 单据规则相关信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 执行记录匹配的编制数据列表
     */
    private List<ReportData> reportDataList;

    /**
     * 要释放的预占执行记录
     */
    private PlanExecuteRecord planExecuteRecord;

    /**
     * 组织汇率：报表id -> 汇率
     */
    private Map<Long, BigDecimal> rateInfo = new HashMap<>(16);

    public BigDecimal getPreOccupyAmount() {
        return preOccupyAmount;
    }

    public void setPreOccupyAmount(BigDecimal preOccupyAmount) {
        this.preOccupyAmount = preOccupyAmount;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }

    public Map<Long, BigDecimal> getRateInfo() {
        return rateInfo;
    }

    /**
     * Replacing the map drops any rates put into the default map earlier; setting null leaves
     * getRateInfo returning null.
     */
    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        this.rateInfo = rateInfo;
    }

    @Override
    public String toString() {
        // Lists every field, but prints rateInfo before planExecuteRecord, which differs from the
        // declaration order. Each nested object appears through its own toString, so the output
        // grows with the size of reportDataList.
        return "ReleasePreOccAmountParamDTO{" +
                "preOccupyAmount=" + preOccupyAmount +
                ", reportData=" + reportData +
                ", billBizInfo=" + billBizInfo +
                ", reportDataList=" + reportDataList +
                ", rateInfo=" + rateInfo +
                ", planExecuteRecord=" + planExecuteRecord +
                '}';
    }
}
