/*
 * Drives a report form that shows a summary of fund plan data in a spreadsheet control, filtered
 * by plan system, report type, periods, organizations and other dimensions. When the form is
 * created or the plan system changes, initBodySystem fills defaults for dimension type, report
 * type, latest period and report currency, and propertyChanged keeps dependent fields consistent
 * with each other. A search from the filter panel, the refresh button or an amount unit change
 * goes through getAnalysisHeader, which turns the filter values into an AnalysisHeader, and then
 * to the lazily created controller that receives this plugin as its view. refreshBook draws the
 * sheet and stores the book and its extent in the page cache, and cellValueUpdate and the next
 * refreshBook read those entries back.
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.tmc.fpm.business.spread.export.excel.impl.SummaryFormsExportImpl;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PlanVersionEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 汇总编报
 *
 */
public class ReportPlanSummaryPlugin extends AbstractSpreadPlugin implements SearchListener, IAnalysisReportManageView {

    /**
     * 报表管理控制器
     */
    private IAnalysisReportManageController controller;

    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void initialize() {
        // The F7 listeners are attached here once per plugin instance; each one reads the model
        // only when a list is opened, so it sees whatever values the user has entered by then.
        super.initialize();
        initF7();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)){
            // 导出分析表Excel
            AnalysisHeader header = new AnalysisHeader();
            // Passing null makes getAnalysisHeader load the query parameters the report cache
            // holds for this page id, so the export uses the conditions of the cached report query
            // rather than the current unsearched field values.
            boolean success = getAnalysisHeader(null, header);
            // On false getAnalysisHeader has already shown the required-fields message, so nothing
            // else is reported here.
            if (!success) {
                return;
            }
            AbsReportFormsExportExcel exportExcel = new SummaryFormsExportImpl(header);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 flags success; on success item2 is handed to the download, otherwise item2 is
            // shown as a single error message.
            if (exportResult.item1) {
                getView().download(exportResult.item2);
            } else {
                showErrMessage(Collections.singletonList(exportResult.item2));
            }
        }else if ("refresh".equals(opKey)){
            //刷新
            ReportFilter control = this.getControl("reportfilterap");
            // search() on the filter panel reaches this plugin's search(SearchEvent) because
            // registerListener added this plugin as a search listener of the same control.
            control.search();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化标准栏
        new InitialToolbarAndRightKeyItemGenerator().generatorChain(getSpreadCommandInvoker()).execCommand();

        // The first model the current user is authorized for becomes the default plan system; when
        // there is none, the filter fields stay empty and the user has to pick a plan system.
        DynamicObject[] data = ModelHelper.getAuthModelData();
        if (data != null && data.length > 0) {
            this.initBodySystem(data[0].getPkValue()) ;
        }

    }

    /**
     * Sets the plan system and derives defaults from it: dimension type choices and default,
     * visibility of the company and settlement method filters, the first enabled report type, its
     * latest period and the report currency.
     */
    private void initBodySystem(Object bodysysId) {


        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(bodysysId,"fpm_bodysysmanage");

        // An id that loads nothing leaves every field as it was.
        if (bodysystem == null)
            return;
        //模型
        this.getModel().setValue("bodysystem", bodysystem.getPkValue());
        //维度类型
        DynamicObjectCollection dimtypes =
                QueryServiceHelper.query("fpm_dimension", "id,number,name", new QFilter[]{
                        new QFilter("bodysystem", QCP.equals, bodysystem.getPkValue()).and("number",QCP.not_in,
                                new Object[]{DimensionType.PERIOD.getNumber(),DimensionType.CURRENCY.getNumber(),DimensionType.SUBJECTS.getNumber()} )//剔除预置维度
                },"id");


        // One combo item per dimension of this system, ordered by id; period, currency and
        // subjects are already excluded by the query above, so they never appear as dimension
        // types.
        List<ComboItem> comboItems = new ArrayList<>(0);
        // 提示和展示关联动态维度过滤
        this.getView().setVisible(false, "company","settlementmethod");
        for (DynamicObject dimtype : dimtypes) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(dimtype.getString("number"));
            comboItem.setCaption(new LocaleString(dimtype.getString("name")));
            comboItems.add(comboItem);
            // 提示和展示关联动态维度过滤
            if (DimensionType.COMPANY.getNumber().equals(comboItem.getValue())) {
                this.getView().setVisible(true,"company");
            } else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(comboItem.getValue())) {
                this.getView().setVisible(true,"settlementmethod");
            }
        }


        ComboEdit comboEdit = this.getControl("dimtype");
        comboEdit.setComboItems(comboItems);

        // The first item, the lowest id after the exclusions, becomes the default; with no
        // dimensions the dimtype value is not set.
        if(comboItems.size()>0){
            //默认选中第一个维度
            this.getModel().setValue("dimtype", comboItems.get(0).getValue());
        }

        //报表类型
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry").stream().filter(item ->
                "enable".equals(item.getString("rereporttypestatus"))
        ).map(item -> item.getDynamicObject("rerporttype")).findFirst() ;

        // Only the first applyrereportentry row whose status is "enable" supplies the report type;
        // with none, report type and period are left unset.
        if(rerporttype.isPresent()){

            this.getModel().setValue("reporttype", rerporttype.get().getPkValue());
            //期间
            QFilter filter = new QFilter("bodysystem", QCP.equals, bodysystem.getPkValue());
            filter.and("reporttype",QCP.equals,rerporttype.get().getPkValue());
            //期间类型与报表类型一致
            filter.and("periodtype",QCP.equals,rerporttype.get().getString("orgreportcycle"));
            //剔除未来数据
            filter.and("startdate",QCP.less_equals,new Date());

            // Sorting by longnumber descending puts the largest long number first, and the
            // startdate condition keeps periods starting in the future out; unlike the report type
            // change handler in propertyChanged, this query has no enable condition.
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[] {filter}, "longnumber desc");
            // The period is stored as a one-element array because the field holds several periods;
            // if no member matches, the period is not changed.
            if(periodMems!=null && periodMems.size() > 0){
                //当前最大期间,默认当前缺省期间当前期间
                this.getModel().setValue("period",new Long[]{periodMems.get(0).getLong("id")});
            }
        }

        // Report currency is the currency-dimension member of this system whose sourceid is the
        // system's own currency; when no such member exists the field is set to null.
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member","id",
                new QFilter[]{ new QFilter("sourceid", QCP.equals, bodysystem.getDynamicObject("currency").getPkValue()),
                        new QFilter("dimtype", QCP.equals, DimensionType.CURRENCY.getNumber()),
                        new QFilter("bodysystem", QCP.equals, bodysystem.getPkValue()) });

        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));

    }

    /**
     * 初始化F7参数
     */
    private void initF7() {
        // Captured by every listener below, so each reads the current model values at the moment
        // its list opens.
        IDataModel model = this.getModel();
        // 资金计划体系
        BasedataEdit bodysystemEdit = this.getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The plan system list is limited by the authorization filter from ModelHelper.
            showParameter.getListFilterParameter().setFilter(ModelHelper.getAuthQFilter1());
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 编报类型
        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            // Every listener that depends on the plan system throws a KDBizException with a prompt
            // when none is chosen, so the list does not open.
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            // All report types listed in the system's applyrereportentry are offered, whatever
            // their status, while initBodySystem only defaults to an enabled one.
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry").stream()
                    .map(v -> v.getDynamicObject("rerporttype").getPkValue())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.in, rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 期间
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            if (reporttype == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择编报类型", "ReportPlanSummaryPlugin_1", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            filter.and("reporttype", QCP.equals, reporttype.getPkValue());// 筛选相应编报类型的期间成员
            // Example: a report type with a month-week cycle offers both month-week and year-week
            // period members; any other cycle offers only members of exactly that period type.
            if (PeriodType.MONTH_WEEK.getNumber().equals(reporttype.getString("orgreportcycle"))) {
                filter.and("periodtype", QCP.in, new Object[]{PeriodType.MONTH_WEEK.getNumber(),PeriodType.YEAR_WEEK.getNumber()});
            } else {
                filter.and("periodtype", QCP.in, new Object[]{reporttype.getString("orgreportcycle")});
            }
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 组织
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            // Organizations are limited both to this plan system and by the authorization filter
            // from ModelHelper.
            filter.and(ModelHelper.getAuthQFilter2());
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 会计科目
        BasedataEdit subjectsEdit = this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            // Subjects with the BALANCE flow are never offered; with flow NONLIMIT all other
            // subjects are shown, otherwise only subjects whose flow equals the chosen one, for
            // example only inflow subjects when flow is INFLOW.
            filter.and("flow", QCP.not_equals, FlowEnum.BALANCE.getValue());
            if (!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", QCP.equals, flow);
            }
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 币种
        BasedataEdit currencyEdit = this.getControl("currency");
        // Currency, report currency, company and settlement method lists are restricted only to
        // members of the chosen plan system.
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 报告币种
        BasedataEdit reportCurrencyEdit = this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 公司
        BasedataEdit companyEdit = this.getControl("company");
        companyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
        // 结算方式
        BasedataEdit settlementmethodEdit = this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }
            QFilter filter = new QFilter( "bodysystem", QCP.equals, bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            // 隐藏列表界面标题
            showParameter.setShowTitle(false);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ReportFilter custFilterCont = this.getControl("reportfilterap");
        // Without this registration, search events from the filter panel, including those started
        // by the refresh button and by an amount unit change, would not reach search(SearchEvent).
        custFilterCont.addSearchListener(this);


    }

    @Override
    public IReportView getView() {
        // The cast requires this plugin to be bound to a report form; on any other form it throws
        // a ClassCastException.
        return (IReportView)super.getView();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first row of the change set is examined.
        String propName = e.getProperty().getName();
        // 获取属性值
        ChangeData changedata = e.getChangeSet()[0];
        // 获取新值
        Object newValue = changedata.getNewValue();
        // 获取旧值
        Object oldValue = changedata.getOldValue();
        // 值有改变时才执行
        if (oldValue == newValue) {
            // The comparison is by reference, so it returns only when both sides are the same
            // object, such as both null; equal but distinct values go on to the handlers below.
            return;
        }
        if ("bodysystem".equals(propName)) {

            // Clearing the plan system returns here and leaves dependent fields as they are; a new
            // system resets them to defaults (flow NONLIMIT, the new plan version, detail report
            // types off) before initBodySystem fills that system's defaults.
            if(newValue == null){
                return;
            }
            // 切换模型清空字段值
            this.getModel().setValue("reporttype", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("org", null);
            this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
            this.getModel().setValue("subjects", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("company", null);
            this.getModel().setValue("settlementmethod", null);
            this.getModel().setValue("containdetailreporttype", false);
            this.getModel().setValue("plannversion", PlanVersionEnum.NEW_VERSION);
            DynamicObject bodysystem = (DynamicObject) newValue;

            initBodySystem(bodysystem.getPkValue());

        }else if ("dimtype".equals(propName)) {
            // Flow choices are INFLOW, OUTFLOW and NONLIMIT, and the subjects dimension adds
            // BALANCE in front of them.
            FlowEnum[] flows = {FlowEnum.INFLOW, FlowEnum.OUTFLOW, FlowEnum.NONLIMIT};
            if (DimensionType.SUBJECTS.getNumber().equals(newValue)) {
                flows = new FlowEnum[]{FlowEnum.BALANCE, FlowEnum.INFLOW, FlowEnum.OUTFLOW, FlowEnum.NONLIMIT};
            }
            List<ComboItem> comboItems = new ArrayList<>(3);
            for (FlowEnum dimtype : flows) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(dimtype.getValue());
                comboItem.setCaption(new LocaleString(dimtype.getName()));
                comboItems.add(comboItem);
            }

            ComboEdit comboEdit = this.getControl("flow");
            comboEdit.setComboItems(comboItems);
            // Flow goes back to NONLIMIT on each dimension type change, so a flow picked earlier
            // never survives into a combo that may not contain it.
            this.getModel().setValue("flow",FlowEnum.NONLIMIT.getValue());

        }else if ("reporttype".equals(propName) ) {


            DynamicObject reporttype = (DynamicObject) newValue;
            DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");

            // A plan system is required before any report type change is handled.
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin"));
            }

            // Clearing the report type leaves the period as it is.
            if(reporttype == null){
                return;
            }

            // Same latest-period query as initBodySystem plus an enable condition, so disabled
            // period members are never chosen as default.
            QFilter filter = new QFilter("bodysystem", QCP.equals, bodysystem.getPkValue())
                    .and("reporttype",QCP.equals,reporttype.getPkValue());
            //期间类型与报表类型一致
            filter.and("periodtype",QCP.equals,reporttype.getString("orgreportcycle"));
            //剔除未来数据
            filter.and("startdate",QCP.less_equals,new Date());
            //未启用数据不出现
            filter.and("enable",QCP.equals,true);

            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[] {filter}, "longnumber desc");
            if(periodMems!=null && periodMems.size() > 0){
                //当前最大期间,默认当前缺省期间当前期间
                this.getModel().setValue("period",new Long[]{periodMems.get(0).getLong("id")});
            }else{
                // With no matching member the period is cleared, so a period of the previous
                // report type does not remain selected.
                this.getModel().setValue("period",null);
            }



        }else if ("flow".equals(propName)) {

            // Example: with subjects A (inflow) and B (outflow) selected, changing flow to OUTFLOW
            // keeps only B; if none match, subjects is cleared to null. Changing flow to NONLIMIT
            // leaves the selected subjects untouched.
            if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {

                DynamicObjectCollection subjectList = new DynamicObjectCollection();
                for (DynamicObject subject : (DynamicObjectCollection)this.getModel().getValue("subjects")) {
                    if (subject.getString("fbasedataid.flow").equals(newValue))
                        subjectList.add(subject);
                }
                if(subjectList.size() < 1)
                    subjectList = null;

                this.getModel().setValue("subjects",subjectList);
            }

        }else if ("amountunit".equals(propName) ) {
            // Reruns the search so the sheet is rebuilt in the new unit; getAnalysisHeader reads
            // the amount unit from the model.
            ReportFilter control = this.getControl("reportfilterap");
            control.addSearchListener(this);
            control.search();
        }

    }

    @Override
    public void search(SearchEvent evt) {

        // The event's parameters are used directly instead of the cached query parameters that the
        // export path loads.
        ReportQueryParam reportQueryParam = evt.getRepotParam();

        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        boolean success = getAnalysisHeader(reportQueryParam, tAnalysisHeader);
        // On false the required-fields message has been shown and the sheet is left as it was.
        if (!success) {
            return;
        }

        // 加载分析表
        this.getOrCreateReportController().loadAnalysisReport(AnalysisReportType.MULTI, tAnalysisHeader);
        // The amount unit, exchange rate table and exchange rate date are copied from the header
        // back into the model after loading, so the form shows the values the header holds at that
        // point.
        this.getModel().setValue("amountunit", tAnalysisHeader.getAmountUnit().getNumber());
        this.getModel().setValue("exratetable", tAnalysisHeader.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate", tAnalysisHeader.getExchangeRateDate());


        // 设置页面属性
        this.getView().setVisible(true, "flexpanelap","exportexcel");
    }


    /**
     * Creates the controller on first use with this plugin as its view and reuses the same
     * instance for every later search.
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }


    @Override
    public void refreshBook(Book book) {
        // A null book only shows a tip; the cached book and extent stay as they were.
        if (null == book) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前没有定制模板数据，无法进行预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin"));
            return;
        }
        // Extent of the previously drawn sheet from the page cache, 0 before the first render; the
        // index lists built from these values go to ReportInitializationGenerator.
        int maxRow = (Integer) Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        int maxCol = (Integer) Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(invoker, book);
        // 尾指令: 锁定
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // The book is cached for cellValueUpdate, and the largest row and column indices of this
        // book become the extent the next refresh reads.
        FpmPageCacheHelper.setCacheData(this.getView(), "book_pagecache", book);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }


    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Relies on refreshBook having cached a book under "book_pagecache".
        Book book = (Book) FpmPageCacheHelper.getCacheData(this.getView(), "book_pagecache", Book.class);
        List<Cell> updateCells = new ArrayList<>(events.size());

        for (CellValueEvent event : events) {
            Cell cellByCoord = book.getSheet().findCellByCoord(event.getCell().getRow(), event.getCell().getCol());
            // Events whose coordinates match no cell of the cached book are skipped; matching
            // cells get the new display value and only those are sent through
            // UpdateCellInfoGenerator.
            if (cellByCoord != null) {
                cellByCoord.setDisplayValue(event.getNewValue());
                updateCells.add(cellByCoord);
            }
        }

        ISpreadCommand spreadCommand = (new UpdateCellInfoGenerator(false, true, 0, 0, true)).generatorChain(this.getSpreadCommandInvoker(), updateCells);
        spreadCommand.execCommand();

    }


    @Override
    public void showErrMessage(List<String> errMessageList) {
        // A null or empty list shows nothing; several messages are joined with line breaks into
        // one message dialog, for example ["A", "B"] becomes "A\nB", and a single message is shown
        // as an error notification.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                        errMessageList.stream().reduce((a, b) -> {
                            return a + '\n' + b;
                        }).orElseGet(() -> {
                            return "";
                        }), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }

    }

    @Override
    public void showSuccessMessage(String successMessage) {
        // A null message shows nothing.
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }

    }

    @Override
    public IPageCache getCache() {
        // Hands out the view's page cache through the view interface.
        return this.getView().getPageCache();
    }

    /**
     * Fills the header from the report filter values and returns true; returns false and shows one
     * message when a required filter is empty, with the header left untouched in that case.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader tAnalysisHeader) {

        if(Objects.isNull(reportQueryParam)){
            // Only the export path passes null, so it works from the query parameters the report
            // cache holds for this page id.
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(getView().getPageId());
        }

        List<FilterItemInfo> tFilterItems = reportQueryParam.getFilter().getFilterItems();

        // Items with null values are dropped, so a null value and a missing item both read as
        // absent; when a property name repeats, the first value wins.
        Map<String, Object> tFilterItemMap = tFilterItems.stream().filter(v->v.getValue()!=null).collect(Collectors.toMap(FilterItemInfo::getPropName,o -> o.getValue(), (a,b) -> a));

        DynamicObject bodysystem = (DynamicObject) tFilterItemMap.get("bodysystem");
        String dimtype = (String) tFilterItemMap.get("dimtype");
        DynamicObject reporttype = (DynamicObject) tFilterItemMap.get("reporttype");
        DynamicObjectCollection period = (DynamicObjectCollection) tFilterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject) tFilterItemMap.get("reportcurrency");
        String plannversion = (String) tFilterItemMap.get("plannversion");
        DynamicObjectCollection org = (DynamicObjectCollection) tFilterItemMap.get("org");




        // Plan system, dimension type, report type, period, report currency, plan version and
        // organization are all required.
        if (Objects.isNull(bodysystem) || Objects.isNull(dimtype)
                ||Objects.isNull(reporttype)||Objects.isNull(period)||Objects.isNull(reportcurrency)
                ||Objects.isNull(plannversion)||Objects.isNull(org)
        ){

            this.showErrMessage(Collections
                    .singletonList(ResManager.loadKDString("必录项不能为空", "ReportPlanSummaryPlugin_2", "tmc-fpm-formplugin")));
            return false;
        }



        tAnalysisHeader.setBodySystemId(bodysystem.getLong("id"));


        List<Long> periodIds = period.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        tAnalysisHeader.setPeriodId(periodIds);

        // The amount unit comes from the model rather than the filter items, so the value set by
        // an amount unit change or by the previous search is used.
        String amountunit = (String)this.getModel().getValue("amountunit");
        tAnalysisHeader.setAmountUnit(AmountUnit.getByNumber(amountunit));

        // 获取展示条件
        String flow = (String) tFilterItemMap.get("flow");
        boolean containdetailreporttype = (Boolean) tFilterItemMap.get("containdetailreporttype");
        boolean displaycurrency = (Boolean) tFilterItemMap.get("displaycurrency");
        // The optional collections below are turned into id lists only when present; when absent,
        // the matching header setter is not called.
        DynamicObjectCollection subjects = (DynamicObjectCollection) tFilterItemMap.get("subjects");
        DynamicObjectCollection currency = (DynamicObjectCollection) tFilterItemMap.get("currency");
        DynamicObjectCollection company = (DynamicObjectCollection) tFilterItemMap.get("company");
        DynamicObjectCollection settlementmethod = (DynamicObjectCollection) tFilterItemMap.get("settlementmethod");

        tAnalysisHeader.setDimType(dimtype);
        tAnalysisHeader.setFlow(flow);
        tAnalysisHeader.setPlannversion(plannversion);
        tAnalysisHeader.setReportTypeId(reporttype.getLong("id"));
        tAnalysisHeader.setReportCurrency(reportcurrency.getLong("id"));
        tAnalysisHeader.setContainDetailReportType(containdetailreporttype);
        tAnalysisHeader.setDisplaycurrency(displaycurrency);

        if (Objects.nonNull(org)) {
            List<Long> orgIds = org.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            tAnalysisHeader.setOrg(orgIds);
        } else {
            // 无所属组织，筛选当前模型授权的组织
            List<Object> mainReportIds = ModelHelper.getAuthOrgAndViewTypeIdS();
            if (mainReportIds != null && mainReportIds.size() > 0) {
                tAnalysisHeader.setOrg(mainReportIds.stream().map(v->Long.parseLong(v.toString())).collect(Collectors.toList()));
            }
        }
        if (Objects.nonNull(subjects)) {
            List<Long> subjectsIds = subjects.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            tAnalysisHeader.setSubjects(subjectsIds);
        }
        if (Objects.nonNull(currency)) {
            List<Long> currencyIds = currency.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            tAnalysisHeader.setCurrency(currencyIds);
        }
        if (Objects.nonNull(company)) {
            List<Long> companyIds = company.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            tAnalysisHeader.setCompany(companyIds);
        }
        if (Objects.nonNull(settlementmethod)) {
            List<Long> settlementmethodIds = settlementmethod.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            tAnalysisHeader.setSettlementMethod(settlementmethodIds);
        }

        // All required values and any optional id lists have been copied into the header.
        return true;
    }


}
