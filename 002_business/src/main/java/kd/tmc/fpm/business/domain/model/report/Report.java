/*
 * Holds one report of a scheme: its identity and name, open and close dates, exchange-rate
 * settings, status values, attachment, company and period members, data rows, template and period
 * types, a reference period, and the auditErId, informantErId and informanStr values. It
 * implements ReportDataSource through getTemplate, getReportDataList, getReportPeriodType and
 * getPeriodMemberList, so other code can read a Report and a PlanChangeReport alike. Apart from
 * copySimpleReport every method is a plain accessor, and no method checks or derives values.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表模型
 *
 */
public class Report implements ReportDataSource {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 所属方案
     */
    private Long systemId;

    private String name;

    /**
     * 开启日期
     */
    private Date startDate;

    /**
     * 关闭日期
     */
    private Date closeDate;
    /**
     * 汇率表
     */
    private Long exchangeRateTableId;

    /**
     * 汇率表日期
     */
    private Date exchangeRateDate;

    /**
     * Exchange rates keyed by Object, so lookups must use the same key type that was stored; the
     * map is set as a whole and may be null.
     */
    private Map<Object, BigDecimal> exchangeRateMap;

    /**
     * 是否初始化报表
     */
    private Boolean initFlag;

    /**
     * 报表数据处理状态
     */
    private ReportProcessStatus processStatus;

    /**
     * 报表状态
     */
    private ReportStatus reportStatus;

    /**
     * 调整状态
     */
    private ReportPlanChangeStatus changeStatus;

    /**
     * 附件id
     */
    private Long attachId;

    /**
     * Template id kept apart from template; nothing here checks that the two agree.
     */
    private Long parentTemplateId;
    /**
     * 公司成员列表
     */
    private List<OrgMember> companyMemberList;

    /**
     * 期间成员列表
     */
    private List<PeriodMember> periodMemberList;

    /**
     * 报表数据
     */
    protected List<ReportData> reportDataList;

    /**
     * 报表模板
     */
    protected ReportTemplate template;

    /**
     * Protected, like reportDataList and template, so subclasses can read and replace it directly
     * without the setters.
     */
    protected ReportPeriodType reportPeriodType;

    /**
     * Period type of the reference period, set independently of referencePeriodMember.
     */
    protected ReportPeriodType referencePeriodType;

    /**
     * 参考期间
     */
    private PeriodMember referencePeriodMember;

    private Long auditErId;

    /**
     * 延迟关闭记录用户--拟定人清单
     */
    private String informanStr;
    /**
     * 延迟关闭记录用户--通知人
     */
    private Long informantErId;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Returns the held map directly, so callers that add rates change this report's map.
     */
    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    @Override
    public List<ReportData> getReportDataList() {
        // Returns the held list itself, possibly null; PlanChangeReport's Report constructor
        // shares this same list.
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public List<OrgMember> getCompanyMemberList() {
        return companyMemberList;
    }

    public void setCompanyMemberList(List<OrgMember> companyMemberList) {
        this.companyMemberList = companyMemberList;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        // May be null or empty, but PlanChangeReport's constructor reads element 0 of this list
        // and so needs it non-empty.
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    /**
     * Boxed Boolean, so it can be null when unset; unboxing it in a condition without a null check
     * throws.
     */
    public Boolean getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public Long getAuditErId() {
        return auditErId;
    }

    public void setAuditErId(Long auditErId) {
        this.auditErId = auditErId;
    }

    public Long getInformantErId() {
        return informantErId;
    }

    public void setInformantErId(Long informantErId) {
        this.informantErId = informantErId;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }

    public String getInformanStr() {
        return informanStr;
    }

    public void setInformanStr(String informanStr) {
        this.informanStr = informanStr;
    }

    public ReportPeriodType getReferencePeriodType() {
        return referencePeriodType;
    }

    public void setReferencePeriodType(ReportPeriodType referencePeriodType) {
        this.referencePeriodType = referencePeriodType;
    }

    public PeriodMember getReferencePeriodMember() {
        return referencePeriodMember;
    }

    public void setReferencePeriodMember(PeriodMember referencePeriodMember) {
        this.referencePeriodMember = referencePeriodMember;
    }

    /**
     * Makes a light copy holding only id, name, initFlag, processStatus, reportStatus and
     * attachId. Dates, exchange-rate data, members, data rows, template and every other field are
     * left null in the copy. The copied values are the same references as in this report, not
     * duplicates.
     */
    public Report copySimpleReport(){
        Report report = new Report();
        report.setId(this.id);
        report.setName(this.name);
        report.setInitFlag(this.initFlag);
        report.setProcessStatus(this.processStatus);
        report.setReportStatus(this.reportStatus);
        report.setAttachId(this.attachId);
        return report;
    }
}
