/*
 * Connects a template-editing view to a template service and to spreadsheet generation. Each
 * public method builds an anonymous AbstractFpmFormOperate and passes it to doFormOperate. The
 * operation's doOperate produces a result, either from the service or from a local step. On
 * success, its onOperateSuccess hook pushes the returned template or report into the view.
 * Loading, copying and saving end by calling refreshReport, which runs a second operation of its
 * own. The only state shared across calls is the view and service pair fixed in the constructor.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.impl.TemplateManageService;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;

public class TemplateManageController implements ITemplateManageController {
    private ITemplateManageView view;
    private ITemplateManageService service;

    private static final String KEY_CACHE_REPORTMANAGER = "KEY_CACHE_REPORTMANAGER";

    /**
     * The service is constructed here rather than injected, so every controller instance works
     * with its own TemplateManageService.
     */
    public TemplateManageController(ITemplateManageView view) {
        this.view = view;
        this.service = new TemplateManageService();
    }

    @Override
    public void newTemplate(TemplateBaseInfo baseInfo) {
        // No title string is given and the success message is suppressed. Creating a template
        // therefore only fills the page, column and row dimension areas, the layout panel and the
        // base info from the returned template.
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.createTemplate(baseInfo);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                ReportTemplate template = result.getData();
                view.updatePageDim(template.getDimLayout().getPageLayout(), template.getPageDimList());
                view.updateColDim(template.getDimLayout().getColLayout(), template.getColDimList());
                view.updateRowDim(template.getDimLayout().getRowLayout(), template.getRowDimList());
                view.updateDimLayout(template.getDimLayout().getDimLayoutInfoList(), template);
                view.updateBaseInfo(template);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    @Override
    public void loadTemplate(long templateId) {
        // Opening a template refreshes every panel from the loaded data, including account
        // settings, which newTemplate does not touch.
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("打开模板", "TemplateManageController_0", "tmc-fpm-business"), Boolean.FALSE) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.loadTemplate(templateId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                ReportTemplate reportTemplate = result.getData();
                view.updateColDim(reportTemplate.getDimLayout().getColLayout(), reportTemplate.getColDimList());
                view.updatePageDim(reportTemplate.getDimLayout().getPageLayout(), reportTemplate.getPageDimList());
                view.updateDimLayout(reportTemplate.getDimLayout().getDimLayoutInfoList(), reportTemplate);
                view.updateRowDim(reportTemplate.getDimLayout().getRowLayout(), reportTemplate.getRowDimList());
                view.updateBaseInfo(reportTemplate);
                view.updateAccountSetting(reportTemplate);
                List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                // The report grid is rebuilt only when at least one report type exists. The first
                // entry's id is what gets passed. With a null or empty list, the grid keeps
                // whatever it showed before. The nested refreshReport reports its own failure
                // through its own operation, and that failure does not undo the panel updates
                // above.
                if (reportTypeList != null && reportTypeList.size() > 0) {
                    refreshReport(reportTemplate, reportTypeList.get(0).getReportTypeId());
                }
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    @Override
    public void copyTemplate(long templateId) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("复制模板", "TemplateManageController_6", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.loadTemplate(templateId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);

                ReportTemplate reportTemplate = result.getData();
                //id和编码都需要重新生成
                reportTemplate.setId(0L);
                // The copy starts out unreleased, whatever state the source template was in.
                reportTemplate.setRelease(false);
                // A fresh fpm_template object is created only to carry the copied template type
                // into the number generator. It is never stored back into the template.
                DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("fpm_template");
                // The template type's number is mapped through TemplateTypeEnum to the value
                // stored in the templatetype field.
                newObj.set("templatetype", TemplateTypeEnum.get(reportTemplate.getTemplateType().getNumber()).getValue());
                // The generated number replaces the source template's number. The copy, with id 0,
                // is only shown in the view here and is not persisted by this method.
                String number = CodeRuleHelper.generateNumber("fpm_template", newObj, null, null);
                reportTemplate.setNumber(number);
                //授权人员
                reportTemplate.setUserIdList(null);

                view.updateColDim(reportTemplate.getDimLayout().getColLayout(), reportTemplate.getColDimList());
                view.updatePageDim(reportTemplate.getDimLayout().getPageLayout(), reportTemplate.getPageDimList());
                view.updateRowDim(reportTemplate.getDimLayout().getRowLayout(), reportTemplate.getRowDimList());
                view.updateDimLayout(reportTemplate.getDimLayout().getDimLayoutInfoList(), reportTemplate);
                view.updateBaseInfo(reportTemplate);
                view.updateAccountSetting(reportTemplate);
                if (reportTemplate.getReportTypeList() != null && reportTemplate.getReportTypeList().size() > 0) {
                    refreshReport(reportTemplate, reportTemplate.getReportTypeList().get(0).getReportTypeId());
                }
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    @Override
    public void saveTemplate(ReportTemplate template) {
        // isShowSuccessMessage is not overridden here, so whether a message appears depends on the
        // base class default. Other operations in this class turn that message off explicitly.
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("保存模板", "TemplateManageController_1", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.saveTemplate(template);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                ReportTemplate reportTemplate = result.getData();
                // After saving, only the base info panel is refreshed from the returned template.
                // The dimension panels keep their current contents.
                view.updateBaseInfo(reportTemplate);
                if (reportTemplate.getReportTypeList() != null && reportTemplate.getReportTypeList().size() > 0) {
                    refreshReport(reportTemplate, reportTemplate.getReportTypeList().get(0).getReportTypeId());
                }
            }
        });
    }

    @Override
    public void refreshReport(ReportTemplate template, Long periodTypeId) {
        // Callers in this class pass the id of the template's first report type as periodTypeId.
        // The service builds a ReportModel from the template and that id.
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                return service.refreshReport(template, periodTypeId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel reportModel = result.getData();
                // Only the model's template part is rendered. A new generator comes from the
                // factory on every refresh and converts that calculation model into a Book, which
                // replaces the view's report.
                ReportCalcModel templateModel = reportModel.getTemplateModel();
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(templateModel);
                view.updateReport(book);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    @Override
    public void updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("维度布局设置", "TemplateManageController_2", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.updateDimLayout(template, layout);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                // The view is refreshed from the template and layout passed in, not from
                // result.getData(). The layout info list is read from the template's own dimension
                // layout. The page, column and row areas instead use the new layout argument
                // directly.
                view.updateDimLayout(template.getDimLayout().getDimLayoutInfoList(), template);
                view.updatePageDim(layout.getPageLayout(), template.getPageDimList());
                view.updateColDim(layout.getColLayout(), template.getColDimList());
                view.updateRowDim(layout.getRowLayout(), template.getRowDimList());
            }
        });
    }

    @Override
    public void updateAccountSetting(ReportTemplate template) {
        doFormOperate(new AbstractFpmFormOperate<Void>(view, ResManager.loadKDString("科目成员属性设置", "TemplateManageController_5", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                // No service call happens and the result is always success. The operation only
                // routes the view refresh through the same titled success path as the other
                // settings actions.
                return FpmOperateResult.success();
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {
                super.onOperateSuccess(result);
                // The template is shown as passed in. Any account changes must already be on the
                // object before this call.
                view.updateAccountSetting(template);
            }
        });
    }

    @Override
    public void updateBaseInfo(ReportTemplate template, TemplateBaseInfo templateBaseInfo) {
        doFormOperate(new AbstractFpmFormOperate<Void>(view, ResManager.loadKDString("基本信息设置", "TemplateManageController_3", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                // fillBaseInfo copies the entered values onto the in-memory template. Nothing is
                // saved until saveTemplate runs.
                template.fillBaseInfo(templateBaseInfo);
                return FpmOperateResult.success();
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {
                super.onOperateSuccess(result);
                // The view re-reads base info from the updated template, so it shows the merged
                // values rather than the raw form input.
                view.updateBaseInfo(template);
            }
        });
    }

    @Override
    public void releaseTemplate(ReportTemplate template) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("模板发布", "TemplateManageController_4", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.releaseTemplate(template);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                super.onOperateSuccess(result);
                // The base info panel is refreshed from the template argument, not from the
                // returned template. Any state the service sets on a different returned object
                // would not be shown.
                view.updateBaseInfo(template);
            }
        });
    }

    /**
     * Runs an operation synchronously, then sends its result to either the success hook or the
     * error hook. Exceptions are not caught here, so an exception thrown by doOperate or by either
     * hook propagates to the caller of the public method.
     */
    private <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        FpmOperateResult<T> result = formOperate.doOperate();
        if (result.isSuccess()) {
            formOperate.onOperateSuccess(result);
        } else {
            formOperate.onOperateError(result);
        }
    }


}
