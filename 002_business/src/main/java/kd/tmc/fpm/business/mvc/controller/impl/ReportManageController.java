/*
 * Drives the report-plan form. Each public action wraps a service call in an anonymous
 * AbstractFpmFormOperate and hands it to doFormOperate, which runs doOperate, then the success or
 * error callback, then afterDoThings. State between requests lives only in the view's page cache,
 * as a serialized ReportDataManager under one key. getManagerByCache rebuilds that manager and
 * setCache writes it back, usually as the last step of a success callback. loadReport builds a
 * manager without reading the cache, whereas the other actions deserialize it, so they depend on a
 * prior load having stored it. Success callbacks turn the resulting calc model or values into a
 * spreadsheet Book or Cell list and push it to the view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <h1>报表计划后台功能 Controller 实现
 */
public class ReportManageController implements IReportManageController {

    /**
     * Supplies both the rendering targets and the page cache that holds the serialized manager
     * between calls.
     */
    private IReportManageView view;
    /**
     * Created in the constructor as a ReportManageService; every data operation goes through it,
     * including recomputing a page's calc model after a state change.
     */
    private IReportManageService service;

    private static final Log logger = LogFactory.getLog(ReportManageController.class);

    public ReportManageController(IReportManageView view) {
        this.view = view;
        this.service = new ReportManageService();
    }

    /**
     * Loads the report through the service and renders its current page; on success the returned
     * manager becomes the cached one, replacing whatever was cached before.
     */
    @Override
    public void loadReport(long reportId, String pageId, boolean isSmartVersion) {

        String option = ResManager.loadKDString("加载报表", "ReportManageController_1", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("开始加载报表: reportId => %s", reportId));
                return service.loadReport(reportId, pageId, isSmartVersion);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager manager = result.getData();
                // The cast exposes getCurrCalcModel and getReportTemplate; if the service returned
                // another implementation, a ClassCastException would end the callback before the
                // cache is written.
                ReportDataManager managerImpl = (ReportDataManager) manager;
                ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);

                ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                // Refreshes the page-dimension selector from the members of the calc model being
                // rendered; false is passed here as in every other refreshPageDim call of this
                // class.
                view.refreshPageDim(currCalcModel.getPageDimValList(), false, reportTemplate);
                view.refreshPageControl();

                view.refreshBook(book);
                // Because caching is the last step, an exception in any earlier view call leaves
                // the previous manager in the cache.
                setCache(manager, option);
            }
        });
    }

    /**
     * Saves the cached manager and then redraws the page the user was on: it remembers the
     * page-dimension members before the save and reloads the calc model for them afterwards.
     */
    @Override
    public void saveReport() {
        String option = ResManager.loadKDString("保存报表", "ReportManageController_2", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            // Set in doOperate and read in onOperateSuccess; doFormOperate calls both on the same
            // anonymous instance, so this field carries the page across the two steps. It stays
            // null when the current page has no dimension values.
            List<Long> preDimValLst = null;

            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManager manager = getManagerByCache();
                ReportDataManager managerImpl = (ReportDataManager) manager;
                List<ReportCalcVal> currPageDimValLst = managerImpl.getCurrPageDimValList();
                // 将当前页面维度成员从联算数据转换为页面成员参数
                if (EmptyUtil.isNoEmpty(currPageDimValLst)) {
                    // Each member's value becomes a Long through its string form, e.g. a value
                    // 1001 gives "1001" and then 1001L; text that is not a whole number makes
                    // Long.valueOf throw NumberFormatException. Nulls are dropped first, so a list
                    // of only nulls yields an empty but non-null list.
                    preDimValLst = currPageDimValLst.stream()
                            .filter(Objects::nonNull)
                            .map(o -> Long.valueOf(o.getValue().toString())).collect(Collectors.toList());
                }
                return service.saveReport(manager);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager newManager = result.getData();
                // 重新加载当前数据
                ReportDataManager reportManager = (ReportDataManager) newManager;
                ReportCalcModel currCalcModel = null;
                // Any non-null list, even an empty one, takes the reload branch; the reload always
                // passes false for the smart-version flag.
                if (preDimValLst != null) {
                    FpmOperateResult<ReportCalcModel> rsCalcModel = service.loadReportCalcModelByPageDim(newManager, preDimValLst, false);
                    currCalcModel = rsCalcModel.getData();
                } else {
                    // No remembered members, so the page the returned manager itself marks as
                    // current is shown.
                    currCalcModel = reportManager.getCurrCalcModel();
                }

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);

                view.refreshPageDim(currCalcModel.getPageDimValList(), false, reportManager.getReportTemplate());
                view.refreshPageControl();

                view.refreshBook(book);
                // The manager returned by the service, not the one read from the cache, is stored.
                setCache(newManager, option);
            }
        });
    }

    /**
     * Same flow as saveReport but calls service.submit; the remembered page members again decide
     * whether the page is reloaded after success.
     */
    @Override
    public void submitReport() {
        String option = ResManager.loadKDString("提交报表", "ReportManageController_6", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            List<Long> preDimValLst = null;

            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManager managerByCache = getManagerByCache();
                // Unlike saveReport, the page members are read through the interface without
                // casting to ReportDataManager.
                List<ReportCalcVal> currPageDimValLst = managerByCache.getCurrPageDimValList();
                // 将当前页面维度成员从联算数据转换为页面成员参数
                if (EmptyUtil.isNoEmpty(currPageDimValLst)) {
                    preDimValLst = currPageDimValLst.stream()
                            .filter(Objects::nonNull)
                            .map(o -> Long.valueOf(o.getValue().toString())).collect(Collectors.toList());
                }
                return service.submit(managerByCache);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager newManager = result.getData();
                ReportDataManager managerImpl = (ReportDataManager) newManager;
                // 重新加载当前数据
                ReportCalcModel currCalcModel = null;
                if (preDimValLst != null) {
                    FpmOperateResult<ReportCalcModel> rsCalcModel = service.loadReportCalcModelByPageDim(newManager, preDimValLst, false);
                    currCalcModel = rsCalcModel.getData();
                } else {
                    currCalcModel = managerImpl.getCurrCalcModel();
                }
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);

                view.refreshPageDim(currCalcModel.getPageDimValList(), false, newManager.getReportTemplate());
                view.refreshPageControl();

                view.refreshBook(book);
                setCache(newManager, option);
            }

            // Adds nothing to the base behaviour.
            @Override
            public void afterDoThings(FpmOperateResult<IReportDataManager> result) {
                super.afterDoThings(result);
            }
        });
    }

    /**
     * Switches the displayed page: given member ids it loads that page's calc model, given null it
     * reloads the report's default page. The manager is read from the cache once, before
     * doFormOperate, and that same instance goes to the service and is written back on success.
     */
    @Override
    public void refreshReport(List<Long> pageDimValList, String pageId, boolean isSmartVersion) {
        IReportDataManager manager = getManagerByCache();
        String option = ResManager.loadKDString("刷新报表", "ReportManageController_4", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<ReportCalcModel>(view, option) {
            @Override
            public FpmOperateResult<ReportCalcModel> doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前页面维度成员参数为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(pageDimValList)));
                FpmOperateResult<ReportCalcModel> result = null;
                if (pageDimValList != null) {
                    result = service.loadReportCalcModelByPageDim(manager, pageDimValList, isSmartVersion);
                } else {
                    // 进入默认页面
                    FpmOperateResult<IReportDataManager> rs = service.loadReport(manager.getReportId(), pageId, isSmartVersion);
                    ReportDataManager reportManager = (ReportDataManager) rs.getData();
                    ReportCalcModel currCalcModel = reportManager.getCurrCalcModel();
                    result = FpmOperateResult.success(currCalcModel);
                }

                ReportCalcModel rsData = result.getData();
                // Only a missing model for a non-empty member list becomes an error result, which
                // routes to onOperateError so nothing is rendered or cached; with a null or empty
                // list a null model stays a success.
                if (rsData == null && !CollectionUtils.isEmpty(pageDimValList)) {
                    String errMsg = ResManager.loadKDString("切换套表失败，无法获取到有效数据。", "ReportManageController_5", "tmc-fpm-business");
                    result = FpmOperateResult.error(errMsg);

                    logger.error(String.format("%s，参数信息：{resultdate => %s, pageDimValList => %s}", errMsg,
                                                    rsData == null ? null : FpmSerializeUtil.serialize(rsData),
                                                    LoggerPrintHelper.printCollectionLogger(pageDimValList)));
                }

                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportCalcModel> result) {
                super.onOperateSuccess(result);

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(result.getData());

                // The template comes from the cached manager, since the success result carries
                // only the calc model.
                view.refreshPageDim(result.getData().getPageDimValList(), false, manager.getReportTemplate());
                view.refreshPageControl();

                view.refreshBook(book);
                setCache(manager, option);
            }
        });
    }

    /**
     * Sends edited cells to the service and paints back the values it returns. The callbacks are
     * typed with Void, so the recalculated values reach afterDoThings through the captured
     * reportCalcVals list instead of through the result.
     */
    @Override
    public void updateReportData(List<Cell> cells) {
        StopWatchWithSummary.createUnstarted();
        IReportDataManager manager = getManagerByCache();
        // Captured by the anonymous class and so effectively final; it is filled with addAll
        // rather than reassigned.
        List<ReportCalcVal> reportCalcVals = new ArrayList<>(1);
        String option = ResManager.loadKDString("更新单元格", "ReportManageController_10", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<Void>(view, option) {
            @Override
            public FpmOperateResult doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前待更新的单元格信息为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(cells)));
                // Null cells are skipped; each remaining cell becomes an update of its row and
                // column with its newly entered value, e.g. a cell at row 3, column 5 holding 200
                // becomes an update info of (3, 5, 200).
                List<CellDataUpdateInfo> cellDataUpdateInfos = cells.stream()
                        .filter(Objects::nonNull)
                        .map(o -> {
                            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo();
                            cellDataUpdateInfo.setRow(o.getRow());
                            cellDataUpdateInfo.setCol(o.getCol());
                            cellDataUpdateInfo.setVal(o.getNewValue());
                            return cellDataUpdateInfo;
                        }).collect(Collectors.toList());

                FpmOperateResult<List<ReportCalcVal>> result = service.updateReportData(manager, cellDataUpdateInfos);
                reportCalcVals.addAll(result.getData());

                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {
                super.onOperateSuccess(result);
                // On success only the cache is written; the grid is repainted in afterDoThings.
                setCache(manager, option);
            }

            // Runs after success and after error alike, because doFormOperate always calls
            // afterDoThings; cells are pushed to the view only when the generator returns at least
            // one.
            @Override
            public void afterDoThings(FpmOperateResult<Void> result) {
                super.afterDoThings(result);
                // Builds its generator directly rather than through SpreadDataGeneratorFactory,
                // and this generate overload turns calc values into individual cells instead of a
                // whole book.
                IReportSpreadDataGenerator generator = new ReportSpreadDataGenerator();
                List<Cell> cells = generator.generate(reportCalcVals);
                if (null != cells && cells.size() > 0) {
                    view.updateCell(cells);
                }
            }
        });

    }

    /**
     * Audits the cached report and redraws the remembered page; this action refreshes the book and
     * page control but not the page-dimension selector.
     */
    @Override
    public void audit() {
        String option = ResManager.loadKDString("审核", "ReportManageController_7", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            List<Long> preDimValLst = null;

            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManager managerByCache = getManagerByCache();
                List<ReportCalcVal> currPageDimValLst = managerByCache.getCurrPageDimValList();
                // 将当前页面维度成员从联算数据转换为页面成员参数
                if (EmptyUtil.isNoEmpty(currPageDimValLst)) {
                    preDimValLst = currPageDimValLst.stream()
                            .filter(Objects::nonNull)
                            .map(o -> Long.valueOf(o.getValue().toString())).collect(Collectors.toList());
                }

                // getManagerByCache deserializes again, so the service receives a separate
                // instance built from the same cached text, not managerByCache.
                return service.audit(getManagerByCache());
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);

                IReportDataManager manager = result.getData();
                ReportDataManager managerImpl = (ReportDataManager) manager;
                ReportCalcModel currCalcModel = null;
                if (preDimValLst != null) {
                    FpmOperateResult<ReportCalcModel> rsCalcModel = service.loadReportCalcModelByPageDim((ReportDataManager) managerImpl, preDimValLst, false);
                    currCalcModel = rsCalcModel.getData();
                } else {
                    currCalcModel = managerImpl.getCurrCalcModel();
                }
                // Built from the reloaded model when page members were remembered, otherwise from
                // the returned manager's current model.
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currCalcModel);
                view.refreshBook(book);
                view.refreshPageControl();

                setCache(manager, option);
            }
        });
    }

    /**
     * Reverses an audit through service.unAudit with the same remember-and-reload flow as audit,
     * and it also refreshes the page-dimension selector.
     */
    @Override
    public void unAudit() {
        String option = ResManager.loadKDString("反审核", "ReportManageController_8", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            List<Long> preDimValLst = null;

            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManager managerByCache = getManagerByCache();
                List<ReportCalcVal> currPageDimValLst = managerByCache.getCurrPageDimValList();
                // 将当前页面维度成员从联算数据转换为页面成员参数
                if (EmptyUtil.isNoEmpty(currPageDimValLst)) {
                    preDimValLst = currPageDimValLst.stream()
                            .filter(Objects::nonNull)
                            .map(o -> Long.valueOf(o.getValue().toString())).collect(Collectors.toList());
                }

                // As in audit, a second deserialization supplies the instance handed to the
                // service.
                return service.unAudit(getManagerByCache());
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);

                IReportDataManager manager = result.getData();
                ReportDataManager newManager = (ReportDataManager) manager;
                ReportCalcModel currCalcModel = null;
                if (preDimValLst != null) {
                    FpmOperateResult<ReportCalcModel> rsCalcModel = service.loadReportCalcModelByPageDim(newManager, preDimValLst, false);
                    currCalcModel = rsCalcModel.getData();
                } else {
                    currCalcModel = newManager.getCurrCalcModel();
                }
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currCalcModel);
                view.refreshBook(book);
                view.refreshPageControl();
                // The selector is fed from the returned manager's own current calc model, while
                // the book uses currCalcModel, which is the reloaded one whenever page members
                // were remembered.
                view.refreshPageDim(newManager.getCurrCalcModel().getPageDimValList(), false, manager.getReportTemplate());

                setCache(manager, option);
            }
        });
    }

    /**
     * Withdraws a submission through service.unSubmit, following the same flow as unAudit,
     * including the order of the three view refreshes.
     */
    @Override
    public void unSubmit() {
        String option = ResManager.loadKDString("撤销", "ReportManageController_11", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            List<Long> preDimValLst = null;

            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManager managerByCache = getManagerByCache();
                List<ReportCalcVal> currPageDimValLst = managerByCache.getCurrPageDimValList();
                // 将当前页面维度成员从联算数据转换为页面成员参数
                if (EmptyUtil.isNoEmpty(currPageDimValLst)) {
                    preDimValLst = currPageDimValLst.stream()
                            .filter(Objects::nonNull)
                            .map(o -> Long.valueOf(o.getValue().toString())).collect(Collectors.toList());
                }

                return service.unSubmit(getManagerByCache());
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager manager = result.getData();
                ReportDataManager managerImpl = (ReportDataManager) manager;
                ReportCalcModel currCalcModel = null;
                if (preDimValLst != null) {
                    FpmOperateResult<ReportCalcModel> rsCalcModel = service.loadReportCalcModelByPageDim((ReportDataManager) managerImpl, preDimValLst, false);
                    currCalcModel = rsCalcModel.getData();
                } else {
                    currCalcModel = managerImpl.getCurrCalcModel();
                }
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currCalcModel);
                view.refreshBook(book);
                view.refreshPageControl();
                view.refreshPageDim(managerImpl.getCurrCalcModel().getPageDimValList(), false, manager.getReportTemplate());

                setCache(manager, option);
            }
        });
    }

    /**
     * Pastes copied cells: each non-null cell is sent with its row, column and display value, and
     * the values the service returns are painted back cell by cell.
     */
    @Override
    public void copyDataHandle(List<Cell> cellList) {
        IReportDataManager manager = getManagerByCache();
        String option = ResManager.loadKDString("复制", "ReportManageController_12", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<ReportCalcVal>>(view, option) {
            @Override
            public FpmOperateResult<List<ReportCalcVal>> doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前待复制的单元格信息为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(cellList)));

                List<CopyDataInfo> copyDataInfoLst = cellList.stream().filter(Objects::nonNull)
                                                .map(o -> new CopyDataInfo(o.getRow(), o.getCol(), o.getDisplayValue())).collect(Collectors.toList());
                FpmOperateResult<List<ReportCalcVal>>  baseDataCopyResult = service.copyDataHandle(manager, copyDataInfoLst);

                return baseDataCopyResult;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<ReportCalcVal>> result) {
                super.onOperateSuccess(result);

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                List<Cell> copyCells = spreadDataGenerator.generate(result.getData());

                view.updateCell(copyCells);
                // The manager read before the operation is cached again, so whatever state the
                // service left on that instance is kept.
                setCache(manager, option);
            }
        });

    }

    /**
     * Closes the report plan for the cached manager. The constructor without an operation name is
     * used and no success callback is overridden, so the view and the cache are left as they are.
     */
    @Override
    public void release() {
        doFormOperate(new AbstractFpmFormOperate<Void>(view) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                return service.closeReportPlan(getManagerByCache());
            }
        });
    }

    /**
     * Deletes rows as described by the spreadsheet command event, whose command name serves as the
     * operation name in logs. The changed cells from the service are pushed to the view, but the
     * cache is not rewritten.
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {

        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, event.getAskExecuteCmd().getName()) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                return service.deleteRows(getManagerByCache(), event);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);
                List<Cell> cells = result.getData();
                view.updateCell(cells);
            }
        });

    }

    /**
     * Fills values automatically; isSyncPlanAmt is passed to the service unchanged. The returned
     * manager's current calc model is rendered, and that manager replaces the cache.
     */
    @Override
    public void smartGetVal(boolean isSyncPlanAmt) {
        IReportDataManager manager = getManagerByCache();
        String option = ResManager.loadKDString("智能取值", "ReportManageController_3", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                return service.smartGetVal(manager, isSyncPlanAmt);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                IReportDataManager data = result.getData();
                ReportDataManager reportManager = (ReportDataManager) data;
                ReportCalcModel currCalcModel = reportManager.getCurrCalcModel();
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currCalcModel);
                view.refreshPageDim(currCalcModel.getPageDimValList(), false, reportManager.getReportTemplate());
                view.refreshPageControl();

                view.refreshBook(book);
                setCache(data, option);
            }
        });
    }

    /**
     * 返回报表f7过滤列表
     * @param row
     * @param col
     * @param name
     * @return
     */
    public List<QFilter> getF7Filter(int row, int col, String name) {
        // Runs outside doFormOperate, so no success or failure is logged or shown in the view and
        // the result data is returned as is; the cached manager, the cell at row and col and the
        // given name select the filters.
        FpmOperateResult<List<QFilter>> qfilters = service.getF7Filter(
                getManagerByCache(), row, col,  name);
        return qfilters.getData();
    }

    /**
     * 公共执行过程
     * @param formOperate
     * @param <T>
     */
    private <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        // Exactly one of onOperateSuccess and onOperateError runs, chosen by isSuccess;
        // afterDoThings then runs in both cases, so code placed there must cope with a failed
        // result. An exception from doOperate or a callback skips the remaining steps and the end
        // log.
        FpmOperateResult<T> result = formOperate.doOperate();
        if (result.isSuccess()) {
            logger.info(String.format("【%s】操作执行成功。", formOperate.getOperateName()));
            formOperate.onOperateSuccess(result);
        } else {
            logger.info(String.format("【%s】操作执行失败。错误信息为：\n %s", formOperate.getOperateName(), LoggerPrintHelper.printCollectionLogger(result.getMessageList())));
            formOperate.onOperateError(result);
        }

        formOperate.afterDoThings(result);
        logger.info(String.format("【%s】操作执行结束。", formOperate.getOperateName()));
    }

    /**
     * Each call deserializes a new ReportDataManager from the cached JSON, so changes to a
     * returned instance are lost unless setCache stores it; the key must match the one used in
     * setCache.
     */
    private IReportDataManager getManagerByCache() {
        String managerJson = view.getCache().get("reportdatamanager_cache");
        return FpmSerializeUtil.deserialize(managerJson, ReportDataManager.class);
    }

    /**
     * Overwrites the single cached entry and logs the whole serialized manager at info level, so
     * each log line grows with the size of the report.
     */
    private void setCache(IReportDataManager manager, String option) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("reportdatamanager_cache", managerJson);
        logger.info(String.format("【%s】业务操作结束: manager => {%s}", option, managerJson));
    }

}
