/*
 * Holds the inputs and the match outcome for writing an actual-occupation amount. These are the
 * amount in report units, the matched data rows, the execution record, a success flag with an
 * error message, and a report-id-to-rate map. The success flag starts false, so a fresh instance
 * reads as unmatched until setMatchSuccess(true) is called.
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
 * 执行数（实占）写入参数
 */
public class WriteRealAmountParamDTO implements Serializable {

    /**
     * 实占金额（已转为报表金额单位）
     */
    private BigDecimal realAmount;

    /**
     * 匹配到的编制数据列表
     */
    private List<ReportData> reportDataList;

    /**
     * 执行记录
     */
    private PlanExecuteRecord executeRecord;

    /**
     * 是否匹配成功
     */
    private boolean matchSuccess;

    /**
     * 匹配失败原因
     */
    private String errMsg;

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

    public boolean isMatchSuccess() {
        return matchSuccess;
    }

    public void setMatchSuccess(boolean matchSuccess) {
        this.matchSuccess = matchSuccess;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        // errMsg is independent of matchSuccess: setting one does not change the other, so the
        // caller must keep them consistent.
        this.errMsg = errMsg;
    }

    public Map<Long, BigDecimal> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        // The given map is stored as is; null here makes getRateInfo return null.
        this.rateInfo = rateInfo;
    }
}
