package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

/**
 * description: 模板管理控制器接口定义
 */
public interface ITemplateManageController {

    /**
     * 新建模板
     * @param baseInfo
     * @return void
     */
    void newTemplate(TemplateBaseInfo baseInfo);

    /**
     * 加载模板
     * @param modelId
     * @return void
     */
    void loadTemplate(long modelId);

    /**
     * 复制模板
     * @param templateId
     * @return void
     */
    void copyTemplate(long templateId);

    /**
     * 保存模板
     * @param reportTemplate
     * @return void
     */
    void saveTemplate(ReportTemplate reportTemplate);

    /**
     * 刷新页面即刷新报表
     * @param reportTemplate
     * @param pageDimId
     * @return void
     */
    void refreshReport(ReportTemplate reportTemplate, Long pageDimId);

    /**
     * 更新行列布局
     * @param reportTemplate
     * @param templateLayout
     * @return void
     */
    void updateDimLayout(ReportTemplate reportTemplate, TemplateLayout templateLayout);

    /**
     * 更新科目设置的数据
     * @param reportTemplate
     * @return void
     */
    void updateAccountSetting(ReportTemplate reportTemplate);

    /**
     * 更新多维度报表基本信息
     * @param reportTemplate
     * @param templateBaseInfo
     * @return void
     */
    void updateBaseInfo(ReportTemplate reportTemplate, TemplateBaseInfo templateBaseInfo);

    /**
     * 释放模板
     * @param reportTemplate
     * @return void
     */
    void releaseTemplate(ReportTemplate reportTemplate);

}
