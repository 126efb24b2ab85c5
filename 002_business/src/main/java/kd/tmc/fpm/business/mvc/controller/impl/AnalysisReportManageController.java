/*
 * Loads an analysis report through the service and renders it in the view. doFormOperate runs the
 * operation's doOperate, then calls onOperateSuccess or onOperateError, then afterDoThings. The
 * success hook turns the first calculation model of the returned ReportModel into a Book and
 * pushes it to the view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.AnalysisReportManagerService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.spread.widget.core.Book;

public class AnalysisReportManageController implements IAnalysisReportManageController {

    private IAnalysisReportManageView view;

    private IAnalysisReportManageService service;

    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
        this.service = new AnalysisReportManagerService();
    }

    @Override
    public void loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader headerinfo) {

        // False turns off the success toast, so a successful load only refreshes the grid.
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view, ResManager.loadKDString("加载报表", "ReportManageController_1", "tmc-fpm-business"), false) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                return service.loadAnalysisReport(reportType, headerinfo);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel data = result.getData();

                // 生成数据
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                // Only the first calculation model is rendered. An empty list makes get(0) throw
                // IndexOutOfBoundsException.
                Book book = spreadDataGenerator.generate(data.getReportCalcModelList().get(0));
                view.refreshBook(book);

            }
        });
    }


    /**
     * Only isSuccess is checked, so a warning result goes to onOperateError.
     */
    private <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        FpmOperateResult<T> result = formOperate.doOperate();
        if (result.isSuccess()) {
            formOperate.onOperateSuccess(result);
        } else {
            formOperate.onOperateError(result);
        }
        formOperate.afterDoThings(result);
    }
}
