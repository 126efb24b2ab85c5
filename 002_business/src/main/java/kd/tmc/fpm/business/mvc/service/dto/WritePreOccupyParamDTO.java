/*
 * Carries the inputs for writing a pre-occupation. These are the amount already in report units,
 * the matched data rows, the fund plan system id, the bill version, bill rule info, the plan's
 * report data, the pre-occupation execution record and a report-id-to-org-rate map. Only rateInfo
 * has a default, an empty HashMap. Every other field stays null until its setter runs, so a reader
 * must not assume any of them is present.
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
 * 预占数写入参数
 */
public class WritePreOccupyParamDTO implements Serializable {

    /**
     * 预占金额（已转为报表金额单位）
     */
    private BigDecimal preOccupyAmount;

    /**
     * 匹配到的编制数据列表
     */
    private List<ReportData> reportDataList;

    /**
     * 资金计划体系id
     */
    private Long systemId;

    /**
     * 单据版本
     */
    private String version;

    /**
     * 单据规则相关信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 方案数据的预算表
     */
    private ReportData reportData;

    /**
     * 预占执行记录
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

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        // systemId is a boxed Long, so an unset id reads as null and unboxing it throws
        // NullPointerException.
        this.systemId = systemId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // The version is kept as a plain string, with no parsing or check.
        this.version = version;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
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

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        // Replacing the map discards rates already put into the default one; passing null makes
        // getRateInfo return null.
        this.rateInfo = rateInfo;
    }
}
