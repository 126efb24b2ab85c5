/*
 * Holds one plan change record as a plain serializable bean with no checks. It covers bill
 * identity and status; the system, org, type and period of the adjusted report; the adjusted
 * original report ids and main report id; the adjust type, reason, date and amount unit; the
 * dimension types of up to two page dimensions; and the change reports and adjustment infos. The
 * two content lists start empty and their getters return them live, while originalReportIdList
 * starts null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;

/**
 * 计划调整单
 */
public class PlanChangeRecord implements Serializable {

    /**
     * 调整单id
     */
    private Long id;
    /**
     * 调整单编号
     */
    private String number;
    /**
     * 创建人id
     */
    private String creatorId;
    /**
     * 单据状态
     */
    private BillStatus status;
    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 编报主体id
     */
    private Long reportOrg;
    /**
     * 编报类型id
     */
    private Long reportType;
    /**
     * 编报期间id
     */
    private Long reportPeriod;
    /**
     * 调整的原报表id
     */
    private List<Long> originalReportIdList;
    /**
     * 主表报表id
     */
    private Long mainReportId;
    /**
     * 调整类型
     */
    private AdjustType adjustType;
    /**
     * 申请日期
     */
    private Date applyDate;
    /**
     * 调整原因
     */
    private String adjustReason;
    /**
     * 金额单位
     */
    private AmountUnit amountUnit;
    /**
     * 第一个页面维度的维度类型
     */
    private String pageDimensionType1;
    /**
     * 第二个页面维度的维度类型
     */
    private String pageDimensionType2;
    /**
     * 调整报表
     */
    private List<PlanChangeReport> changeReportList = new ArrayList<>();
    /**
     * 额度调整信息
     */
    private List<AdjustAmtInfo> adjustAmtInfoList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * creatorId is a String, unlike the other ids here, which are Long.
     */
    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    /**
     * Null until it is set, because unlike the other lists it has no initial value.
     */
    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    /**
     * Stored apart from originalReportIdList, and nothing here checks that the two agree.
     */
    public Long getMainReportId() {
        return mainReportId;
    }

    public void setMainReportId(Long mainReportId) {
        this.mainReportId = mainReportId;
    }

    public AdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustType adjustType) {
        this.adjustType = adjustType;
    }

    /**
     * Returns the stored Date, not a copy.
     */
    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    /**
     * Each AdjustAmtInfo carries its own unit, which this field does not keep in step.
     */
    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    /**
     * A plain string with no enum check, null until set.
     */
    public String getPageDimensionType1() {
        return pageDimensionType1;
    }

    public void setPageDimensionType1(String pageDimensionType1) {
        this.pageDimensionType1 = pageDimensionType1;
    }

    /**
     * May stay null when only one page dimension is used.
     */
    public String getPageDimensionType2() {
        return pageDimensionType2;
    }

    public void setPageDimensionType2(String pageDimensionType2) {
        this.pageDimensionType2 = pageDimensionType2;
    }

    /**
     * Returns the live list, which starts empty.
     */
    public List<PlanChangeReport> getChangeReportList() {
        return changeReportList;
    }

    /**
     * Replaces the reference, and null is allowed.
     */
    public void setChangeReportList(List<PlanChangeReport> changeReportList) {
        this.changeReportList = changeReportList;
    }

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }
}
