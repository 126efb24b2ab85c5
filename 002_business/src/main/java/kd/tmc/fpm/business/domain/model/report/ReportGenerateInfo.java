/*
 * Carries the inputs for generating one group of reports for a reporting org, period member and
 * main template: the system and reporting-type ids, the fill start and close dates, the
 * exchange-rate date and table id, and the templates to generate. It is a serializable data holder
 * with no logic or checks. Every field is an object type that starts null, so a caller must set
 * what the generator reads before handing the object on.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表生成信息：按 编报主体+期间成员+主表模板 生成一组报表（主表及其子表）所需的信息
 */
public class ReportGenerateInfo implements Serializable {

    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 编报主体id
     */
    private Long reportOrgId;
    /**
     * 编报类型id
     */
    private Long reportPeriodId;
    /**
     * 期间成员id
     */
    private Long periodMemberId;
    /**
     * 主表模板id
     */
    private Long parentTemplateId;
    /**
     * 填报开始日期
     */
    private Date startDate;
    /**
     * 填报截止日期
     */
    private Date closeDate;
    /**
     * 汇率日期
     */
    private Date exchangeRateDate;
    /**
     * 汇率表id
     */
    private Long exchangeRateTableId;
    /**
     * 需生成报表的模板（主表模板及其子表模板），未添加模板前为空
     */
    private List<ReportTemplate> templateList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(Long periodMemberId) {
        this.periodMemberId = periodMemberId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Null when no rate table has been set; nothing here falls back to a default table.
     */
    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    /**
     * Returns the held list itself rather than a copy, so edits made through it change this
     * object; it is null until setTemplateList is called.
     */
    public List<ReportTemplate> getTemplateList() {
        return templateList;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list are seen here, and
     * null is accepted.
     */
    public void setTemplateList(List<ReportTemplate> templateList) {
        this.templateList = templateList;
    }
}
