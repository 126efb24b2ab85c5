package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * @description 报表模板管理接口
 */
public interface ITemplateManageService {

    /**
     * 创建报表模板
     */
    FpmOperateResult<ReportTemplate> createTemplate(TemplateBaseInfo baseInfo);

    /**
     * 加载报表模板
     * 加载到最小粒度，在获取单个报表模板的情况下，加载报表模板维度顶层对象，其余按需加载
     *
     * @param templateId 报表id
     * @return 报表模板
     */
    FpmOperateResult<ReportTemplate> loadTemplate(long templateId);
    /**
     * 保存报表模板
     *
     * @param template 模板对象
     * @return 保存结果
     */
    FpmOperateResult<ReportTemplate> saveTemplate(ReportTemplate template);
    /**
     * 按照模板参数刷新报表
     * 需要参数校验，数据校正逻辑等等
     *
     * @param template 报表模板
     * @param reportId 报表对象
     */
    FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long reportId);

    /**
     * 刷新报表行列维度布局
     * UnionMemberList:UnionMember:Name可能是背景，成员，左树节点，父特征等多种维度名称，维度布局需要支持报表内的布局，做前端展示使用和指标父特征布局
     */
    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout templateLayout);
    /**
     * 发布报表
     *
     * @param reportTemplate 报表模板
     */
    FpmOperateResult<ReportTemplate> releaseTemplate(ReportTemplate reportTemplate);

}
