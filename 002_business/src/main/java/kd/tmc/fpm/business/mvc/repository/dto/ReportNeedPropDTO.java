/*
 * Holds independent boolean switches that say which optional parts a simplified report load should
 * assemble. The parts include the template, period and org members, approver and filler ids, rate
 * data and status. Java initialises each field to false, so a new instance requests nothing until
 * setters turn flags on.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

/**
 * 加载简化报表时需要组装的属性标识，默认都不组装
 */
public class ReportNeedPropDTO implements Serializable {

    /**
     * 是否需要报表模板
     */
    private boolean needTemplate;
    /**
     * 是否需要编报类型
     */
    private boolean needReportPeriodType;
    /**
     * 是否需要期间成员
     */
    private boolean needPeriodMember;
    /**
     * 是否需要编报主体成员
     */
    private boolean needCompanyMember;
    /**
     * 是否需要体系id
     */
    private boolean needSystemId;
    /**
     * 是否需要审批人id
     */
    private boolean needAuditErId;
    /**
     * 是否需要填报人id
     */
    private boolean needInformantErId;
    /**
     * 是否需要汇率日期
     */
    private boolean needRateDate;
    /**
     * 是否需要汇率表id
     */
    private boolean needRateTableId;
    /**
     * 是否需要报表状态
     */
    private boolean needReportStatus;

    /**
     * Each setter changes only its own flag. Turning on one property, such as the template, does
     * not turn on any other, so callers must set every flag they need.
     */
    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public void setNeedReportPeriodType(boolean needReportPeriodType) {
        this.needReportPeriodType = needReportPeriodType;
    }

    public boolean isNeedPeriodMember() {
        return needPeriodMember;
    }

    /**
     * The period-member flag and the reporting-period-type flag are separate switches, so asking
     * for one leaves the other false.
     */
    public void setNeedPeriodMember(boolean needPeriodMember) {
        this.needPeriodMember = needPeriodMember;
    }

    public boolean isNeedCompanyMember() {
        return needCompanyMember;
    }

    public void setNeedCompanyMember(boolean needCompanyMember) {
        this.needCompanyMember = needCompanyMember;
    }

    public void setNeedSystemId(boolean needSystemId) {
        this.needSystemId = needSystemId;
    }

    public boolean isNeedAuditErId() {
        return needAuditErId;
    }

    public void setNeedAuditErId(boolean needAuditErId) {
        this.needAuditErId = needAuditErId;
    }

    public boolean isNeedInformantErId() {
        return needInformantErId;
    }

    public void setNeedInformantErId(boolean needInformantErId) {
        this.needInformantErId = needInformantErId;
    }

    /**
     * The rate date and the rate table id are likewise separate flags; set both when both are
     * needed.
     */
    public void setNeedRateDate(boolean needRateDate) {
        this.needRateDate = needRateDate;
    }

    public void setNeedRateTableId(boolean needRateTableId) {
        this.needRateTableId = needRateTableId;
    }

    public void setNeedReportStatus(boolean needReportStatus) {
        this.needReportStatus = needReportStatus;
    }
}
