/*
 * Serves report template management. Each operation loads the fund plan system by the template's
 * system id, delegates creation, checking, preview generation and layout updates to the template
 * and report services, and persists through the template repository. Save and release share a
 * step: for a main template, non-null, non-zero child template ids from the account settings are
 * loaded as sub-templates so the check can include them. Save checks with "saveandview"; release
 * checks with "releaseop" and sets the release flag before saving. The repositories and services
 * come from `FpmServiceFactory` when an instance is created.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;

public class TemplateManageService implements ITemplateManageService {
    private static Log logger=LogFactory.getLog(TemplateManageService.class);

    private ITemplateRepository tempRepo=FpmServiceFactory.getBizService(ITemplateRepository.class);
    private IDimensionRepository dimRepo=FpmServiceFactory.getBizService(IDimensionRepository.class);
    private ITemplateService templateService=FpmServiceFactory.getBizService(ITemplateService.class);
    private IReportService reportService= FpmServiceFactory.getBizService(IReportService.class);

    /**
     * 创建模板
     * @param baseInfo
     * @return
     */
    @Override
    public FpmOperateResult<ReportTemplate> createTemplate(TemplateBaseInfo baseInfo) {
        FundPlanSystem system=dimRepo.loadSystem(baseInfo.getSystemId());
        // A failed result from the template service is returned unchanged; a success is rewrapped
        // around the same template.
        FpmOperateResult<ReportTemplate> reportTemplateOperateResult = templateService.newTemplate(system, baseInfo);
        if(!reportTemplateOperateResult.isSuccess()){
            return reportTemplateOperateResult;
        }
        ReportTemplate data = reportTemplateOperateResult.getData();
        return  FpmOperateResult.success(data);
    }

    /**
     * 加载模板
     * @param templateId
     * @return
     */
    @Override
    public FpmOperateResult<ReportTemplate> loadTemplate(long templateId) {
        // The repository result is always wrapped as success.
        ReportTemplate template = tempRepo.loadTemplate(templateId);
        return FpmOperateResult.success(template);
    }

    /**
     * 保存模板
     * @param template
     * @return
     */
    @Override
    public FpmOperateResult<ReportTemplate> saveTemplate(ReportTemplate template) {
        FundPlanSystem system=dimRepo.loadSystem(template.getSystemId());
        List<ReportTemplate> subTemplateList=new ArrayList<>(16);
        //如果当前保存的是主模板
        if(template.isMainTable()){
            //获取子模板id列表
            List<Long> childTPLIdList = template.getAccountSettings().stream()
                    .filter(item -> item.getChildTemplateId()!=null && item.getChildTemplateId()!=0 )
                    .map(TemplateAccountSetting::getChildTemplateId)
                    .collect(Collectors.toList());
            //查询子模板列表
            subTemplateList= tempRepo.loadTemplate(childTPLIdList);
        }
        // A failed check is returned as is and nothing is saved. On success, the template returned
        // by the repository is the result.
        FpmOperateResult checkResult=templateService.checkTemplate(system, template, subTemplateList, "saveandview");
        if(checkResult.isSuccess()){
            ReportTemplate result = tempRepo.saveTemplate(template);
            return  FpmOperateResult.success(result);
        }
        return checkResult;
    }

    /**
     * 重新生成模板预览
     * @param template 模板
     * @param periodTypeId 编报类型
     * @return
     */
    @Override
    public FpmOperateResult<ReportModel>  refreshReport(ReportTemplate template, Long periodTypeId) {
        // A missing period type is rejected before the system is loaded.
        if(periodTypeId==null){
            return FpmOperateResult.error(ResManager.loadKDString("编报类型不能为空","TemplateManageService_1","tmc-fpm-business",new Object[0]));
        }
        Long systemId = template.getSystemId();
        FundPlanSystem system = dimRepo.loadSystem(systemId);
        FpmOperateResult<Report> reportGenResult = reportService.generateTemplatePreviewReport(system, template, periodTypeId);
        if(!reportGenResult.isSuccess()){
            // Only the message list of a failed generation is carried into the new error result.
            return FpmOperateResult.error(reportGenResult.getMessageList());
        }
        Report data = reportGenResult.getData();
        //为预览构建模型
        ReportModel reportModel = ReportDataManagerFactory.createReportModelForTemplatePreview(system, data);
        return  FpmOperateResult.success(reportModel);
    }


    @Override
    public FpmOperateResult<ReportTemplate> releaseTemplate(ReportTemplate reportTemplate) {
        // This result carries no error unless one is added, and it receives the saved template as
        // data after a successful release.
        FpmOperateResult<ReportTemplate> result=new FpmOperateResult<>();
        FundPlanSystem system=dimRepo.loadSystem(reportTemplate.getSystemId());
        List<ReportTemplate> subTemplateList=new ArrayList<>(16);
        //如果当前保存的是主模板
        if(reportTemplate.isMainTable()){
            //获取子模板id列表
            List<Long> childTPLIdList = reportTemplate.getAccountSettings().stream()
                    .filter(item -> item.getChildTemplateId()!=null && item.getChildTemplateId()!=0 )
                    .map(TemplateAccountSetting::getChildTemplateId)
                    .collect(Collectors.toList());
            //查询子模板列表
            subTemplateList= tempRepo.loadTemplate(childTPLIdList);
        }
        FpmOperateResult fpmOperateResult = templateService.checkTemplate(system, reportTemplate, subTemplateList, "releaseop");
        if(!fpmOperateResult.isSuccess()){
            return fpmOperateResult;
        }
        if(reportTemplate==null){
            result.addErrMessage(ResManager.loadKDString("模板信息不能为空","TemplateManageService_0","tmc-fpm-business",new Object[0]));
            return result;
        }
        logger.info(String.format("模板发布：%s",reportTemplate.getId()));
        // The release flag is set on the passed template itself before it is saved.
        reportTemplate.setRelease(true);
        ReportTemplate resultData=tempRepo.saveTemplate(reportTemplate);
        result.setData(resultData);
        return result;
    }

    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout) {
       return templateService.updateDimLayout(template,layout);
    }
}
