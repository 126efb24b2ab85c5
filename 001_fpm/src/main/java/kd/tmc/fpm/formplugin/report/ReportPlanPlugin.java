/*
 * Runs a spreadsheet form that shows and edits one plan report, working as the view side of a
 * report controller. When the form is created, `initBaseInfo` copies the stored report's header
 * into the model. The lazily built `ReportManageController` is then asked to load the report, and
 * toolbar, context-menu and status-bar commands are sent through the spread command invoker. The
 * controller talks back through the view methods (`refreshBook`, `updateCell`, `refreshPageDim`,
 * `showErrMessage`), and each edit path updates the controller and the page book cache, then sends
 * a cell command. The page cache carries state between requests: grid extents, the page dimension
 * mapping, the body system id, a pending delete event, the cell behind an open F7 list, and the
 * view-mode flag. Button visibility follows the bill status, the page type and how the form was
 * opened.
 */
package kd.tmc.fpm.formplugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.ShowBillStatusAndCellAcctInfoOnStatusBarGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.cache.impl.PageBookCacheImpl;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Form plugin that is both the spreadsheet plugin and the report view handed to the controller,
 * and also listens for hyperlink clicks on the change record entry.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, HyperLinkClickListener {


    /**
     * Created on first use by `getOrCreateReportController` and kept for the life of this plugin
     * instance. It is released before a refresh and when the form closes.
     */
    private IReportManageController controller;

    /**
     * Page cache key whose value "Y" marks the form as read-only. `checkIfFromView` writes it when
     * the page type is view and reads it on every bind, so the mark outlasts later requests.
     */
    private static final String FORM_VIEW = "FORM_VIEW";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the change record grid are routed to `hyperLinkClick`, which opens the clicked
        // adjustment bill.
        EntryGrid entryGrid = this.getView().getControl("changeentry");
        entryGrid.addHyperClickListener(this);
        // Both entries are written by refreshPageDim, so on the first request they are still
        // absent. Each page dimension F7 is limited to its template dimension's type and member
        // scope within the cached body system.
        String  mapperInfoStr = (String) this.getView().getPageCache().get("page_dim_mapping_cache");
        String  sysId = (String) this.getView().getPageCache().get("system_id_cache");
        // With no mapping cached yet, no F7 filters are attached and only the hyperlink listener
        // is registered.
        Map<String, TemplateDim> mapperInfo = (Map<String, TemplateDim>) FpmSerializeUtil.deserialize(mapperInfoStr,Map.class);
        if (mapperInfo == null) {
            return;
        }
        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        for (Map.Entry<String, TemplateDim> entry : entries){
            // The map keys are field names such as pagedim1 and pagedim2, as produced by
            // `refreshPageDim`, so each key names a basedata control on this form.
            BasedataEdit pageDim =  this.getControl(entry.getKey());
            pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                TemplateDim templateDim = entry.getValue();
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // A missing system id turns into 0L, so the filter still has a numeric value to
                // compare.
                QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                // Limits the list to the ids in the template dimension's member scope, on top of
                // the body system and dimension type checks.
                filter.and("id", "in", templateDim.getMemberScope());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                // Shows the dimension's name in the caption, and the default title is hidden.
                showParameter.setCaption(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", templateDim.getDimensionName()));
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The report id and the smart version flag come from the custom params set by the form
        // that opened this page, as `showSmartGetVersion` does for the smart version.
        super.afterCreateNewData(e);
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        Object isSmartVersionObj = sp.getCustomParam("ISSMARTVER");
        // An absent flag counts as false, so only an explicit true opens the smart-get-value
        // version.
        boolean isSmartVersion = isSmartVersionObj != null && (boolean) isSmartVersionObj;
        // Fills the header fields and returns the stored report, whose template is read below to
        // decide the menu items.
        DynamicObject reportDy = initBaseInfo(reportId);
        if (reportId != null) {
            // The controller loads the report for this page id, so its data stays tied to this
            // form instance.
            this.getOrCreateReportController().loadReport(reportId, this.getView().getPageId(), isSmartVersion);
        }
        // Applied after the header load, so that button visibility depends on the page type passed
        // in.
        permissionContr();
        DynamicObject templateDy = reportDy.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        // Only detail templates get the delete-rows item in the context menu; the confirm flow
        // behind it starts in `deleteRows`.
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(this.getSpreadCommandInvoker());
        String expStatus = ResManager.loadKDString("异常状态","ReportPlanPlugin_5","tmc-fpm-formplugin");
        // Status codes become display names, and an empty model value shows the fallback label in
        // its place.
        String billstatus =(String) Optional.ofNullable(this.getView().getModel().getValue("billstatus"))
                .map(o -> ReportProcessStatus.getNameByVal(o.toString())).orElseGet(() -> expStatus);
        String planstatus = (String)Optional.ofNullable(this.getView().getModel().getValue("planstatus"))
                .map(o -> ReportStatus.getNameByVal(o.toString())).orElseGet(() -> expStatus);
        // The status bar command is appended to the tail of the toolbar chain, so a single
        // `execCommand` runs both in order.
        spreadCommand.appendTailCommand((AbsSpreadCommand) new ShowBillStatusAndCellAcctInfoOnStatusBarGenerator().generatorChain(this.getSpreadCommandInvoker(), billstatus, planstatus));
        spreadCommand.execCommand();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        btnRule();
        visibaleForFromLinkChild();
        checkIfFromView();
        fillChangeRecord();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // A refresh drops the controller's state before `afterDoOperation` reloads the report, and
        // a child lookup is stopped here when no child report exists.
        switch(key) {
            case "refresh":
                this.getOrCreateReportController().release();
                break;
            case "linksearchchild":
                checkHaveChild(args);
                break;
            default:
                break;
        }
    }

    /**
     * 打开报表维度关联方案
     **/
    private void openSmartMappingRule(){
        // Read with a full data entity load so that the nested body system id can be reached.
        Long systemId = this.getModel().getDataEntity(true).getLong("bodysys.id");
        // Looks for one enabled match rule for the collection bill in this body system whose
        // purpose is plan-report fetching.
        DynamicObject dbDataObj = QueryServiceHelper.queryOne("fpm_matchrule", "id,name,number", new QFilter[]{
                new QFilter("businessbill", QCP.equals, "fpm_inoutcollect"),
                new QFilter("bodysys", QCP.equals, systemId),
                new QFilter("fetchpurpose", QCP.equals, MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                new QFilter("enable", QCP.equals, "1")
        });
        // Without such a rule the user sees an error and no form opens.
        if (dbDataObj == null){
            this.getView().showErrorNotification(ResManager.loadKDString("无可用的智能编报取值映射方案。", "ReportPlanPlugin_9","tmc-fpm-formplugin"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_matchrule");
        showParameter.setPkId(dbDataObj.get("id"));
        // The rule opens read-only in a new main tab.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void showInoutColl(){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setAppId("fpm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("fpm_inoutcollect");
        // The list form id is taken from the bill's list configuration, not assumed, so a custom
        // list form for the collection bill is used.
        FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_inoutcollect");
        String listFormId = formConfig.getListFormId();
        showParameter.setFormId(listFormId);
        this.getView().showForm(showParameter);
    }

    private void showSmartGetVersion(){
        Long reportId = (Long)this.getModel().getDataEntity().getLong("reportid");
        // A smart version counts as existing only when at least one main dimension entry of this
        // report has a nonzero plan reference amount.
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{
                new QFilter("maindimentry.planreferenceamt", "!=", BigDecimal.ZERO),
                new QFilter("id", "=", reportId)
        });
        if (!exists){
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据","ReportPlanList_3","tmc-fpm-formplugin"));
            return;
        }
        String caption = this.getView().getFormShowParameter().getCaption();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens this same form class again. The custom params make `afterCreateNewData` load the
        // smart version, and the view page type makes `permissionContr` hide editing buttons along
        // with linkquery and addattach.
        showParameter.setFormId("fpm_reportplan");
        showParameter.setCustomParam("report_id",reportId);
        showParameter.setCustomParam("ISSMARTVER",true);
        showParameter.setCustomParam("pageType","view");
        // The caption puts the current form's caption inside the resource text.
        showParameter.setCaption(ResManager.loadKDString("单据（%s）联查自动取值版本","ReportPlanList_5","tmc-fpm-formplugin",caption));
        this.getView().showForm(showParameter);
    }

    private void trackUp(){
        Long reportId = (Long)this.getModel().getDataEntity().getLong("reportid");
        // Finds collection bills that have any entry pointing to this report id.
        DynamicObjectCollection inOutColl = QueryServiceHelper.query("fpm_inoutcollect", "id",new QFilter[]{
                new QFilter("entryentity.entry_relateplanreportid", "=", reportId)
        });
        // With no such bill, a tip is shown and nothing opens.
        if (CollectionUtils.isEmpty(inOutColl)){
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据","ReportPlanList_3","tmc-fpm-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        String AppId = "fpm";
        showParameter.setAppId(AppId);
        // The app id is also passed as checkRightAppId, so the opened form checks permissions
        // against the same app.
        showParameter.getCustomParams().put("checkRightAppId",AppId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_inoutcollect");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_inoutcollect");
        // Hands over every matching collection bill id as the list the link form shows.
        showParameter.setCustomParam("ENTITY_IDS", inOutColl.stream().map(item -> item.get("id")).collect(Collectors.toList()));
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_inoutcollect");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
        String caption = ResManager.loadKDString("上查采集单","ReportPlanList_6","tmc-fpm-formplugin");
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);

    }

    private void smartGetVal(){
        Long reportId = (Long)this.getModel().getDataEntity().getLong("reportid");
        // The setting is read from the template backup on the stored report, not from the live
        // template.
        DynamicObject dbData = TmcDataServiceHelper.loadSingle("fpm_report", "templatebak", new QFilter[]{
                new QFilter("id","=",reportId)
        });
        String smartValSetStr = dbData.getDynamicObject("templatebak").getString("smartgetvalset");
        // An empty setting means the template has no smart value configuration, so only a tip is
        // shown.
        if (StringUtils.isEmpty(smartValSetStr)){
            this.getView().showTipNotification(ResManager.loadKDString("模板未配置智能编制取值设置","ReportPlanPlugin_11","tmc-fpm-formplugin"));
            return;
        }
        // Only the FILLPLANAMT and REFERENCEVAL settings lead to a confirm box; any other value
        // ends the method without a prompt.
        TemplateSmartGetValSetEnum templateSmartGetValSetEnum = TemplateSmartGetValSetEnum.get(smartValSetStr);
        String msg = "";
        if (templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.FILLPLANAMT){
            msg = ResManager.loadKDString("本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行","ReportPlanPlugin_12","tmc-fpm-formplugin");
            // The callback id joins a fixed prefix with the enum value, and `confirmCallBack`
            // rebuilds the same string to tell the two prompts apart.
            this.getView().showConfirm(
                    ""
                    ,msg,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT, this)
            );
        }else if (templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.REFERENCEVAL){
            msg = ResManager.loadKDString("请确认本次取值后是否联动更新填报计划数？若不需要，则本次仅更新计划参考值","ReportPlanPlugin_13","tmc-fpm-formplugin");
            // This prompt asks a yes/no question where both answers go on; `confirmCallBack` maps
            // Yes to `smartGetVal(true)` and No to `smartGetVal(false)`.
            this.getView().showConfirm(
                    ""
                    ,msg,
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL, this)
            );
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The delete event was serialized into the page cache by `deleteRows`, because the confirm
        // answer arrives in a later request.
        if ("deleterows".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                AskExecuteEvent event = (AskExecuteEvent) FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleterows"), AskExecuteEvent.class);
                this.getOrCreateReportController().deleteRows(event);
            }
        }else if (("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT).equals(callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                this.getOrCreateReportController().smartGetVal(false);
            }
        }else if (("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL).equals(callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                this.getOrCreateReportController().smartGetVal(true);
            }else if (MessageBoxResult.No.equals(result)){
                this.getOrCreateReportController().smartGetVal(false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作编码
        String opKey = args.getOperateKey();
        switch(opKey){
            // Save and submit persist through the controller and then reload the informant into
            // the creator field.
            case "save":
                this.getOrCreateReportController().saveReport();
                afterOpRefreshField("save");
                break;
            case "submit":
                this.getOrCreateReportController().submitReport();
                afterOpRefreshField("submit");
                break;
            case "unsubmit":
                this.getOrCreateReportController().unSubmit();
                break;
            case "refresh":
                Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
                boolean isSmartVersion = isSmartVersionObj != null && (boolean) isSmartVersionObj;
                // Passing null page dimensions leaves the controller to choose them. Link-child
                // and view-mode hiding are then applied again.
                this.getOrCreateReportController().refreshReport(null,this.getView().getPageId(),isSmartVersion);
                visibaleForFromLinkChild();
                checkIfFromView();
                break;
            case "audit":
                this.getOrCreateReportController().audit();
                break;
            case "unaudit":
                // Unaudit changes controller state only when the platform operation succeeded,
                // unlike the other cases here, which run unconditionally.
                if (args.getOperationResult().isSuccess()) {
                    this.getOrCreateReportController().unAudit();
                }
                break;
            case "viewflowwork":
                // The report id is kept in the model as a string, so it is parsed back to Long.
                Long billId = Long.valueOf(getModel().getValue("reportid").toString());
                // Without a configured workflow engine the engine's own error message is shown
                // instead of the flowchart.
                if (!WfConfigurationUtil.canRunWorkflow()) {
                    this.getView().showErrorNotification(WFErrorCode.workflowEngineNotConfiguration().getMessage());
                    break;
                } else {
                    AbstractViewFlowchart vfc = new AbstractViewFlowchart();
                    vfc.setBillId(billId);
                    vfc.setBillIdField("id");
                    vfc.setEntityName("fpm_report");
                    vfc.showFlowchart(this.getView());
                    break;
                }
            case "linksearchchild":
                showListOrOpenChild();
                break;
            // The braces scope `reportId` to this case, because the refresh case declares other
            // locals in the same switch.
            case "exportexcel": {
                Long reportId = this.getModel().getDataEntity().getLong("reportid");
                // Exports only this report's id.
                AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(Collections.singleton(reportId));
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 flags success. item2 is then handed to the download, and on failure it is
                // shown as the single error message.
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
            }
            break;
            case "showmapset":
                openSmartMappingRule();
                break;
            case "smartplangetval":
                smartGetVal();
                break;
            case "trackupop":
                trackUp();
                break;
            case "showsmartgetversion":
                showSmartGetVersion();
                break;
            case "showinoutcoll":
                showInoutColl();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only the two page dimension fields trigger a reload.
        switch (propName) {
            case "pagedim1":
            case "pagedim2": {
                Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
                boolean isSmartVersion = isSmartVersionObj != null && (boolean) isSmartVersionObj;
                // Reloads the report for the org plus the chosen page dimension members.
                // `refreshPageDim`, when called with isChange, writes these fields without firing
                // this event again.
                this.getOrCreateReportController().refreshReport(this.getPageDimMemberIds(),this.getView().getPageId(),isSmartVersion);
            }
            break;
            default :
                break;
        }
    }


    @Override
    public IPageCache getCache() {
        // Exposes the form's page cache to the controller through the view interface.
        return this.getView().getPageCache();
    }

    /**
     * 刷新报表列表
     */
    @Override
    public void refreshBook(Book book) {
        // A null book means no template data, so an error is shown and neither the spread nor the
        // cache is touched.
        if (null == book){
            String msg = ResManager.loadKDString("当前没有定制模板数据，无法进行预览。", "TemplateManageBasePlugin_0","tmc-fpm-formplugin");
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        // The extent cached from the previous book, or 0 on the first call, is the scope given to
        // the initialization command before the new extent is stored.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(),"maxrow", Integer.class))
                .map(o->o).orElseGet(()->0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(),"maxcol", Integer.class))
                .map(o->o).orElseGet(()->0);
        // Turns the previous maximum row and column into lists of indices for the generator.
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();
        // Buffers the whole book for this page and the current page dimension members, so later
        // cell lookups can find cell types.
        PageBookCacheImpl bookCache = this.createBookCache("refreshBook");
        bookCache.bufferBook(book);
        // Stores the new largest row and column index. Each `max().get()` needs the sheet to have
        // at least one row and one column.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * 更新单元格数据和单元格跟踪信息
     *
     * @param cells
     */
    @Override
    public void updateCell(List<Cell> cells) {
        // Times the two steps and prints a summary, which helps when a large batch of cells is
        // slow to update.
        StopWatchWithSummary watch = StopWatchWithSummary.createStarted();
        watch.nextStep("更新单元格缓存");
        // The cache is updated first, which also copies each cell's type from the cached cell, so
        // the command below works with typed cells.
        this.updateBookCache(cells);
        watch.nextStep("更新单元格指令");
        // Sends the changed cells to the spread through one command chain.
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true).generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
        watch.printSummary();
    }

    @Override
    protected String getSpreadKey() {
        // Key of the spread control on this form; `spreadF7LookUpData` also uses it to call the
        // client.
        return "spreadap";
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        // Null or empty lists show nothing.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            // Several messages share one message box, joined by newlines; for example ["A","B"] is
            // shown as "A\nB". A single message becomes an error notification.
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                        errMessageList.stream().reduce((a, b) -> a+'\n'+b).orElseGet(()->""), MessageTypes.Default);
            } else if(errMessageList.size() == 1){
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
    }

    /**
     * 删除行
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        // The params are zero-based row indices from the spread's ask event.
        List<Integer> rows = (List<Integer>) event.getParams();
        String tipMsg = "";
        // Row 0 is the header row, and its presence adds a note that the header is not deleted.
        if (rows.contains(0)){
            tipMsg = ResManager.loadKDString("(标头行不删除)","ReportPlanPlugin_14","tmc-fpm-formplugin");
        }
        // The event is kept in the page cache for `confirmCallBack`, which deletes the rows only
        // after a Yes.
        this.getView().getPageCache().put("deleterows", FpmSerializeUtil.serialize(event));
        // Rows are shown one-based, so params [0,3] read as "1,4" followed by the header note.
        this.getView().showConfirm(""
                ,ResManager.loadKDString("确定删除%s行%s吗?","ReportPlanPlugin_6","tmc-fpm-formplugin",rows.stream().map(o-> String.format("%s",o+1))
                                .collect(Collectors.joining(",")),tipMsg),
                MessageBoxOptions.YesNo, ConfirmTypes.Default,new ConfirmCallBackListener("deleterows", this)
        );
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    @Override
    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        // Sends formula cells straight to the spread; no cache or controller update is involved.
        new CellFormulaCmdChain(this.getSpreadCommandInvoker(), null, formulaCells).execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        StopWatchWithSummary watch = StopWatchWithSummary.createUnstarted();
        // Reads the extents stored by `refreshBook` or by an earlier call of this method.
        int maxRow = (int)FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class);
        int maxCol = (int)FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class);
        // First pass: events on F7, dropdown or multi-type widget cells, going by the cached cell
        // type, are copied as new cells holding the new value and given to the controller's copy
        // handling.
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull).filter(o -> {
            Cell cellByCoord = this.createBookCache("cellValueUpdate-lambda")
                    .getCellByRowAndCol(o.getCell().getRow(), o.getCell().getCol());
            if (cellByCoord == null){
                return false;
            }
            CellTypeEnum cellType = cellByCoord.getCellType();
            return cellType == CellTypeEnum.F7WIDGET||CellTypeEnum.DOWNBOXWIDGET == cellType||CellTypeEnum.MUTITYPEWIDGET == cellType;
        }).map(o->new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue())).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)){
            this.getOrCreateReportController().copyDataHandle(copyDataBaseCellSources);
        }
        // Second pass over all events, including those already handled in the first pass.
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            Cell originCell = this.createBookCache("cellValueUpdate-for")
                    .getCellByRowAndCol(event.getCell().getRow(), event.getCell().getCol());
            // A cell missing from the cache lies outside the known book and only widens the
            // extent. For example, with maxRow 10 an event on row 12 raises maxRow to 12.
            if (originCell == null){
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
                continue;
            }
            CellTypeEnum cellType = originCell.getCellType();
            // Widget cells were handled in the first pass, and summary cells are skipped, so
            // neither goes through the value-update factory.
            if (cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType||CellTypeEnum.MUTITYPEWIDGET == cellType || originCell.isSummary()){
                continue;
            }
            try {
                CellUpdateResult updateCellInfo = null;
                // The factory picks an updater from the event and the cached cell; its result
                // carries the updated cell and any error text.
                updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // Any failure aborts the whole batch as a business exception carrying the same
                // message, before the controller sees any cell.
                throw new KDBizException(e.getMessage());
            }
        }
        // Every non-empty error message is collected and shown through `showErrMessage`.
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg()))
                .map(CellUpdateResult::getErrMsg)
                .collect(Collectors.toList());
        this.showErrMessage(failureMsgs);
        // Cells are taken from every non-null result and passed to the controller in one call.
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(updateCells)) {
            this.getOrCreateReportController().updateReportData(updateCells);
        }
        // The extents, possibly widened above, are written back for the next edit.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", maxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", maxCol);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // This action id is the one set by `spreadF7Click` on the F7 list window.
        if ("spreadjs_f7winclose_callback".equals(key)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            // Closing the list without picking a row changes nothing.
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            // Only the first selected primary key is used.
            Long id = (Long) returnData.getPrimaryKeyValues()[0];
            // The cell was cached by `spreadF7Click`; its widget value names the entity to load
            // the chosen record from.
            Cell cell = (Cell) FpmSerializeUtil.deserialize(this.getPageCache().get("cell_pagecache"),Cell.class);
            DynamicObject selectDataDy = BusinessDataServiceHelper.loadSingle(id, cell.getWidgetValue().toString(), "id,name");
            // The record's name is displayed, while the id becomes both the new value and the
            // value.
            cell.setDisplayValue(selectDataDy.getString("name"));
            cell.setNewValue(id);
            cell.setValue(id);

            // Order is controller, then book cache, then spread command, so report data, cache and
            // display all carry the chosen value.
            this.getOrCreateReportController().updateReportData(Collections.singletonList(cell));
            this.updateBookCache(Collections.singletonList(cell));
            ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(
                    this.getSpreadCommandInvoker(), Collections.singletonList(cell));
            spreadCommand.execCommand();
        }
    }

    /**
     * 刷新附表公共的维度控件
     *
     * @param reportCalcVals
     * @param isChange
     */
    @Override
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        // Maps field names to template page dimensions; the org dimension gets no field because it
        // is shown as the report org.
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            if (templateDim.getDimType() != DimensionType.ORG){
                // Non-org dimensions are numbered in template order. With page dims [ORG, A, B], A
                // maps to pagedim1 and B to pagedim2.
                String pageDimSign = String.format("pagedim%s", count++);
                mapper.put(pageDimSign, templateDim);
            }
        }
        // Both fields start hidden, and only those matched by a calc value below are shown again.
        this.getView().setVisible(false, new String[]{"pagedim1", "pagedim2"});
        // Each calc value's member id is looked up in the mapped dimensions' member scopes; the
        // first dimension that contains it takes the value.
        for (ReportCalcVal reportCalcVal: reportCalcVals){
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject)this.getModel().getValue("reportorg");
                if (ids.contains(id)) {
                    // A member equal to the report org id stays hidden, while any other matched
                    // member makes its field visible.
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    this.getView().setVisible(!bool, new String[]{sign});
                    BasedataEdit control = this.getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()));
                    // When called for a change, the value is set without a property change event,
                    // so `propertyChanged` does not reload the report again.
                    if (isChange){
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, id);
                    }else{
                        this.getView().getModel().setValue(sign, id);
                    }
                    break;
                }
            }
        }
        // Cached for `registerListener`, which on the next request limits each field's F7 to its
        // dimension and body system.
        this.getView().getPageCache().put("page_dim_mapping_cache",FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache",reportTemplate.getSystemId().toString());
    }

    @Override
    public void refreshPageControl() {
        // Lets the controller reapply the status-based button rules, for example after a submit or
        // audit changes the bill status.
        this.btnRule();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Releases controller state and drops this page's cached book when the form closes.
        this.getOrCreateReportController().release();
        this.createBookCache("beforeClosed").destroy();
    }

    private void btnRule(){
        SpreadCommandInvoker spreadCommandInvoker = this.getSpreadCommandInvoker();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pageType");
        // View pages keep whatever visibility `permissionContr` set, and no status rules apply.
        if ("view".equals(pageType)){
            return;
        }
        Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
        // The bill status is read from the stored report, not the model, so it reflects the latest
        // saved state.
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("fpm_report"));
        String billStatus = reportDy.getString("billstatus");
        // Save is hidden first and shown again only in the saved status; other statuses only get
        // this hide.
        this.getView().setVisible(Boolean.FALSE, "save");
        if(BillStatusEnum.SAVE.getValue().equals(billStatus)){
            this.getView().setEnable(Boolean.TRUE, "submit");
            this.getView().setEnable(Boolean.FALSE, "audit");
            this.getView().setVisible(false, "audit", "unaudit", "unsubmit");
            this.getView().setVisible(true, "submit", "save", "smartplangetval");
        }
        else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)){
            // Submitted and audited reports lock Sheet1, so cells cannot be edited in those
            // statuses.
            new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true).execCommand();
            this.getView().setEnable(Boolean.FALSE, "submit", "unaudit");
            this.getView().setEnable(Boolean.TRUE, "audit", "unsubmit");
            this.getView().setVisible(true, "audit", "submit", "unsubmit");
            this.getView().setVisible(false, "unaudit", "save", "smartplangetval");
        }
        else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true).execCommand();
            this.getView().setEnable(Boolean.FALSE, "audit", "submit", "unsubmit");
            this.getView().setEnable(Boolean.TRUE, "unaudit");
            this.getView().setVisible(true, "audit", "unaudit");
            this.getView().setVisible(false, "submit", "unsubmit", "save", "smartplangetval");
        }
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // A position outside the cached book has no cell, so no lookup data is sent.
        Cell cell = this.createBookCache("spreadF7LookUpData").getCellByRowAndCol(args.getR(), args.getC());
        if(cell==null){return;}
        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;
        if (cellType == CellTypeEnum.F7WIDGET) {
            // For F7 cells the widget value names the entity to query, and a blank name sends
            // nothing.
            Object billSign = cell.getWidgetValue();
            if (billSign == null || billSign.toString().isEmpty()) {
                return;
            }
            // Controller filters for this cell plus the trimmed text the user typed narrow the
            // query.
            List<QFilter> f7Filters = ((ReportManageController) this.getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
            DynamicObjectCollection elements = QueryServiceHelper.query
                    (billSign.toString(), "id,number,name", f7Filters.toArray(new QFilter[0]));
            params = new ArrayList<>(elements.size());
            // Each candidate row is sent as [id, number, name].
            for (DynamicObject element : elements) {
                List<Object> param = new ArrayList<>();
                param.add(element.getString("id"));
                param.add(element.getString("number"));
                param.add(element.getString("name"));
                params.add(param);
            }
        }else if(cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET){
            // For dropdown and multi-type cells the widget value is a map of keys to values. Each
            // entry is sent as [value, value, key], so value fills both the id and the number
            // slots.
            Map<String, Object> comboxValues = (Map<String, Object>)cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for (Map.Entry<String, Object> entry : entries){
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }

        // Other cell types send a null data list with the row and column.
        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Calls the client spread control's setLookupData method with the rows and position.
        iClientViewProxy.invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[]{f7Params});
    }

    /**
     * 单元格f7点击
     * @param row
     * @param col
     */
    @Override
    public void spreadF7Click(int row, int col) {
        Cell cell = this.createBookCache("spreadF7Click").getCellByRowAndCol(row, col);
        if(cell==null){return;}
        // A cell without a widget value has no entity to list, so nothing opens.
        String billSign = (String) Optional.ofNullable(cell.getWidgetValue()).map(o->o.toString()).orElseGet(()->null);
        if (EmptyUtil.isEmpty(billSign)){
            return;
        }
        // Builds a single-select list form for the entity named by the widget value.
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        // Controller filters for this cell are added to the list's own filters, with no search
        // text.
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        List<QFilter> f7Filters = ((ReportManageController) this.getOrCreateReportController()).getF7Filter(row, col, null);
        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);
        // The cell is cached so that `closedCallBack` can fill in the chosen record after the list
        // closes.
        this.getPageCache().put("cell_pagecache",FpmSerializeUtil.serialize(cell));
    }

    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Nothing is filled back when both name and number are empty.
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())){
            return;
        }
        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        // A zero id falls back to the number; for example id "0" with number "CNY" stores "CNY" as
        // the value.
        value = !Long.valueOf(value.toString()).equals(0L) ? value :arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);
        // The controller receives the cell before the spread display is updated.
        this.getOrCreateReportController().updateReportData(Collections.singletonList(cell));

        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(
                this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }

    /** 获取或创建报表控制器 */
    protected IReportManageController getOrCreateReportController() {
        // Built once per plugin instance and given this plugin as its view, so later calls reuse
        // the same controller state.
        if (null == controller){
            Long reportId = (Long) Optional.ofNullable(this.getView().getModel().getValue("reportid")).
                    map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
            this.controller = new ReportManageController(this);
        }
        return controller;
    }

    //初始化基本数据
    private DynamicObject initBaseInfo(Long reportId){
        IDataModel dataModel = this.getView().getModel();
        // The id is stored as a string field in the model, and other methods parse it back with
        // `Long.valueOf`.
        dataModel.setValue("reportid",String.valueOf(reportId));
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        dataModel.setValue("bodysys", reportDy.getDynamicObject("bodysys"));
        dataModel.setValue("reportorg",reportDy.getDynamicObject("reportorg"));
        dataModel.setValue("reportperiod",reportDy.getDynamicObject("reportperiod"));
        dataModel.setValue("name", reportDy.getString("name"));
        Object informant = reportDy.get("informant");
        // Creator shows the report's informant, and is left unchanged when the report has none.
        if (informant != null){
            dataModel.setValue("creator", reportDy.get("informant"));
        }
        DynamicObjectCollection curMemberCol = reportDy.getDynamicObjectCollection("currencyrange");
        if (curMemberCol == null || curMemberCol.size() == 0) {
        } else {
            dataModel.setValue("currencyrange", curMemberCol);
        }

        dataModel.setValue("company", reportDy.getDynamicObject("company"));
        DynamicObject templateDy = reportDy.getDynamicObject("templatebak");
        // The amount unit comes from the template backup.
        String amtUnit = templateDy.getString("amountunit");
        dataModel.setValue("amtunits", amtUnit);
        // The FROMPARENT unit is replaced by the parent template's unit.
        if (AmountUnitEnum.FROMPARENT.getValue().equals(amtUnit)){
            DynamicObject parentTemplate = reportDy.getDynamicObject("parenttemplate");
            dataModel.setValue("amtunits", parentTemplate.getString("amountunit"));
        }

        // Only main-table reports show the child lookup button, and the report type is "0" for
        // main tables and "1" otherwise.
        boolean isMainTable = templateDy.getBoolean("ismaintable");
        this.getView().setVisible(isMainTable, "linksearchchild");
        String reportType = isMainTable ? "0" : "1";
        dataModel.setValue("reporttype", reportType);
        // Bill and plan status are copied so that `afterCreateNewData` can show their names on the
        // status bar.
        dataModel.setValue("billstatus", reportDy.get("billstatus"));
        dataModel.setValue("planstatus", reportDy.get("planstatus"));
        return reportDy;
    }

    private void permissionContr(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pageType");
        // Only the write page type shows the editing buttons; any other value, or no value, hides
        // them.
        if ("write".equals(pageType)) {
            this.getView().setVisible(true, "save", "submit", "audit", "moreaction", "smartplangetval");
        } else {
            this.getView().setVisible(false, "save", "submit", "audit", "moreaction", "smartplangetval");
            Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
            boolean isSmartVersion = isSmartVersionObj != null && (boolean) isSmartVersionObj;
            // The smart version view also hides linkquery and addattach.
            if (isSmartVersion){
                this.getView().setVisible(false, "linkquery", "addattach");
            }
        }
    }

    /**
     * 更新单元格缓存
     * @param cells
     */
    private void updateBookCache(List<Cell> cells){
        PageBookCacheImpl bookCache = this.createBookCache("updateBookCache");
        for (Cell cell : cells) {
            // Each incoming cell takes its type from the cached cell at the same position, so
            // every incoming cell must already exist in the cache.
            Cell findCell = bookCache.getCellByRowAndCol(cell.getRow(), cell.getCol());
            cell.setCellType(findCell.getCellType());
        }
        bookCache.updateBook(cells);
    }

    private List<Long> getPageDimMemberIds(){
        // Report org first, then the chosen page dimension members. For example, org 100, empty
        // pagedim1 and pagedim2 of 200 give [100, 200].
        List<Long> pageDimMemberIds = new ArrayList<>(2);
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimMemberIds.add(reportOrgId);
        // An empty page dimension field is skipped rather than added as null.
        Long pageDimId1 = (Long)Optional.ofNullable((DynamicObject) this.getView().getModel().getValue("pagedim1")).map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if (pageDimId1 != null){
            pageDimMemberIds.add(pageDimId1);
        }
        Long pageDimId2 = (Long)Optional.ofNullable((DynamicObject) this.getView().getModel().getValue("pagedim2")).map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if (pageDimId2 != null){
            pageDimMemberIds.add(pageDimId2);
        }
        return pageDimMemberIds;
    }

    private PageBookCacheImpl createBookCache(String methodName) {
        // A new cache object is made on each call from the page id and the current page dimension
        // members, and the method name only labels it.
        return new PageBookCacheImpl(this.getView().getPageId(), String.format("%s-%s", "ReportPlanPlugin", methodName),methodName, this.getPageDimMemberIds());
    }

    private void afterOpRefreshField(String opName){
        IDataModel dataModel = this.getView().getModel();
        Long reportId = Optional.ofNullable(this.getView().getModel().getValue("reportid")).
                map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        // A missing report id, read as 0, skips the reload.
        if (reportId.compareTo(0L) == 0){
            return;
        }
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        // Refreshes the creator from the stored informant after save or submit.
        Object informant = reportDy.get("informant");
        if (informant != null){
            dataModel.setValue("creator", reportDy.get("informant"));
        }
    }

    private void checkHaveChild(BeforeDoOperationEventArgs args){
        Long reportId = Long.valueOf(getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = getSubReport(reportMain);
        // Cancelling here keeps `afterDoOperation` from running its lookup when no child report
        // exists.
        if (Objects.isNull(ids) || ids.length == 0) {
            this.getView().showTipNotification("没有关联数据");
            args.setCancel(true);
        }
    }

    private DynamicObject[] getSubReport(DynamicObject reportMain){
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");
        // A report without body system or template backup has no children to find.
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)){
            return null;
        }
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)){
            return null;
        }
        // The report's periods are kept only when they are period dimension members of this body
        // system, and are then fully loaded to get their start dates.
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[]{new QFilter("id", QCP.in, periodObjArr)
                        , new QFilter("dimtype", QCP.equals, DimsionEnums.PERIOD.getNumber())
                        , new QFilter("bodysystem", QCP.equals, bodySysDy.getPkValue())
                });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        // The period with the earliest start date is used; for periods starting in January and
        // February, January is picked.
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).sorted(Comparator.comparing(ReportPlanPlugin::getPeriodCompareDate)).findFirst();
        if (!optional.isPresent()){
            return null;
        }
        DynamicObject periodDy = optional.get();
        // Child reports have this template's id as their parent template, the earliest period and
        // the same report org.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{
                new QFilter("parenttemplate.id",QCP.equals,Long.valueOf(templateDy.getLong("templateid"))),
                new QFilter("reportperiod",QCP.equals,periodDy.getPkValue()),
                new QFilter("reportorg",QCP.equals,reportOrg.getPkValue())
        });
        return ids;
    }

    /**
     * 联查子表
     */
    private void showListOrOpenChild(){
        Long reportId = Long.valueOf(getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = getSubReport(reportMain);
        // With no child reports the method returns quietly, since `checkHaveChild` has already
        // shown the tip.
        if (Objects.isNull(ids) || ids.length == 0){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        String AppId = "fpm";
        FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
        // The current form's app id, when set, replaces "fpm" for both the target app and the
        // permission check.
        if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())) {
            AppId = currentFormParameter.getAppId();
        }
        showParameter.setAppId(AppId);
        showParameter.getCustomParams().put("checkRightAppId",AppId);
        showParameter.setStatus(OperationStatus.VIEW);
        // In the fpm app the child list opens in a new main tab, and in any other app as a modal.
        showParameter.getOpenStyle().setShowType(StringUtils.equalsIgnoreCase("fpm", AppId) ? ShowType.MainNewTabPage : ShowType.Modal);
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
        // Hands over the child report ids as the list to show.
        showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(ids).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT.getType().getName());
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
        String caption = ResManager.loadKDString("单据(%s)联查子表", "ReportPlanPlugin_10","tmc-fpm-formplugin", reportMain.getString("billno"));
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
        // Sort key for choosing the earliest period.
        return dynamicObject.getDate("startdate");
    }

    private void visibaleForFromLinkChild(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean fromLinkSearchChild = (Boolean)formShowParameter.getCustomParam("param_from_link_search_child");
        // Only an explicit true from the opening form hides the editing buttons.
        if (Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild){
            this.getView().setVisible(Boolean.FALSE, "save","submit","audit","addattach","moreaction", "smartplangetval");
        }
    }

    private void checkIfFromView(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String customParam = (String)formShowParameter.getCustomParam("pageType");
        // The view page type sets the page cache flag once, and the check below reads the flag, so
        // the hiding lasts even when later requests run this again.
        if (Objects.equals(customParam,"view")){
            this.getView().getPageCache().put(FORM_VIEW, "Y");
        }
        if (Objects.equals(this.getView().getPageCache().get(FORM_VIEW), "Y")){
            this.getView().setVisible(Boolean.FALSE, "save","submit","audit", "smartplangetval");
        }
    }

    private void fillChangeRecord(){
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        // The `like` query matches the id as any substring of the stored id list.
        DynamicObject[] changeRecordArr = TmcDataServiceHelper.load(
                "fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,modifytime,originalreportids",
                new QFilter[]{new QFilter("originalreportids", "like", "%"+ reportId +"%")}
        );
        // The entry is cleared first, so rebinding never duplicates rows.
        this.getModel().deleteEntryData("changeentry");
        for (int i=0; i<changeRecordArr.length;i++){
            DynamicObject changeRecord = changeRecordArr[i];
            // Splitting on non-digits keeps only exact id matches. With "12,123" stored, report 12
            // matches, while report 2 passes the `like` query but is skipped here.
            if (!Arrays.asList(changeRecord.getString("originalreportids").split("\\D+")).contains(String.valueOf(reportId))) {
                continue;
            }
            int newEntryRow = this.getModel().createNewEntryRow("changeentry");
            getModel().setValue("changeid", changeRecord.getLong("id"), newEntryRow);
            getModel().setValue("changeno", changeRecord.get("billno"), newEntryRow);
            getModel().setValue("changecreator", changeRecord.get("creator"), newEntryRow);
            getModel().setValue("changecreatdate", changeRecord.get("modifytime"), newEntryRow);
            // An empty adjust reason is shown as "-".
            getModel().setValue("changereason", StringUtils.isEmpty(changeRecord.getString("adjustreason")) ? "-":changeRecord.get("adjustreason"), newEntryRow);
        }
        this.getView().updateView("changeentry");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Object changeId = this.getModel().getValue("changeid", rowIndex);
        // Rows without an adjustment id open nothing.
        if (!kd.bos.orm.util.StringUtils.isEmpty(changeId)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(changeId);
            billShowParameter.setFormId("fpm_reportplan_adjust");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The adjustment bill opens in a new main tab in edit status.
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }
}
