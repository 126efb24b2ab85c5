/*
 * Drives the report plan (fpm_report) list: it checks operations before they run, reacts to their
 * results, and limits the filter panel and the data to the user's authorized organizations. A
 * submit that includes non-initial detail-template reports is cancelled and confirmed through a
 * dialog. Answering Yes runs submitop again with submitConfirmFlag raised, so the check is skipped
 * the second time. The model and reporting-org combos, the F7 pickers and setFilter all start from
 * the authorized org ids. The chosen model id lives in the field currModelId and is copied to the
 * page cache key currModelId so later events can read it. After a successful adjust, track-down or
 * modify-declare-time operation, a follow-up form opens.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.common.constant.FpmEntityConst;
import kd.tmc.fpm.common.constant.ReportInfoConstant;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.CollectionUtils;

public class ReportPlanList extends AbstractListPlugin {

    /**
     * Filter container arguments, saved on every init so filterContainerSearchClick can rebuild
     * the combos; null until filterContainerInit has run.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Current model (body system) id. It is set from the first authorized model on first init or
     * from the model filter on search, and read back from page cache before F7 selection; null or
     * empty means no model, which leaves the org choices empty.
     */
    Object currModelId = null;
    /**
     * True only while confirmCallBack reruns submitop after the user answered Yes, so
     * beforeDoOperation lets that run through instead of asking again.
     */
    private boolean submitConfirmFlag = false;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitop":
                // Reports are reloaded by the selected bill numbers to read initflag and the
                // template type, which the row info does not carry.
                List<String> billNoList = getSelectedRows().stream().map(o -> o.getBillNo()).collect(Collectors.toList());
                DynamicObjectCollection currReportDyColl = QueryServiceHelper.query("fpm_report", "initflag,template.templatetype,billno",
                        new QFilter[]{new QFilter("billno", "in", billNoList)});
                //获取非初始化的明细表编号
                List<String> detAndUnPlanBillNoList = currReportDyColl.stream().filter(item ->
                        !item.getBoolean("initflag") && item.getString("template.templatetype").equalsIgnoreCase(TemplateTypeEnum.DETAIL.getValue()))
                        .map(i -> i.getString("billno")).collect(Collectors.toList());
                // If any selected report is a non-initial detail report, the submit is cancelled
                // and a Yes/No dialog lists those bill numbers; the answer returns to
                // confirmCallBack under id submitop. Example: selecting A (initial) and B
                // (non-initial detail) cancels the submit and asks about B only.
                if (!this.submitConfirmFlag && CollectionUtils.isNotEmpty(detAndUnPlanBillNoList)) {
                    this.getView().showConfirm("", ResManager.loadKDString("所选计划表中包含零申报的明细表【%s】，确认是否需提交审批?",
                            "ReportPlanPlugin_8",
                            "tmc-fpm-formplugin", String.join(",", detAndUnPlanBillNoList)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submitop", this));

                    args.setCancel(true);
                }
                break;
            case "trackdownchange":
                // Track-down shows changes for a single report, since afterDoOperation reads only
                // the first success id; more than one selected row cancels with a tip.
                if (getSelectedRows().size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查", "ReportPlanList_1", "tmc-fpm-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes reruns submitop with the flag raised and lowers it once the call returns; No leaves
        // the submit cancelled.
        if ("submitop".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.submitConfirmFlag = true;
                getView().invokeOperation("submitop");
                this.submitConfirmFlag = false;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // For these four workflow operations, ids that produced error or validation messages are
        // removed from the success id list before the list refreshes. Example: success ids [1,2,3]
        // with an error on 2 leave [1,3].
        if ("submitop".equals(operateKey) || "unsubmit".equals(operateKey)
                || "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                List<Long> errIdList = allErrorOrValidateInfo.stream().map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
                operationResult.getSuccessPkIds().removeAll(errIdList);
            }
            IListView view = (IListView) this.getView();
            view.refresh();
        } else {
            if ("adjust".equals(operateKey) && operationResult.isSuccess()) {
                showChangeRecordBill(operationResult);
            }else if ("trackdownchange".equals(operateKey) && operationResult.isSuccess()) {
                // Only the first successful id is used, and its bill number is looked up in the
                // result's bill number map by the id's string form.
                Object id = operationResult.getSuccessPkIds().get(0);
                showListOrOpenChild(id, (String)operationResult.getBillNos().get(id.toString()));
            } else if ("modifydeclaretime".equals(operateKey) && operationResult.isSuccess()) {
                // A modal form receives every successful id. Its close callback id is the
                // operation key, which closedCallBack matches to refresh the list.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FpmEntityConst.ENTITY_FPM_MODIFYDECLARETIME);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam(ReportInfoConstant.PAGE_MODIFYDECLARETIME, operationResult.getSuccessPkIds());
                showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
                this.getView().showForm(showParameter);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("modifydeclaretime".equals(closedCallBackEvent.getActionId())) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * Saves the arguments on every call but fills the combos only once per page, guarded by the
     * init page-cache key; later rebuilds come from filterContainerSearchClick.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        initArgs = args;
        if (this.getPageCache().get("init") == null) {
            this.getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    /**
     * Fills the model combo with the models of the user's authorized org members, and the
     * reporting-org combo with enabled org members of the current model. Members are matched by
     * sourceid against the authorized org ids and limited to enabled body systems.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        // 查询有权限的组织对应的成员
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(),
                "fpm", "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query(
                "fpm_member",
                "id,bodysystem",
                new QFilter[]{qFilter});
        // These are member ids, not source org ids; they become the id condition for the
        // reporting-org combo.
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The first loaded model becomes currModelId only when none is set, so a model chosen
            // by search survives rebuilds. In F7 view mode the method returns before setting a
            // default or filling combos, which also skips every later column.
            if (fieldName.startsWith("bodysys")) {
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData
                        = TmcDataServiceHelper.load(bodySystemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                if (authModelData.length > 0) {
                    if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    this.getPageCache().put("currModelId", currModelId.toString());
                    if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // Items are set even when no model was loaded, which gives an empty combo.
                commonFilterColumn.setComboItems(initModelItemsList(authModelData));
            }
            // Reporting-org items need a current model; without one the combo is emptied and the
            // method returns, so no later column is processed.
            if (fieldName.startsWith("reportorg")) {
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
                // Members are narrowed to the current model and the org dimension type.
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                commonFilterColumn.setComboItems(initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }

        }
    }

    /**
     * A model field in the custom filters updates currModelId and its cached copy. A declare start
     * range wider than 365 days raises tipFlag and returns without rebuilding the combos.
     * Otherwise the combos are rebuilt from the saved initArgs, so the org list follows the chosen
     * model.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList  = filterValue.get("customfilter");
        // tipFlag is reset on every search, so a range that was too wide earlier no longer empties
        // the list.
        this.getPageCache().put("tipFlag","false");
        if(customFilterList  != null){
            for (Map<String, List<Object>> map : customFilterList ) {
                // Only the first FieldName and first Value entries are read, and an empty entry
                // becomes an empty string.
                String fieldName = (map.get("FieldName").size() > 0) ? map.get("FieldName").get(0).toString() : "";
                String value = (map.get("Value").size() > 0) ? map.get("Value").get(0).toString() : "";
                if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                    currModelId = value;
                    this.getPageCache().put("currModelId", currModelId.toString());
                }
                //自定义申报开始日期不能超过365天
                if (fieldName.startsWith("declarestartdate")) {
                    this.getPageCache().put("tipFlag","false");
                    // A range needs two values, both parsed as yyyy-MM-dd. The check is strictly
                    // greater, so ends 400 days apart trigger the tip while 365 days apart do not.
                    if(map.get("Value").size() > 1){
                        Object startDateStr = map.get("Value").get(0);
                        Object endDateStr = map.get("Value").get(1);
                        Date startDate = DateUtils.stringToDate((String) startDateStr,"yyyy-MM-dd");
                        Date endDate = DateUtils.stringToDate((String) endDateStr,"yyyy-MM-dd");
                        int diffDays = DateUtils.getDiffDays(startDate, endDate);
                        if(diffDays > 365){
                            this.getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fbp-formplugin"));
                            this.getPageCache().put("tipFlag","true");
                            return;
                        }
                    }

                }

            }
        }
        initFilterItem(initArgs);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 查询关联下级打开的列表：点击的单据在 fpm_linksubreport 的页签中打开
        if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"))) {
            // The platform's default open is cancelled; the clicked row's report is loaded by its
            // primary key and handed to LinkSearchSubFormHelper.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            LinkSearchSubFormHelper.showForm(this.getView(),
                    TmcDataServiceHelper.loadSingle(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue(), "fpm_report"), null, null);
        }
    }

    /**
     * 界面F7下拉初始查询过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Repeats the authorized member lookup but without the enabled-body-system condition that
        // initFilterItem uses. currModelId is then read back from the page cache, where init and
        // search store it.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(),
                "fpm", "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query(
                "fpm_member",
                "id,bodysystem",
                new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        currModelId = this.getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        // Model pickers are limited to the models of those members; the condition is added to the
        // existing filters.
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }
        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable", "=", "1"));
            // With no current model, the org picker filters on body system -1 instead of a real
            // id. In both cases the existing filters are cleared and replaced by this list.
            if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", Integer.valueOf(-1)));
            } else {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }
    }

    /**
     * Turns each loaded model into a combo item with its name as caption and id as value; a null
     * or empty array gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        if (authModelData != null && authModelData.length > 0) {
            for (DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Loads members matching the filters and builds items the same way, with the name as caption
     * and the id as value.
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (load != null && load.length > 0) {
            for (DynamicObject dim : load) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 只查询有权限组织的数据
        List<QFilter> qFilters = e.getQFilters();
        // 查询关联下级打开的列表只保留自己的过滤条件
        LinkSearchSubFormHelper.removeListFilterContainerFilters((ListShowParameter) this.getView().getFormShowParameter(), qFilters);
        // The org condition is added after the link-search cleanup, so that cleanup cannot drop
        // it.
        qFilters.add(new QFilter("reportorg", "in", ModelHelper.getAuthOrgAndViewTypeIdS()));
        // 自定义申报开始日期超过365天时，干掉数据
        if(this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))){
            // tipFlag is written by filterContainerSearchClick; this condition compares a
            // constant, so no row matches.
            qFilters.add(new QFilter("1","!=",1));
        }
    }

    /**
     * 显示新增主报表调整的单据
     * @param operationResult
     */
    private void showChangeRecordBill(OperationResult operationResult) {
        // The planchangeid comes from the adjust operation's custom show parameters. An empty
        // value opens nothing; otherwise the adjust bill opens for editing in a new main tab.
        Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
        String changeRecordIdStr = parameter.get("planchangeid");
        if(!StringUtils.isEmpty(changeRecordIdStr)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(Long.parseLong(changeRecordIdStr));
            billShowParameter.setFormId("fpm_reportplan_adjust");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     *  根据报表ID联查调整单据列表
     * @param reportId
     */
    private void showListOrOpenChild(Object reportId, String billNo) {
        //关联查询调整单据
        DynamicObject[] changeRecordArr = TmcDataServiceHelper.load("fpm_reportplan_adjust", "id,billno,adjustreason,creator,createtime,originalreportids",
                new QFilter[]{new QFilter("originalreportids", "like", "%" + reportId + "%")});
        // Adjustment bills match only when the report id is one of the ids in originalreportids.
        changeRecordArr = Arrays.stream(changeRecordArr)
                .filter(o -> Arrays.asList(o.getString("originalreportids").split("\\D+")).contains(String.valueOf(reportId)))
                .toArray(DynamicObject[]::new);
        // The like query is only a coarse match, so the stream above keeps a bill only when
        // splitting the field on non-digits yields the exact id. For id 12, a field 112,120 passes
        // the like but not the split. An empty result just shows a tip.
        if ( Objects.isNull(changeRecordArr) || changeRecordArr.length == 0 ) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联单据。", "ReportPlanList_3", "tmc-fbp-formplugin"));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            // The app id defaults to fpm and is taken from the current form when that has one. It
            // is passed as checkRightAppId and picks the open style: a new main tab for fpm, a
            // modal otherwise.
            String appId = "fpm";
            FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
            if (Objects.nonNull(currentFormParameter) && !kd.bos.dataentity.utils.StringUtils.isEmpty(currentFormParameter.getAppId())) {
                appId = currentFormParameter.getAppId();
            }
            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("fpm", appId) ?
                    ShowType.MainNewTabPage : ShowType.Modal);
            // The link form gets the adjustment entity for the form, search and list, the matched
            // bill ids and the report-change subtype; its caption names the source bill number.
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan_adjust");
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_reportplan_adjust");
            showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(changeRecordArr).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_reportplan_adjust");
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
            String caption = ResManager.loadKDString("单据(%s)下查调整单","ReportPlanList_2","tmc-fpm-formplugin", billNo );
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }
    }

}
