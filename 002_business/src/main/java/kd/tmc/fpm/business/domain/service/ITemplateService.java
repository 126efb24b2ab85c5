/*
 * Contract for creating a report template within a fund plan system, checking it against other
 * templates and selected fields, and replacing its dimension layout. Each call reports its outcome
 * through FpmOperateResult.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

/**
 * checkTemplate returns a raw FpmOperateResult, so its payload type is left open.
 */
public interface ITemplateService {

    /**
     * 创建模版
     * @return
     */
    FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem fps, TemplateBaseInfo baseInfo);

    /**
     * 校验模版
     * @param template
     * @param selectFields
     * @return
     */
    FpmOperateResult checkTemplate(FundPlanSystem fps, ReportTemplate template, List<ReportTemplate> templateList, String selectFields);

    /** 更新维度布局
     * @param template
     * @param layout
     * @return
     */
    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout);
}
