/*
 * Drives a fund position analysis report shown in a spreadsheet control. The report filter panel
 * calls search, which turns the filter values into an AnalysisHeader through getAnalysisHeader and
 * hands it to a controller that is created lazily with this plugin as its view. refreshBook
 * renders a Book and stores it, along with its largest row and column, in the page cache.
 * cellValueUpdate and the next refreshBook read those cached values back. The F7 listeners
 * registered in initialize narrow each selection list to the current plan system and report type,
 * and initBodySystem fills default filter values whenever a plan system is chosen.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.FundPosFormsExportImpl;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * @Description: 头寸分析表
 */
public class FundPositionTableReportPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener {

    /**
     * Used to log the authorized bank org ids each time the fund position account list opens.
     */
    private static final Log logger = LogFactory.getLog(FundPositionTableReportPlugin.class);

    /**
     * Stays null until getOrCreateReportController first runs, then is reused for the life of this
     * plugin instance.
     */
    private IAnalysisReportManageController controller;

    /**
     * Runs when the filter panel searches, because registerListener added this plugin as a search
     * listener. If a required filter is missing, getAnalysisHeader has already shown the error and
     * nothing is loaded.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader header = new AnalysisHeader();
        boolean success = getAnalysisHeader(reportQueryParam, header);
        if (!success) {
            return;
        }
        // The exchange-rate table and date are read from the header only after the load, because
        // the model values below are taken from whatever the load left in the header.
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.POSITION, header);
        getModel().setValue("exratetable", header.getExchangeRateTableId());
        getModel().setValue("exchangeratedate", header.getExchangeRateDate());
        getView().setVisible(true, "flexpanelap", "exportexcel");
    }

    /**
     * Copies the edited values into the cached Book so that later reads of the page cache see the
     * user's edits. It expects refreshBook to have stored the book under book_pagecache first.
     */
    @Override
    public void cellValueUpdate(List<CellValueEvent> cells) {
        super.cellValueUpdate(cells);
        Book book = FpmPageCacheHelper.getCacheData(getView(), "book_pagecache", Book.class);
        List<Cell> updateCells = new ArrayList<>(cells.size());
        for (CellValueEvent event : cells) {
            Cell cellByCoord = book.getSheet().findCellByCoord(event.getCell().getRow(), event.getCell().getCol());
            if (cellByCoord == null) {
                // An edited coordinate with no matching cell in the cached sheet is skipped, so
                // only matched cells are sent back to the spread.
                continue;
            }
            cellByCoord.setDisplayValue(event.getNewValue());
            updateCells.add(cellByCoord);
        }
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true).generatorChain(this.getSpreadCommandInvoker(), updateCells);
        spreadCommand.execCommand();
    }

    /**
     * The F7 listeners are registered here once per page, and each one reads model values only
     * when its list is opened.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.initF7Widget();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, searches on the filter panel would never reach search().
        ReportFilter custFilterCont = (ReportFilter)this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Passing null makes getAnalysisHeader use the query parameter cached for this page id, so
        // the export follows the last search conditions. On success item2 is passed to download;
        // otherwise it is shown as an error message.
        if ("exportexcel".equals(opKey)) { // 导出报表
            AnalysisHeader header = new AnalysisHeader();
            boolean success = getAnalysisHeader(null, header);
            if (!success) {
                return;
            }
            AbsReportFormsExportExcel exportExcel = new FundPosFormsExportImpl(header);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                this.showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
            control.search();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets up the toolbar and right-click items. If the user has any authorized model, the
        // first one is used as the default plan system, which fills the other default filters.
        super.afterCreateNewData(e);
        (new InitialToolbarAndRightKeyItemGenerator()).generatorChain(getSpreadCommandInvoker()).execCommand();

        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        if (authModelData != null && authModelData.length > 0) {
            initBodySystem(authModelData[0].getPkValue());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();

        switch (propName) {
            case "bodysystem":
                // Clearing the plan system leaves the other filters as they are; only a new
                // selection resets them.
                if (newValue == null) {
                    return;
                }
                // 资金计划体系变化，其他条件置空
                getModel().setValue("reporttype", null);
                getModel().setValue("period", null);
                getModel().setValue("org", null);
                getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                getModel().setValue("subjects", null);
                getModel().setValue("currency", null);
                getModel().setValue("company", null);
                getModel().setValue("settlementmethod", null);
                getModel().setValue("containdetailreporttype", false);

                DynamicObject bodysystem = (DynamicObject)newValue;

                // Fills the defaults for the new plan system after the reset above, so its report
                // type, period and report currency survive.
                initBodySystem(bodysystem.getPkValue());
                break;
            case "reporttype":
                // Clearing the report type changes nothing else.
                if (newValue == null) {
                    return;
                }
                // 编报类型有下级编报类型时，才允许包含下级编报类型
                DynamicObject reportType = (DynamicObject)newValue;
                String detailReportType = reportType.getString("orgreporttype");
                // An empty orgreporttype disables the checkbox. In every case the checkbox goes
                // back to false and the period is cleared, because the available periods depend on
                // the report type.
                getView().setEnable(EmptyUtil.isNotEmpty(detailReportType), "containdetailreporttype");
                getModel().setValue("containdetailreporttype", Boolean.FALSE);
                getModel().setValue("period", null);
                break;
            case "flow":
                // When the flow is NONLIMIT, the selected subjects are left unchanged. For any
                // other flow, only subjects whose flow matches are kept. For example, subjects
                // with flows A, B, A and a new flow A leave two subjects; if none match, the field
                // is set to null instead of an empty collection.
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();

                    DynamicObjectCollection subjects = (DynamicObjectCollection)getModel().getValue("subjects");
                    for(DynamicObject subject : subjects) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }
                    if (subjectList.size() < 1) {
                        subjectList = null;
                    }
                    getModel().setValue("subjects", subjectList);  //流量类型变化时只保留该流量类型的科目
                }
                break;
            case "amountunit":
                // Changing the amount unit re-runs the search, so the whole report is reloaded and
                // shown in the new unit.
                ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
            default:
        }
    }

    @Override
    public void refreshBook(Book book) {
        // A null book shows the no-template message and leaves the spread and the cache untouched.
        if (null == book) {
            String err = ResManager.loadKDString("当前没有定制模板数据，无法进行预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return;
        }
        // The size cached by the previous render, or 0 on the first render, gives the scope handed
        // to ReportInitializationGenerator through Sheet.generateIntegerNumByScope.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);

        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = (new ReportInitializationGenerator(maxRows, maxCols)).generatorChain(getSpreadCommandInvoker(), book);
        // The lock command is appended to the tail, so Sheet1 is locked only after initialization
        // has run.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // Caches the book for cellValueUpdate, and its largest row and column index for the next
        // refresh. The max().get() calls need the sheet to have at least one row and one column,
        // or they throw NoSuchElementException.
        FpmPageCacheHelper.setCacheData(getView(), "book_pagecache", book);
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        // A null or empty list shows nothing. Several messages are joined with newlines into one
        // dialog, for example a and b become "a\nb"; a single message becomes an error
        // notification.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin"), errMessageList.stream().reduce((a, b) -> {
                    return a + '\n' + b;
                }).orElseGet(() -> {
                    return "";
                }), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                getView().showErrorNotification(errMessageList.get(0));
            }

        }
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        // A null message is ignored.
        if (null != successMessage) {
            getView().showSuccessNotification(successMessage);
        }
    }

    @Override
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * Creates the controller at most once, passing this plugin as the view it reports back to.
     */
    private IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Each listener below reads the current model values at the moment its list opens, so filters
     * always follow the latest selections. Missing prerequisites are raised as a KDBizException
     * with a prompt to choose the plan system or the report type first.
     */
    private void initF7Widget() {
        IDataModel model = this.getModel();
        String errTip1 = ResManager.loadKDString("请先选择资金计划体系", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin");
        String errTip2 = ResManager.loadKDString("请先选择编报类型", "FundPositionTableReportPlugin_2", "tmc-fpm-formplugin");

        BasedataEdit bodysystemEdit = this.getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The plan system list is limited to ModelHelper.getAuthQFilter1.
            showParameter.getListFilterParameter().setFilter(ModelHelper.getAuthQFilter1());
            showParameter.setShowTitle(false);
        });

        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // 体系下适用的编报类型
            List<Object> rerporttypeids = (List<Object>)bodysystem.getDynamicObjectCollection("applyrereportentry").stream()
                    .map(o -> o.getDynamicObject("rerporttype").getPkValue())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            if (reporttype == null) {
                throw new KDBizException(errTip2);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                    .and("reporttype", "=", reporttype.getPkValue());
            String periodType = reporttype.getString("orgreportcycle");
            // A MONTH_WEEK cycle allows YEAR, MONTH_WEEK and YEAR_WEEK periods. Any other cycle X
            // allows YEAR and X only.
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                filter.and("periodtype", "in", new Object[]{PeriodType.YEAR.getNumber(), PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            } else {
                filter.and("periodtype", "in", new Object[]{PeriodType.YEAR.getNumber(), periodType});
            }

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());

            // Organizations must belong to the plan system and also pass the authorization filter.
            filter.and(ModelHelper.getAuthQFilter2());

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit subjectsEdit = this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Subjects of the BALANCE flow are never listed. A specific flow narrows the list
            // further, matching the pruning done in propertyChanged when the flow changes.
            filter.and("flow", "!=", FlowEnum.BALANCE.getValue());

            if (!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", "=", flow);
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit currencyEdit = this.getControl("currency");
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // Currencies are limited to members of the selected plan system.
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit reportCurrencyEdit = this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // The report currency list uses the same plan-system restriction as the currency list.
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit companyEdit = this.getControl("company");
        companyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // Companies are limited to the selected plan system.
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit settlementmethodEdit = this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // Settlement methods are limited to the selected plan system.
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        MulBasedataEdit fundPositionEdit = this.getControl("fundpositionacct");
        fundPositionEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // 获取有权限的银行账户组织
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    "fpm", "fpm_report", "47150e89000000ac");
            QFilter filter2 = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgIds, false);
            QFilter filter1 = new QFilter("enable", "=", "1");// 账户可用
            // These filters are added to the list's existing QFilters rather than replacing them.
            // Accounts must be enabled and must belong to the authorized orgs.
            showParameter.getListFilterParameter().getQFilters().add(filter1);
            showParameter.getListFilterParameter().getQFilters().add(filter2);
            showParameter.setCustomParam("isclearcorefilter","false");
            showParameter.setCaption(ResManager.loadKDString("头寸账户", "FundPositionTableReportPlugin_5", "tmc-fpm-formplugin"));
            showParameter.setShowTitle(false);
            logger.info(String.format("头寸条件: %s", orgIds.toString()));
        });

    }

    /**
     * If no plan system loads for pkValue, it returns without changing anything. Otherwise it sets
     * the plan system, shows the company and settlement method filters only when the system has
     * those dimensions, and assigns default values for report type, period and report currency.
     */
    private void initBodySystem(Object pkValue) {

        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        if (bodysystem == null) {
            return;
        }
        getModel().setValue("bodysystem", bodysystem.getPkValue());

        // Excludes the period dimension, which does not affect which filters are visible.
        QFilter memberFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                .and("number", "!=", DimensionType.PERIOD.getNumber());


        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name",
                new QFilter[]{memberFilter}, "id");
        // Both filters are hidden first, so a system without these dimensions leaves them hidden.
        getView().setVisible(false, "company", "settlementmethod");

        boolean companyVisible = false;
        boolean settlementVisible = false;
        for (DynamicObject dimtype : dimtypes) {
            String number = dimtype.getString("number");
            if (DimensionType.COMPANY.getNumber().equals(number)) {
                companyVisible = true;
            } else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(number)) {
                settlementVisible = true;
            }else if (companyVisible && settlementVisible){
                break;
            }
        }
        getView().setVisible(companyVisible, "company");
        getView().setVisible(settlementVisible, "settlementmethod");

        // 获取可用的再报类型
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item -> "enable".equals(item.getString("rereporttypestatus")))
                .map(item -> item.getDynamicObject("rerporttype"))
                .findFirst();

        // The default report type is the first applyrereportentry row whose rereporttypestatus is
        // "enable". With no such row, the report type and period are left as they are.
        if (rerporttype.isPresent()) {
            // 赋默认编报类型
            getModel().setValue("reporttype", rerporttype.get().getPkValue());
            // 赋默认期间
            QFilter filter = new QFilter("bodysystem","=", bodysystem.getPkValue())
                    .and("reporttype", "=", rerporttype.get().getPkValue());
            filter.and("periodtype", "=", rerporttype.get().getString("orgreportcycle"));
            // Candidate periods have the report type's own cycle and a start date no later than
            // now. They are sorted by longnumber descending, and the first one is taken as the
            // single default value.
            filter.and("startdate", "<=", new Date());
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id",
                    new QFilter[]{filter}, "longnumber desc");
            if (periodMems != null && periodMems.size() > 0) {
                getModel().setValue("period", new Long[]{(Long) periodMems.get(0).getLong("id") });
            }
        }
        // 赋默认币种,对应主体币种
        QFilter qFilter = new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem", "=", bodysystem.getPkValue()));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));
    }

    /**
     * Returns false and leaves the header untouched when a required filter is missing; otherwise
     * it fills the header and returns true. A null reportQueryParam is replaced by the one cached
     * for this page id.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // Filter items with null values are dropped, so an unset field reads as null from the map.
        // If a property name repeats, the first value is kept.
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream().filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, o -> o.getValue(), (a, b) -> a));

        DynamicObject bodysystem = (DynamicObject)filterItemMap.get("bodysystem");
        DynamicObjectCollection fundPositions = (DynamicObjectCollection) filterItemMap.get("fundpositionacct");
        DynamicObject reporttype = (DynamicObject)filterItemMap.get("reporttype");
        DynamicObjectCollection periods = (DynamicObjectCollection)filterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject)filterItemMap.get("reportcurrency");
        // The plan system, position accounts, report type, periods and report currency are all
        // required. Any one of them missing gives a single message.
        if (bodysystem == null || fundPositions == null || reporttype == null || periods == null || reportcurrency == null) {
            String err = ResManager.loadKDString("必录项不能为空", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return false;
        }
        // 资金计划体系
        header.setBodySystemId(bodysystem.getLong("id"));

        // 编报类型
        header.setReportTypeId(reporttype.getLong("id"));

        // 期间
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);

        // 是否包含下级编报类型
        boolean isContainDeatilReport = (boolean)filterItemMap.get("containdetailreporttype");
        header.setContainDetailReportType(isContainDeatilReport);

        // 编报主体
        DynamicObjectCollection mainReports = (DynamicObjectCollection)filterItemMap.get("org");
        // When no org is chosen, the authorized org ids are used, each converted through its
        // string form (for example "123" becomes 123L). If there are none, the org list stays
        // unset.
        if (Objects.nonNull(mainReports)) {
            List<Long> mainReportIds = mainReports.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(mainReportIds);
        } else {
            //若报表不指定主体，则默认查询有权限的主体
            List<Object> mainReportIds = ModelHelper.getAuthOrgAndViewTypeIdS();
            if (mainReportIds != null && mainReportIds.size() > 0) {
                header.setOrg(mainReportIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList()));
            }
        }

        // 流量类型
        String flow = (String) filterItemMap.get("flow");
        header.setFlow(flow);

        // 科目
        DynamicObjectCollection planAccts = (DynamicObjectCollection)filterItemMap.get("subjects");
        if (Objects.nonNull(planAccts)) {
            List<Long> subjectsIds = planAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }

        // 币种
        DynamicObjectCollection currencys = (DynamicObjectCollection)filterItemMap.get("currency");
        if (Objects.nonNull(currencys)) {
            List<Long> currencyIds = currencys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }

        // 折算币种, 是币种维度成员的组织化数据id
        header.setReportCurrency(reportcurrency.getLong("id"));

        // 头寸账户
        if (Objects.nonNull(fundPositions)) {
            List<Long> fundPositionIds = fundPositions.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setFundPositionAcctIds(fundPositionIds);
        }

        // 公司
        DynamicObjectCollection companys = (DynamicObjectCollection)filterItemMap.get("company");
        if (Objects.nonNull(companys)) {
            List<Long> companyIds = companys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }

        // 是否显示币种
        boolean displaycurrency = (boolean)filterItemMap.get("displaycurrency");
        header.setDisplaycurrency(displaycurrency);

        // 结算方式
        DynamicObjectCollection settlementmethods = (DynamicObjectCollection)filterItemMap.get("settlementmethod");
        if (Objects.nonNull(settlementmethods)) {
            List<Long> settlementmethodIds = settlementmethods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementmethodIds);
        }

        // 金额单位
        String amountunit = (String) this.getModel().getValue("amountunit");
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));

        return true;
    }
}
