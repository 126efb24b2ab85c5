package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * @Description 报表模板仓储
 */
public interface ITemplateRepository {
    /**
     * Returns report templates: loaded by id or id list, or by period type and period scheme ids,
     * backed up, or saved.
     */
    ReportTemplate loadTemplate(long templateId);

    /**
     * Takes a list of template ids and returns one list of templates.
     */
    List<ReportTemplate> backupTemplateList(List<Long> templateId);

    ReportTemplate saveTemplate(ReportTemplate reportTemplate);

    List<ReportTemplate> loadTemplateByPeriodType(long periodTypeId, long periodSchemeId);

    List<ReportTemplate> loadTemplate(List<Long> templateIds);
}
