/*
 * Identifies one report by reporting org, period member, template and main template, and compares
 * by those four values so it can serve as a map or set key. The fields stay mutable, so changing
 * one after the object is stored in a hash-based collection leaves it under its old hash and
 * lookups miss it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Objects;

/**
 * 报表唯一条件：编报主体+期间+模板（子表模板时再加主表模板）确定一张报表，按四者判断相等
 */
public class ReportUniqueCondition implements Serializable {

    /**
     * 编报主体id
     */
    private Long reportOrgId;
    /**
     * 期间成员id
     */
    private Long reportPeriodId;
    /**
     * 模板id
     */
    private Long templateId;
    /**
     * 主表模板id，为空表示非子表模板
     */
    private Long parentTemplateId;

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

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportUniqueCondition that = (ReportUniqueCondition) o;
        return Objects.equals(reportOrgId, that.reportOrgId)
                && Objects.equals(reportPeriodId, that.reportPeriodId)
                && Objects.equals(templateId, that.templateId)
                && Objects.equals(parentTemplateId, that.parentTemplateId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reportOrgId, reportPeriodId, templateId, parentTemplateId);
    }
}
