/*
 * Carries the inputs for releasing a pre-occupied budget amount: the budget report row and its
 * related rows, the bill information, the amount, an exchange-rate map keyed by a Long id, and the
 * plan execution records to release or update. Instances nest through releaseParam, so one
 * parameter can hold further parameters of the same type, one per entry. All state passes through
 * plain accessors with no validation, and only releaseParam has a fallback when unset.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class CancelPreOccAmountParamDTO implements Serializable {

    /**
     * 记录撤销预算金额的中间数据
     */
    private List<CancelPreOccAmountParamDTO> releaseParam;
    /**
     * 方案数据的预算表
     */
    private ReportData reportData;
    /**
     * 单据规则相关信息
     */
    private BillBizInfo billBizInfo;
    /**
     * 携带预占金额信息
     */
    private BigDecimal preOccupyAmount;
    /**
     * 关联方案数据库行 列表
     */
    private List<ReportData> reportDataList;

    /**
     * 组织汇率
     */
    private Map<Long, BigDecimal> rateInfo;


    /**
     * 要释放的预算规划执行表对象
     */
    private PlanExecuteRecord planExecuteRecord;

    /**
     * 被提交数据更新规划执行表对象
     */
    private PlanExecuteRecord waitCancelPlanExecuteRecord;

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BigDecimal getPreOccupyAmount() {
        return preOccupyAmount;
    }

    public void setPreOccupyAmount(BigDecimal preOccupyAmount) {
        this.preOccupyAmount = preOccupyAmount;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    /**
     * The rate map has no default and is null until set; the getter hands back the same map
     * reference that was stored.
     */
    public Map<Long, BigDecimal> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        this.rateInfo = rateInfo;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }

    public List<CancelPreOccAmountParamDTO> getReleaseParam() {

        // A null list is reported as an immutable empty list, so callers can loop over the result
        // without a null check but cannot add to it; once a list is set, that same list is
        // returned and changes to it show through.
        if (Objects.isNull(releaseParam)) {
            return Collections.emptyList();
        }
        return releaseParam;
    }

    public void setReleaseParam(List<CancelPreOccAmountParamDTO> releaseParam) {
        // Stores the caller's list as is; passing null brings back the empty-list fallback in the
        // getter.
        this.releaseParam = releaseParam;
    }

    public PlanExecuteRecord getWaitCancelPlanExecuteRecord() {
        return waitCancelPlanExecuteRecord;
    }

    public void setWaitCancelPlanExecuteRecord(PlanExecuteRecord waitCancelPlanExecuteRecord) {
        this.waitCancelPlanExecuteRecord = waitCancelPlanExecuteRecord;
    }

    @Override
    public String toString() {
        // Reads releaseParam directly rather than through its getter, so an unset list prints as
        // null, and each nested entry adds its own full toString output.
        return "CancelPreOccAmountParamDTO{" +
                "releaseParam=" + releaseParam +
                ", reportData=" + reportData +
                ", billBizInfo=" + billBizInfo +
                ", preOccupyAmount=" + preOccupyAmount +
                ", reportDataList=" + reportDataList +
                ", rateInfo=" + rateInfo +
                ", planExecuteRecord=" + planExecuteRecord +
                ", waitCancelPlanExecuteRecord=" + waitCancelPlanExecuteRecord +
                '}';
    }
}
