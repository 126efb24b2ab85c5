/*
 * Drives the fund plan adjustment list. The grid is limited to authorised report orgs and to rows
 * whose entry matches the custom page condition. The body system and report org filter dropdowns
 * are built from fpm_member rows tied to the user's authorised orgs. The chosen body system is
 * held in currModelId and mirrored to the page cache, so filter init, search clicks and F7
 * selection all use the same system. Submit and audit are first stopped for a confirm box and then
 * re-run from confirmCallBack. After a successful "upsearch", the main report of the selected
 * adjustment is opened.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 调整表列表页面逻辑
 */
public class ReportPlanAdjustList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ReportPlanAdjustList.class);
    /**
     * Kept because filterContainerSearchClick has to rebuild the dropdowns but does not receive
     * the init arguments itself.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Holds the id of the selected body system. It may be an entity id or a String read from the
     * search values or the page cache, so every use goes through toString().
     */
    Object currModelId = null;

    /**
     * Reacts only to operations that returned a successful result. A null result counts as a
     * failure.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 操作结果
        if (afterDoOperationEventArgs.getOperationResult() == null || !(afterDoOperationEventArgs.getOperationResult().isSuccess()))
            return;
        switch (operateKey) {
            // 列表上联查报表
            case "upsearch":
                trackUp();
                break;
            default:
                break;
        }
    }

    /**
     * "submitadjustplan" is always cancelled and replaced by a confirm box. On Yes,
     * confirmCallBack invokes the separate "submit" operation, so this branch does not fire again.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitadjustplan": {
                String notifyMessage = ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？", "ReportPlanAdjustPlugin_1", "tmc-fpm-formplugin", new Object[0]);
                getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                args.setCancel(true);
                break;
            }
            case "audit":{
                // A "1" flag means the user has already accepted the failed check. The flag is
                // reset to "0" so that the next manual audit runs the check again, and the audit
                // then proceeds unchecked.
                String confirmAudit = getView().getPageCache().get("confirmAudit");
                if ("1".equals(confirmAudit)) {
                    getView().getPageCache().put("confirmAudit", "0");
                    return;
                }
                // All selected rows are loaded as adjustment bills. The check returns a pair: left
                // is true when the amounts pass, and right holds the warning text.
                Object[] idS = this.getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] ids = TmcDataServiceHelper.load(idS, MetadataServiceHelper.getDataEntityType("fpm_reportplan_adjust"));
                Pair<Boolean, String> checkResult = ReportChangeCheckHelper.checkAdjustedAvailableAmt(Arrays.asList(ids));
                // 校验调整后的可用金额，不通过时由用户确认是否继续
                if (!checkResult.getLeft()) {
                    String msg = checkResult.getRight() + ResManager.loadKDString("是否继续？"
                            , "ReportPlanAdjustPlugin_2", "tmc-fpm-formplugin");
                    getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("audit", this));
                    // The audit is cancelled only when the check fails. A passing check lets the
                    // audit run without any prompt.
                    args.setCancel(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only a Yes answer re-invokes an operation. No, or a closed box, leaves the cancelled
     * operation undone.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();

        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            getView().invokeOperation("submit");
        }

        if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
            // The flag has to be written before the invoke, because the re-entered
            // beforeDoOperation reads it synchronously to skip the amount check.
            getView().getPageCache().put("confirmAudit", "1");
            getView().invokeOperation("audit");
        }
    }

    /**
     * The arguments are stored on every init, but the dropdowns are built only the first time per
     * page, guarded by the "init" page cache key.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.initArgs = args;
        if (this.getPageCache().get("init") == null) {
            this.getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    /**
     * Finds fpm_member rows whose sourceid is an authorised org and whose body system is enabled.
     * orgIdList therefore holds member ids, not org ids, and later limits the report org dropdown.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable", "=", "1");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = (List<Object>)orgMemberColl.stream().<Object>map(item -> Long.valueOf(item.getLong("id"))).distinct().collect(Collectors.toList());

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            // The body system dropdown offers only the systems of those members. When no system
            // has been picked yet, the first loaded one becomes current.
            if (fieldName.startsWith("bodysys")) {
                List<Object> bodySystemIdList = (List<Object>)orgMemberColl.stream().<Object>map(item -> Long.valueOf(item.getLong("bodysystem"))).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData = TmcDataServiceHelper.load(bodySystemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                if (authModelData.length > 0) {
                    if (this.currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        this.currModelId = authModelData[0].get("id");
                    }
                    this.getPageCache().put("currModelId", currModelId.toString());
                    // In the F7 view type this returns from the whole method. No default is set,
                    // and columns after this one, including report org, are left unbuilt.
                    if (Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // When the user has no authorised body systems, the dropdown gets an empty item
                // list and no default.
                commonFilterColumn.setComboItems(initModelItemsList(authModelData));
            }

            // 报告组织下拉项按当前体系过滤
            if (fieldName.startsWith("reportorg")) {
                // The report org default is cleared on every rebuild, so an org picked under an
                // earlier body system does not carry over.
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                if (this.currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    // Without a current body system, the org dropdown is emptied and the method
                    // stops, skipping any later columns.
                    return;
                }
                // currModelId must be numeric text here, because Long.valueOf parses its string
                // form.
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                commonFilterColumn.setComboItems(initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
        }
    }

    /**
     * Takes the first FieldName and Value of each custom filter entry, using "" when a list is
     * empty. For example, a body system entry with Value ["1001"] sets currModelId to "1001". The
     * org dropdown is then rebuilt for that system. An empty value leaves the org dropdown empty.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if (customFilterList != null) {
            for (Map<String, List<Object>> map : customFilterList) {
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                    this.currModelId = value;
                    this.getPageCache().put("currModelId", currModelId.toString());

                }
            }
        }

        // Rebuilds both dropdowns from the saved init arguments so that the org items follow the
        // newly picked body system.
        initFilterItem(this.initArgs);

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        // Uses the same member lookup as initFilterItem, but without the enabled body system
        // condition.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = (List<Object>)orgMemberColl.stream().<Object>map(item -> Long.valueOf(item.getLong("id"))).distinct().collect(Collectors.toList());

        // Reads the body system from the page cache, because this event can arrive on a request
        // where the field was not set. It is null if no system was ever chosen.
        currModelId = this.getPageCache().get("currModelId");

        String fieldName = args.getFieldName();
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            List<Object> bodySystemIdList = (List<Object>)orgMemberColl.stream().<Object>map(item -> Long.valueOf(item.getLong("bodysystem"))).distinct().collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }
        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable", "=", "1"));
            // With no current system, the filter uses bodysystem -1 instead of dropping the system
            // condition.
            if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            } else {
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // Any filters already on the F7 are removed, so the report org lookup applies only
            // this list.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Each item shows the system's name and carries its id as a string. A null or empty array
     * gives an empty list.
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
     * Loads fpm_member id and name under the given filters and turns each row into an item with
     * the same caption/value layout as the body system items.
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
        List<QFilter> qFilters = e.getQFilters();
        // This applies on every list refresh, so rows whose report org is outside the user's
        // authorised set are never listed.
        qFilters.add(new QFilter("reportorg", "in", ModelHelper.getAuthOrgAndViewTypeIdS()));

        // tipFlag 为 true 时不显示任何单据
        if (this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", "!=", 1));
        }

        // 只显示 adjust_custompage1 为空，或 adjust_custompage1 与 adjust_custompage2 均为 0 的单据
        QFilter qFilter = new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage1")
                , "is null", null)
                .or(new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage1"), "=", 0L)
                        .and(new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage2"), "=", 0L)));
        // The entry condition is added last and combined with the earlier conditions, so a row
        // must pass every one of them.
        qFilters.add(qFilter);
    }


    /**
     * 列表上联查报表
     */
    private void trackUp() {
        // Works on the grid's current row, not the full selection, so with several rows ticked
        // only the focused one is followed.
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRow selectRow = (ListSelectedRow)billList.getCurrentSelectedRowInfo();
        Long recordId = (Long) selectRow.getPrimaryKeyValue();
        // Only mainreportid is read from the adjustment record, and that report id is what the
        // viewer opens.
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_reportplan_adjust", "mainreportid", new QFilter[]{new QFilter("id", "=", recordId)});
        ReportShowHelper.showReportPlanView(this.getView(), dbData.get("mainreportid"), false);
    }
}
