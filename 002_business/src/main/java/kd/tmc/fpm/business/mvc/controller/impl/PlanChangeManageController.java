/*
 * Controls editing of an adjustment bill whose ReportDataManager lives between requests as JSON in
 * the view's page cache under one fixed key. Each operation deserializes the manager, hands it to
 * the service, and serializes it back when the service reports success; deleteRows also writes it
 * back on a warning. load must run first, because update, copy, deleteRows, save and getF7Filter
 * all read that cache entry. release destroys the manager and removes the entry. doFormOperate
 * routes each result to the success, warning or error hook, then afterDoThings, and logs start,
 * failure and end.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.FormOperateHelper;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

public class PlanChangeManageController implements IPlanChangeManageController {

    private IPlanChangeManageView view;
    private IPlanChangeManageService service;
    private static final Log logger = LogFactory.getLog(ReportManageController.class);

    public PlanChangeManageController(IPlanChangeManageView view) {
        this.view = view;
        this.service = new PlanChangeManageServiceImpl();
    }

    /**
     * 加载调整单
     *
     * @param id
     * @param reportId
     * @param pageId
     */
    @Override
    public void load(Long id, Long reportId, String pageId) {

        // The same localized text serves as the operation name in the logs and as the label in the
        // cache log line.
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_1", "tmc-fpm-business");
        // False suppresses the success toast; the refreshed grid is the feedback.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option, false) {
            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                // 加载前先释放缓存中已有的数据管理器，然后再重新加载
                IReportDataManager managerFromCache = getManagerFromCache();
                if (EmptyUtil.isNoEmpty(managerFromCache)) {
                    managerFromCache.destroy();
                }
                // The service builds a fresh manager for the bill, report and page; the old one
                // was destroyed just above.
                return service.load(id, reportId, pageId, view.getReferIndex());
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager data = result.getData();

                // 刷新页面维度
                ReportDataManager manager = (ReportDataManager) data;
                // The cast is needed because getCurrCalcModel and getReportTemplate are called on
                // the implementation class. Any other IReportDataManager would throw
                // ClassCastException.
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();
                view.refreshPageDim(currCalcModel.getPageDimValList(),true, reportTemplate);

                // 生成数据
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                view.refreshBook(book);

                // The cache is written only after the page dimensions and the grid have been
                // refreshed. If rendering throws, the new manager is not stored.
                clearManagerCache();
                setManagerIntoCache(manager,option);

            }
        });
    }


    /**
     * 加载调整单
     *
     * @param id
     * @param reportId
     * @param pageDimS
     * @param pageId
     */
    @Override
    public void load(Long id, Long reportId, List<Long> pageDimS, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_1", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option, false) {
            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                // 加载前先释放缓存中已有的数据管理器，然后再重新加载
                IReportDataManager managerFromCache = getManagerFromCache();
                if (EmptyUtil.isNoEmpty(managerFromCache)) {
                    managerFromCache.destroy();
                }
                // Same as the other overload, except that the page dimension values are passed
                // explicitly instead of being chosen by the service.
                return service.load(id, reportId, pageDimS, pageId, view.getReferIndex());
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager data = result.getData();

                // 刷新页面维度
                ReportDataManager manager = (ReportDataManager) data;
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();
                view.refreshPageDim(currCalcModel.getPageDimValList(),true, reportTemplate);

                // 生成数据
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                view.refreshBook(book);

                clearManagerCache();
                setManagerIntoCache(manager,option);

            }
        });
    }

    @Override
    public void save(PlanChangeRecord planChangeRecord) {
        String option = ResManager.loadKDString("保存报表", "PlanChangeManageController_2", "tmc-fpm-business");
        // This constructor leaves the success toast on, so a save reports "保存报表成功" unless the
        // result carries its own message.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                // Reads the same cache key as getManagerFromCache, through the helper. The manager
                // is not written back after saving.
                ReportDataManager managerImpl = FormOperateHelper.getObjectByCache(view, ReportDataManager.class, "adjustbill_reportdata_manager_cache", () -> option);
                return service.save(managerImpl,planChangeRecord);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
            }
        });
    }


    @Override
    public void update(List<Cell> cells) {
        String option = ResManager.loadKDString("更新单元格", "PlanChangeManageController_3", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<ReportCalcVal>>(view, option) {

            // Null cells are dropped. Each remaining cell becomes a row, column and new-value
            // update for the service.
            @Override
            public FpmOperateResult<List<ReportCalcVal>> doOperate() {
                //需要刷新的单元格的格式化
                List<CellDataUpdateInfo> updateCells = cells.stream().filter(Objects::nonNull)
                        .map(cell -> new CellDataUpdateInfo(cell.getRow(), cell.getCol(), cell.getNewValue()))
                        .collect(Collectors.toList());
                // The manager is re-cached only on success, as in copy.
                IReportDataManager manager = getManagerFromCache();
                FpmOperateResult<List<ReportCalcVal>> updateResult = service.update(manager, updateCells);
                if (updateResult.isSuccess()) {
                    clearManagerCache();
                    setManagerIntoCache(manager, option);
                }
                return updateResult;
            }

            // This does not call super, so no success toast appears even though display is on. The
            // only feedback is the changed cells.
            @Override
            public void onOperateSuccess(FpmOperateResult<List<ReportCalcVal>> result) {
                // 生成数据
                IReportSpreadDataGenerator generator = new ReportSpreadDataGenerator();
                // The generator turns the recalculated values returned by the service into grid
                // cells.
                List<Cell> cells = generator.generate(result.getData());

                // 更新单元格
                if (EmptyUtil.isNoEmpty(cells)) {
                    view.updateCell(cells);
                }
            }
        });
    }

    @Override
    public void release() {
        // Destroying the manager before removing the entry releases whatever it holds, not just
        // the cached JSON.
        IReportDataManager manager = getManagerFromCache();
        if (manager != null) {
            manager.destroy();
        }
        clearManagerCache();
    }

    @Override
    public void copy(List<Cell> cells) {
        String option = ResManager.loadKDString("单元格复制", "PlanChangeManageController_4", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<ReportCalcVal>>(view, option) {

            @Override
            public FpmOperateResult<List<ReportCalcVal>> doOperate() {
                //需要复制的单元格的格式化
                List<CopyDataInfo> copyDatas = cells.stream().filter(Objects::nonNull).map(cell -> new CopyDataInfo(cell.getRow(), cell.getCol(), cell.getDisplayValue())).collect(Collectors.toList());
                IReportDataManager manager = getManagerFromCache();
                FpmOperateResult<List<ReportCalcVal>> copyResult = service.copy(manager, copyDatas);
                if (copyResult.isSuccess()) {
                    clearManagerCache();
                    setManagerIntoCache(manager, option);
                }
                return copyResult;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<ReportCalcVal>> result) {
                // 生成数据
                IReportSpreadDataGenerator generator = new ReportSpreadDataGenerator();
                List<Cell> cells = generator.generate(result.getData());

                // 更新单元格
                if (EmptyUtil.isNoEmpty(cells)) {
                    view.updateCell(cells);
                }
            }
        });
    }

    @Override
    public void deleteRows(List<Integer> rows) {
        String option = ResManager.loadKDString("删除行", "PlanChangeManageController_5", "tmc-fpm-business");
        // No operation name is given, so the log lines print "null" for it. An error without
        // messages shows nothing.
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                IReportDataManager manager = getManagerFromCache();
                FpmOperateResult<List<Cell>> delRowResult = service.deleteRows(manager, rows);
                // The manager is stored again on a warning as well, so rows deleted under a
                // warning stay deleted in the cached state.
                if (delRowResult.isSuccess() || delRowResult.isWarning()) {
                    clearManagerCache();
                    setManagerIntoCache(manager, option);
                }
                return delRowResult;
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                List<Cell> cells = result.getData();
                if (EmptyUtil.isNoEmpty(cells)) {
                    view.updateCell(cells);
                }
            }
        });
    }


    /**
     * Bypasses doFormOperate, so a failed result is neither logged nor shown. The caller just
     * receives whatever data the result holds.
     */
    public List<QFilter> getF7Filter(int row, int col, String name) {
        IReportDataManager manager = getManagerFromCache();
        FpmOperateResult<List<QFilter>> qfilters = this.service.getF7Filter(manager, row, col, name);
        return qfilters.getData();
    }


    /**
     * Success, then warning, then error is the priority. afterDoThings and the end log run in
     * every branch.
     */
    private <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        FpmOperateResult<T> result = formOperate.doOperate();
        if (result.isSuccess()) {
            logger.info(String.format("【%s】操作执行成功。", formOperate.getOperateName()));
            formOperate.onOperateSuccess(result);
        } else if (result.isWarning()) {
            formOperate.onOperateWarn(result);
        } else {
            logger.info(String.format("【%s】操作执行失败。错误信息为：\n %s", formOperate.getOperateName(), LoggerPrintHelper.printCollectionLogger(result.getMessageList())));
            formOperate.onOperateError(result);
        }
        formOperate.afterDoThings(result);
        logger.info(String.format("【%s】操作执行结束。", formOperate.getOperateName()));
    }

    private IReportDataManager getManagerFromCache() {
        // Every read rebuilds a new manager object from JSON. Changes to it last only once
        // setManagerIntoCache writes it back.
        String managerJson = view.getCache().get("adjustbill_reportdata_manager_cache");
        return FpmSerializeUtil.deserialize(managerJson, ReportDataManager.class);
    }

    private void setManagerIntoCache(IReportDataManager manager, String option) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("adjustbill_reportdata_manager_cache", managerJson);
        logger.info(String.format("【%s】业务操作结束: manager => {%s}", option, managerJson));
    }

    /**
     * Callers clear the entry before putting, so the cache never holds a stale manager alongside
     * the new one.
     */
    private void clearManagerCache() {
        view.getCache().remove("adjustbill_reportdata_manager_cache");
    }
}
