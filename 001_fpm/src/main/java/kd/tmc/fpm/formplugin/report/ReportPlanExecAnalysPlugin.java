/*
 * Backs a plan-execution analysis report page that shows its result in a spreadsheet widget. The
 * filter fields' lookups are narrowed by the currently selected plan system, and choosing a system
 * resets the other filters and fills in defaults. A search, refresh or amount-unit change reads
 * the filter values into an AnalysisHeader, checks the required fields and a row-count limit, and
 * hands the header to a lazily created controller to load the report. refreshBook draws a given
 * book and stores it in the page cache with its largest row and column. cellValueUpdate later
 * reads that cached book, so the cache must be filled before edits arrive.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.tmc.fpm.business.spread.export.excel.impl.PlanExecFormsExportImpl;
import kd.tmc.fpm.common.enums.AmtEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * @description 执行分析表展示插件
 */
public class ReportPlanExecAnalysPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener {
    /**
     * Null until the first search; getOrCreateReportController creates it and passes this plugin
     * in as the view.
     */
    private IAnalysisReportManageController controller;

    /**
     *  点击查询触发的事件
     * @param searchEvent
     */
    @Override
    public void search(SearchEvent searchEvent) {
        // The method name getRepotParam is used as the library spells it.
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();

        AnalysisHeader header = new AnalysisHeader();
        // The header is filled in place, and false means an error message has already been shown,
        // so the search simply stops.
        boolean isSuccess = getAnalysisHeader(reportQueryParam,header);
        if (!isSuccess)
            return;

        //加载模板
        this.getOrCreateReportController().loadAnalysisReport(AnalysisReportType.PLANEXECANALYS,header);

        // Copies the header's exchange-rate table and date back into the form after the controller
        // has loaded the report with that header.
        this.getModel().setValue("exratetable",header.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate",header.getExchangeRateDate());
        // 显示报表面板及导出按钮
        getView().setVisible(true,"flexpanelap","exportexcel");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The lookup listeners are registered once here, so they are in place before the user can
        // open any lookup.
        this.initF7Widget();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册查询筛选事件
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        // This plugin is the filter panel's search listener, so both the query button and
        // control.search() elsewhere end up in search().
        custFilterCont.addSearchListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Passing null makes getAnalysisHeader use the query parameters cached for this page by
        // the last search, so the export follows the last query rather than unsearched edits in
        // the filter.
        if ("exportexcel".equals(opKey)){
            AnalysisHeader header = new AnalysisHeader();
            boolean success = this.getAnalysisHeader(null,header);
            if (!success)
                return;

            AbsReportFormsExportExcel exportExcel = new PlanExecFormsExportImpl(header);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 is the success flag; item2 is handed to download on success and shown as the
            // error text on failure.
            if(exportResult.item1) {
                this.getView().download(exportResult.item2);
            }else {
                showErrMessage(Collections.singletonList(exportResult.item2));
            }
        }else if("refresh".equals(opKey)){
            // Refresh re-runs the filter panel's search, which reaches search() through the
            // registered listener.
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        new InitialToolbarAndRightKeyItemGenerator()
                .generatorChain(this.getSpreadCommandInvoker())
                .execCommand();

        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        if(authModelData != null && authModelData.length > 0){
            // Only the first model returned by getAuthModelData becomes the default plan system;
            // with none, the filters stay empty.
            this.initBodySystem(authModelData[0].getPkValue());
        }
    }

    /**
     * 页面元素值改变事件
     * @param e the event of property changed
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            case "bodysystem":
                // Clearing the plan system leaves the other filters untouched.
                if (newValue == null)
                    return;

                //清空filter
                this.getModel().setValue("reporttype", null);
                this.getModel().setValue("period",null);
                this.getModel().setValue("org",null);
                // Flow is reset to the unlimited value rather than to null, which the subject
                // lookup and the flow case below treat as "no flow restriction".
                this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                this.getModel().setValue("subjects",null);
                this.getModel().setValue("currency",null);
                this.getModel().setValue("company",null);
                this.getModel().setValue("settlementmethod",null);
                getModel().setValue("containdetailreporttype",false);

                DynamicObject bodysystem = (DynamicObject)newValue;
                this.initBodySystem(bodysystem.getPkValue());
                break;
            case "reporttype":
                if (newValue == null)
                    return;

                DynamicObject reportType = (DynamicObject)newValue;
                //获取编报类型中引用的分录填写编报范围
                String detailReportType = reportType.getString("orgreporttype");
                // The "contain detail report type" checkbox is enabled only when the chosen report
                // type has a non-empty orgreporttype, and it is always reset to false.
                this.getView().setEnable(Boolean.valueOf(EmptyUtil.isNotEmpty(detailReportType)), "containdetailreporttype");
                //重置包含子编报范围
                this.getModel().setValue("containdetailreporttype", Boolean.FALSE);
                // Period is cleared because the period lookup is filtered by report type, so an
                // old period may not belong to the new type.
                this.getModel().setValue("period",null);
                break;
            case "flow":
                // For any flow except unlimited, only the selected subjects whose flow equals the
                // new flow are kept. For example, with three selected subjects of which one
                // matches, one remains; if none match, the field is set to null. Switching back to
                // unlimited leaves the subjects as they are.
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    // 限定了某个流量，则过滤一下计划科目
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();
                    DynamicObjectCollection subjects = (DynamicObjectCollection)this.getModel().getValue("subjects");
                    for(DynamicObject subject:subjects) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }

                    if (subjectList.size()<1) {
                        subjectList = null;
                    }

                    getModel().setValue("subjects", subjectList);
                }
                break;
            case "amountunit":
                // Changing the amount unit re-runs the search at once, so the report is rebuilt
                // with the new unit read in getAnalysisHeader.
                ReportFilter control = this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
            case "analysisindex": {
                // A null value becomes an empty string; the set then removes duplicate indices.
                String newVal = Optional.ofNullable(newValue).map(obj -> obj.toString()).orElseGet(() -> "");
                Set<String> newSets = Arrays.stream(newVal.split(",")).collect(Collectors.toSet());

                if (EmptyUtil.isNoEmpty(newSets)) {
                    // Each derived index maps to the base indices it is computed from, and
                    // choosing it adds them. For example, selecting only DECLAREEXEDIFFAMT yields
                    // DECLAREEXEDIFFAMT, DECLAREPLANAMT and ACTAMT.
                    Map<String, List<String>> mustInput = new HashMap<>(0);
                    mustInput.put(AmtEnum.CURRENTADJUSTAMT.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.PLANAMT.getValue()));
                    mustInput.put(AmtEnum.DECLAREEXEDIFFAMT.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.ACTAMT.getValue()));
                    mustInput.put(AmtEnum.DECLAREIMPLRATE.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.ACTAMT.getValue()));
                    mustInput.put(AmtEnum.DECLAREDEVIATIONRATE.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.ACTAMT.getValue()));

                    for (Map.Entry<String, List<String>> mustInputEntry : mustInput.entrySet()) {
                        if (newSets.contains(mustInputEntry.getKey())) {
                            newSets.addAll(mustInputEntry.getValue());
                        }
                    }
                    // The joined order follows the hash set's iteration order, not the user's
                    // order. If writing the field raises this event again, the second pass adds
                    // nothing new, so the value settles.
                    this.getModel().setValue("analysisindex", newSets.stream().collect(Collectors.joining(",")));
                }
                break;
            }
            default :
                break;
        }
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // This relies on refreshBook having stored the book under book_pagecache for this view.
        Book book = FpmPageCacheHelper.getCacheData(this.getView(), "book_pagecache", Book.class);
        //遍历收集更新的数据并更新到对应的cell,最后更新镀层
        List<Cell> updateCells = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            // Each edited cell is matched by row and column to the cached sheet; cells that the
            // sheet does not know are skipped and not pushed.
            Cell cellByCoord = book.getSheet().findCellByCoord(event.getCell().getRow(), event.getCell().getCol());
            if (cellByCoord == null)
                continue;
            cellByCoord.setDisplayValue(event.getNewValue());
            updateCells.add(cellByCoord);
        }
        //存储镀层并更新单元格样式
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false,true,0,0,true).generatorChain(this.getSpreadCommandInvoker(),updateCells);
        spreadCommand.execCommand();
    }
    /**
     * 刷新镀层
     */
    public void refreshBook(Book book) {
        // A null book only produces the "no template data" error, and nothing is cached.
        if (null == book) {
            String err = ResManager.loadKDString("当前没有定制模板数据，无法进行预览。",
                    "TemplateManageBasePlugin_0", "tmc-fpm-formplugin",new Object[0]);
            showErrMessage(Collections.singletonList(err));
            return;
        }

        // The extents from the previous render default to 0 when nothing has been cached yet. They
        // are turned into index lists for the initialization generator.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).map(o -> o).orElseGet(()-> 0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).map(o -> o).orElseGet(()-> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows,maxCols).generatorChain(this.getSpreadCommandInvoker(),book);
        // The sheet lock is appended to the tail of the chain, so it runs after the initialization
        // commands.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // Caches the book for cellValueUpdate and the export of later edits, and records the new
        // extents for the next refresh.
        FpmPageCacheHelper.setCacheData(this.getView(),"book_pagecache",book);
        // The extent is the largest index present, for example rows {0, 1, 5} give maxrow 5; get()
        // throws if the sheet has no rows or columns.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());

    }
    protected String getSpreadKey() {
        return "spreadap";
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * With several messages, one dialog shows them joined by newlines, for example ["a","b"] gives
     * "a\nb". A single message becomes an error notification, and a null or empty list shows
     * nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1",
                                "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * A null message is ignored.
     */
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * Each lookup below reads the current model values when it opens. Apart from the plan-system
     * lookup itself, each lookup throws KDBizException with errTip1 when no plan system is chosen,
     * which stops the lookup from opening.
     */
    private void initF7Widget(){
        IDataModel model = getModel();
        String errTip1 = ResManager.loadKDString("请先选择资金计划体系", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin", new Object[0]);
        String errTip2 = ResManager.loadKDString("请先选择编报类型", "FundPositionTableReportPlugin_2", "tmc-fpm-formplugin", new Object[0]);

        //计划体系
        BasedataEdit bodysystemEdit = (BasedataEdit)getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The plan-system lookup is limited by the authorization filter from ModelHelper.
            showParameter.getListFilterParameter().setFilter(ModelHelper.getAuthQFilter1());
            showParameter.setShowTitle(false);
        });

        //编报类型
        BasedataEdit reportTypeEdit = (BasedataEdit) getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            // Lists every report type in the system's applyrereportentry rows, whatever their
            // status, whereas initBodySystem picks only an enabled one as the default.
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry").stream().map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("id","in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //编报期
        BasedataEdit periodEdit = (BasedataEdit) getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            if (reporttype == null)
                throw new KDBizException(errTip2);

            // Periods are filtered by system and report type, and by period type from the type's
            // orgreportcycle. For example, MONTH_WEEK allows both MONTH_WEEK and YEAR_WEEK
            // periods, and any other cycle allows only that cycle.
            QFilter filter = new QFilter("bodysystem","=",bodysystem.getPkValue()).and("reporttype", "=",reporttype.getPkValue());
            String periodType = reporttype.getString("orgreportcycle");
            if(PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            }
            else {
                filter.and("periodtype", "in", new Object[]{periodType});
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //主体
        BasedataEdit orgEdit = (BasedataEdit) getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Organizations are limited both to the system and to ModelHelper's second
            // authorization filter.
            filter.and(ModelHelper.getAuthQFilter2());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //计划科目
        BasedataEdit subjectsEdit = (BasedataEdit) getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String)model.getValue("flow");

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            QFilter filter = (new QFilter("bodysystem", "=", bodysystem.getPkValue()));
            // When a flow other than unlimited is chosen, the subject lookup shows only subjects
            // of that flow, matching the subject pruning done in propertyChanged.
            if(!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", "=", flow);
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //币别
        BasedataEdit currencyEdit = (BasedataEdit)getControl("currency");
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject)model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //报表货币
        BasedataEdit reportCurrencyEdit = (BasedataEdit)getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject)model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //公司
        BasedataEdit companyEdit = (BasedataEdit)getControl("company");
        companyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject)model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //结算方式
        BasedataEdit settlementmethodEdit = (BasedataEdit)getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject)model.getValue("bodysystem");
            if (bodysystem == null)
                throw new KDBizException(errTip1);

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        //预算编报版本
        MulComboEdit mulComboEdit = (MulComboEdit)this.getControl("plannversion");
        //获取有效版
        mulComboEdit.setComboItems(Collections.singletonList(
                new ComboItem(new LocaleString(PlanAmtVersionEnum.EFFECTIVEVERSION.getName()), PlanAmtVersionEnum.EFFECTIVEVERSION.getValue())));
    }

    /**
     * Loads the plan system by key; if it is not found, nothing on the form changes.
     */
    private void initBodySystem(Object pkValue){
        //查询计划体系实体是否存在
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        if (bodysystem == null)
            return;

        //初始化计划体系字段
        getModel().setValue("bodysystem", bodysystem.getPkValue());
        //隐藏公司、结算方式等维度
        QFilter memberFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("number", "!=", DimensionType.PERIOD.getNumber());
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name", new QFilter[]{memberFilter},"id");
        getView().setVisible(false, "company","settlementmethod");
        boolean companyVisible = false;
        boolean settlementVisible = false;
        for (DynamicObject dimtype : dimtypes) {
            String number = dimtype.getString("number");
            if (DimensionType.COMPANY.getNumber().equals(number)) {
                companyVisible = true;
                continue;
            }
            else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(number)) {
                settlementVisible = true;
                continue;
            }

            // The continue statements skip this check, so the early exit happens only at the first
            // non-matching dimension after both have been found.
            if (companyVisible && settlementVisible)
                break;
        }
        getView().setVisible((boolean)companyVisible, "company");
        getView().setVisible(settlementVisible, "settlementmethod");

        //初始化编报类型为第一个启用的值
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry")
                .stream().filter(item -> "enable".equals(item.getString("rereporttypestatus"))).map(item -> item.getDynamicObject("rerporttype")).findFirst();
        if (rerporttype.isPresent()) {
            getModel().setValue("reporttype", rerporttype.get().getPkValue());
            //根据计划体系、编报类型、最新日期的编报期间
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("reporttype", "=", rerporttype.get().getPkValue());
            filter.and("periodtype", "=", rerporttype.get().getString("orgreportcycle"));
            filter.and("startdate", "<=", new Date());
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter},"longnumber desc");
            if(periodMems != null && periodMems.size() > 0)
                getModel().setValue("period", new Long[]{periodMems.get(0).getLong("id")});
        }

        //外币取基准货币
        QFilter qFilter = new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem","=",bodysystem.getPkValue()));
        qFilter.and(new QFilter("dimtype","=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(()-> null));
    }

    /**
     * Created on first use and then reused for every later search on this page.
     */
    private IAnalysisReportManageController getOrCreateReportController() {
        if (null == this.controller)
            this.controller = new AnalysisReportManageController(this);
        return this.controller;
    }

    /**
     * 根据参数构建分析表的头部
     * @param reportQueryParam 参数
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header){
        // A null parameter (the export path) falls back to the query parameters cached for this
        // page.
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // Filter items with null values are dropped, and when a property name repeats, the first
        // value is kept.
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream().filter(o -> o.getValue() != null).collect(Collectors.toMap(FilterItemInfo::getPropName, o -> o.getValue(), (a, b) -> a));
        DynamicObject bodysystem = (DynamicObject)filterItemMap.get("bodysystem");
        DynamicObject reporttype = (DynamicObject)filterItemMap.get("reporttype");
        DynamicObjectCollection periods = (DynamicObjectCollection)filterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject)filterItemMap.get("reportcurrency");
        DynamicObjectCollection mainReports = (DynamicObjectCollection)filterItemMap.get("org");
        String analysisIndex = (String)filterItemMap.get("analysisindex");

        // Plan system, report type, period, report currency, organization and analysis index are
        // all required; otherwise an error is shown and false is returned.
        if(bodysystem == null || reporttype == null || periods == null || reportcurrency == null || mainReports == null || analysisIndex == null) {
            String err = ResManager.loadKDString("必录项不能为空","FundPositionTableReportPlugin_3", "tmc-fpm-formplugin",new Object[0]);
            showErrMessage(Collections.singletonList(err));
            return false;
        }

        //需展示的分析指标
        Map<String, Long> showAmtDimMap = new HashMap<>(0);
        // Each non-empty index becomes a key with the placeholder value 0, so "a,,b" gives {a=0,
        // b=0}.
        Arrays.asList(analysisIndex.split(",")).stream().filter(item -> item != null && item.length() > 0).forEach(item -> showAmtDimMap.put(item, 0L));
        header.setAmtDimMap(showAmtDimMap);

        header.setBodySystemId(bodysystem.getLong("id"));
        header.setReportTypeId(reporttype.getLong("id"));

        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);

        // 包含编报范围
        boolean isContainDeatilReport = (boolean)filterItemMap.get("containdetailreporttype");
        header.setContainDetailReportType(isContainDeatilReport);

        if (Objects.nonNull(mainReports)) {
            List<Long> mainReportIds = mainReports.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(mainReportIds);
        } else {
            List<Object> mainReportIds = ModelHelper.getAuthOrgAndViewTypeIdS();
            if (mainReportIds != null && mainReportIds.size() > 0) {
                // 目前主体都是long型
                header.setOrg(mainReportIds.stream().map(v -> Long.parseLong(v.toString()))
                        .collect(Collectors.toList()));
            }
        }

        // Flow is passed on as the raw stored value, including the unlimited marker.
        String flow = (String) filterItemMap.get("flow");
        header.setFlow(flow);

        DynamicObjectCollection planAccts = (DynamicObjectCollection)filterItemMap.get("subjects");
        if (Objects.nonNull(planAccts)) {
            List<Long> subjectsIds = planAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }

        //计划科目+主体，查询范围过大，需要提前限制
        int tSubjects = 1;
        if (header.getSubjects() != null && header.getSubjects().size() >= 1) {
            tSubjects = header.getSubjects().size();
        } else {
            QFilter tQFilter = new QFilter("bodysystem","=",bodysystem.getPkValue());
            tQFilter.and("dimtype","=",DimensionType.SUBJECTS.getNumber());
            DynamicObjectCollection tSubjectIds= QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});
            if (Objects.nonNull(tSubjectIds)) {
                tSubjects = tSubjectIds.size();
            }
        }

        if (header.getOrg().size() * tSubjects > 10000) {
            // The %s placeholder is filled with the limit 10000 by String.format.
            String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。","FundPositionTableReportPlugin_6", "tmc-fpm-formplugin",new Object[0]);
            showErrMessage(Collections.singletonList(String.format(err, 10000)));
            return false;
        }

        DynamicObjectCollection currencys = (DynamicObjectCollection)filterItemMap.get("currency");
        if (Objects.nonNull(currencys)) {
            List<Long> currencyIds = currencys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }

        // reportcurrency was checked for null above, so its id is always set.
        header.setReportCurrency(reportcurrency.getLong("id"));

        // The version stays as the combo's stored string, which initF7Widget restricts to the
        // effective version.
        String planversion = (String) filterItemMap.get("plannversion");
        header.setPlannversion(planversion);

        DynamicObjectCollection companys = (DynamicObjectCollection) filterItemMap.get("company");
        if (Objects.nonNull(companys)) {
            List<Long> companyIds = companys.stream().map(o->o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }

        // The value is unboxed directly to a boolean, like containdetailreporttype.
        boolean displaycurrency = (boolean) filterItemMap.get("displaycurrency");
        header.setDisplaycurrency(displaycurrency);

        DynamicObjectCollection settlementmethods = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        if (Objects.nonNull(settlementmethods)) {
            List<Long> settlementmethodIds = settlementmethods.stream().map(o->o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementmethodIds);
        }

        // Amount unit is read from the live form model, not from the query parameters, so an
        // export uses the unit currently shown.
        String amountunit = (String) this.getModel().getValue("amountunit");
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));
        return true;
    }
}
