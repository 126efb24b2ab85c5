/*
 * Drives the template list: it limits the rows to models the user may access and routes the list's
 * new, copy, assign and assignment-query operations to other forms. Results come back through
 * closedCallBack. setFilter stores the user's model filter in the page cache under "modelId". That
 * cached value is read later by showTemplatePage, showAssignF7 and showAssignReport, so it
 * reflects the most recent filter. The assign flow runs in order: beforeDoOperation requires one
 * selected row, afterDoOperation opens the organization tree, and closedCallBack passes the chosen
 * ids to doAssign. doAssign validates them and then replaces the template's "user" collection.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * List plugin for "fpm_template" records; every form it opens reports back through closedCallBack,
 * keyed by the action ids below.
 */
public class TemplateManageList extends AbstractTmcBillBaseList {
    /**
     * Action id for template card pages; closing one refreshes the list.
     */
    private static final String CLOSE_CALL_KEY_TEMPLATE = "CLOSE_CALL_KEY_TEMPLATE";
    /**
     * Action id for the organization tree picker; its return data carries the chosen organization
     * ids to doAssign.
     */
    private static final String CLOSE_CALL_KEY_ASSIGN = "CLOSE_CALL_KEY_ASSIGN";

    /**
     * Assign and copy work on a single template, so the operation is cancelled with a tip when
     * more than one row is selected; the check only rejects sizes above one.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("assignop".equals(operate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            if (selectedIdList.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅可针对一条记录进行分配，暂不支持多个模板同时分配", "TemplateManageList_1", "tmc-fpm-formplugin"));
                args.setCancel(true);
            }
        } else if ("copyop".equals(operate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            if (selectedIdList.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅可针对一条记录进行复制", "TemplateManageList_3", "tmc-fpm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * newop and copyop open a form whatever the operation result, while assignop and assignquery
     * only continue on success; the list is refreshed after every operation key, including ones
     * not handled here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("newop".equals(operateKey)) {
            this.showTemplatePage(OperationStatus.ADDNEW, null);
        } else if ("assignop".equals(operateKey) && operationResult.isSuccess()) {
            showAssignF7();
        } else if("assignquery".equals(operateKey) && operationResult.isSuccess()) {
            showAssignReport();
        } else if ("copyop".equals(operateKey)) {
            // Copy takes the row under focus rather than getSelectedIdList, and passes its id with
            // ADDNEW so showTemplatePage opens the card page instead of the wizard.
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Long templateId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            this.showTemplatePage(OperationStatus.ADDNEW, templateId);
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * The first existing filter whose property starts with "model" is cached as "modelId" before
     * the access filter is added. Because of that order, the cached value is the user's own choice
     * and never the added "model.id in" filter; with no such filter the key is removed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 权限过滤出的模型id
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        List<Object> modelIdList = Stream.of(authModelData).map(i -> i.getPkValue()).collect(Collectors.toList());
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("model")).findFirst();
        if (first.isPresent()) {
            QFilter qFilter = first.get();
            getView().getPageCache().put("modelId", qFilter.getValue().toString());
        } else {
            getView().getPageCache().remove("modelId");
        }
        // Restricts rows to models returned by ModelHelper.getAuthModelData, compared by primary
        // key.
        qFilters.add(new QFilter("model.id", "in", modelIdList));
    }
    /**
     * A click on "number" opens the template for editing; a click on "subtemplatecount" shows its
     * sub-templates. Clicks on any other field are not cancelled and keep the default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Long templateId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        if ("number".equals(fieldName)) {
            this.showTemplatePage(OperationStatus.EDIT, templateId);
            args.setCancel(true);
        } else if ("subtemplatecount".equals(fieldName)) {
            // Collects the distinct sub-template ids referenced by the template's "subjecttentry"
            // rows; rows without a sub-template are skipped. Example: rows pointing at 10, 10 and
            // 12 give {10, 12}.
            DynamicObject templateType = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
            DynamicObjectCollection subjectEntryColl = templateType.getDynamicObjectCollection("subjecttentry");
            Set<Object> idSet = subjectEntryColl.stream().filter(e -> e.getDynamicObject("subtemplate") != null)
                    .map(e -> e.getDynamicObject("subtemplate").getPkValue())
                    .collect(Collectors.toSet());
            // Exactly one distinct id opens that sub-template directly. Two or more, and also
            // zero, open a modal single-select lookup list restricted to those ids; its pick
            // returns under "subtemplatecount".
            if (idSet.size() == 1) {
                this.showTemplatePage(OperationStatus.EDIT, (Long) idSet.iterator().next());
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("fpm_template");
                FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_template");
                String f7ListFormId = formConfig.getF7ListFormId();
                showParameter.setFormId(f7ListFormId);
                showParameter.setLookUp(true);
                showParameter.setShowApproved(false);
                showParameter.setShowTitle(false);
                showParameter.setMultiSelect(false);
                showParameter.setCaption(ResManager.loadKDString("关联子表模板详情", "TemplateManageList_0", "tmc-fpm-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "subtemplatecount"));

                // 设置过滤条件
                QFilter qFilter = new QFilter("id", "in", idSet);
                showParameter.getListFilterParameter().setFilter(qFilter);
                // 弹窗尺寸
                StyleCss css = new StyleCss();
                css.setHeight("550");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(showParameter);
            }
            // Cancels the default hyperlink handling so only the page opened above appears.
            args.setCancel(true);

        }

    }

    /**
     * 打开模板卡片, 按状态显示
     * @param status
     * @param templateId
     */
    private void showTemplatePage(OperationStatus status, Long templateId) {
        // ADDNEW with a null id opens the creation wizard as a modal and passes the cached
        // modelId, which may be null. Otherwise, edit, or ADDNEW with an id for copy, opens the
        // card page. A DETAIL template goes to the detail form and every other type to the fixed
        // form. The status is passed through, so a copy opens as new.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(status);
        if (OperationStatus.ADDNEW.equals(status) && templateId == null) {
            // 新增模板打开向导页面
            showParameter.setFormId("fpm_templatebaseinfo");
            showParameter.setCustomParam("source", TemplateManageList.class.getName());
            showParameter.setCustomParam("modelId", this.getView().getPageCache().get("modelId"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "newop"));
        } else {
            // 复制和编辑模板, 进入模板卡片页面
            DynamicObject templateType = QueryServiceHelper.queryOne("fpm_template", "templatetype,name", new QFilter[]{new QFilter("id", "=", templateId)});
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (TemplateTypeEnum.DETAIL.getValue().equals(templateType.get("templatetype"))) {
                showParameter.setFormId("fpm_template_detail");
            } else {
                showParameter.setFormId("fpm_template_fixed");
            }
            showParameter.setCaption(templateType.getString("name"));
            showParameter.setCustomParam("templateId", templateId);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_KEY_TEMPLATE));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Dispatches on the action id set by each opener. The "newop" wizard result opens the detail
     * or fixed card using the view status it returns, with the TemplateBaseInfo passed under its
     * class name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("newop".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            TemplateBaseInfoReturnData returnData = (TemplateBaseInfoReturnData) closedCallBackEvent.getReturnData();
            TemplateBaseInfo baseInfo = returnData.getTemplateBaseInfo();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(returnData.getViewStatus());
            if (TemplateType.DETAIL == baseInfo.getTemplateType()) {
                showParameter.setFormId("fpm_template_detail");
            } else if (TemplateType.FIXED == baseInfo.getTemplateType()) {
                showParameter.setFormId("fpm_template_fixed");
            }
            showParameter.setCustomParam(TemplateBaseInfo.class.getName(), baseInfo);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_KEY_TEMPLATE));
            this.getView().showForm(showParameter);
        } else if ("subtemplatecount".equals(actionId)) {
            // The lookup list returns selected rows; only the first is opened, and a null or empty
            // result is ignored.
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRowCollection != null && selectedRowCollection.size() > 0) {
                showTemplatePage(OperationStatus.EDIT, (Long) selectedRowCollection.get(0).getPrimaryKeyValue());
            }
        } else if (CLOSE_CALL_KEY_TEMPLATE.equals(actionId)){
            this.getView().invokeOperation("refresh");
        } else if (CLOSE_CALL_KEY_ASSIGN.equals(actionId)) {
            // The tree returns ids as strings; they must be numeric for Long.valueOf, and the Set
            // drops duplicates before assignment.
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Set<String> rightTreeIdSet = returnData.getRightTreeIdSet();
                Set<Long> idSet = rightTreeIdSet.stream().map(item -> Long.valueOf(item)).collect(Collectors.toSet());
                this.doAssign(idSet.toArray());
            }
        }
    }

    /**
     * Loads every selected template in full; doAssign uses index 0, which is the single template
     * allowed by beforeDoOperation.
     */
    private DynamicObject[] getSelectTemplate() {
        List<Long> selectedIdList = getSelectedIdList();
        DynamicObject[] templates = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        return templates;
    }

    /**
     * Loads the chosen organizations as "fpm_member" records and validates them against the
     * template. On failure it shows the message and leaves the template untouched. On success the
     * "user" collection is cleared and rebuilt, so the chosen set replaces the old assignment, and
     * organizations left out of the tree are unassigned.
     */
    private void doAssign(Object[] primaryKeyValues) {
        DynamicObject[] orgMembers = TmcDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("fpm_member"));
        DynamicObject selectTemplate = getSelectTemplate()[0];
        Pair<Boolean, String> validateResult = validateAssignOrgs(orgMembers, primaryKeyValues, selectTemplate);
        if (!validateResult.getLeft()) {
            this.getView().showErrorNotification(validateResult.getRight());
            return;
        }
        DynamicObjectCollection assignOrgs = selectTemplate.getDynamicObjectCollection("user");
        assignOrgs.clear();
        DynamicObjectCollection generateMultiPropValue = TmcDataServiceHelper.generateMultiPropValue(selectTemplate, "user", orgMembers);
        assignOrgs.addAll(generateMultiPropValue);
        SaveServiceHelper.save(new DynamicObject[]{selectTemplate});
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功", "TemplateManageList_2", "tmc-fpm-formplugin"));
    }

    /**
     * Runs four checks in order and returns the first failure as (false, message), or (true, "")
     * when all pass. The checks are: report types still enabled in the model, chosen organizations
     * enabled, removed organizations without blocking reports, and no overlapping enabled template
     * for the same organization.
     */
    private Pair<Boolean, String> validateAssignOrgs(DynamicObject[] orgMembers, Object[] primaryKeyValues, DynamicObject selectTemplate) {
        DynamicObject model = selectTemplate.getDynamicObject("model");
        DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
        DynamicObjectCollection reportTypeList = selectTemplate.getDynamicObjectCollection("reporttype");
        DynamicObjectCollection reportTypeEntry = selectTemplate.getDynamicObjectCollection("reporttypeentry");
        // Report types come from two places: rows of "reporttypeentry" and the multi-select
        // "reporttype"; both are checked against the model's "applyrereportentry" statuses.
        List<Long> reportPeriodIdS = reportTypeEntry.stream().map(item -> item.getLong("e_reporttype.id")).collect(Collectors.toList());
        List<Long> reportPeriods = reportTypeList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        // 模板引用的编报类型中在体系里未启用的
        List<DynamicObject> unEnableList = modelReportTypeColl.stream().filter(item -> reportPeriods.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
        List<DynamicObject> unEnableList1 = modelReportTypeColl.stream().filter(item -> reportPeriodIdS.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
        // Fails only when every reference in both lists is disabled in the model. Example:
        // "reporttype" holds A and B and the entries hold A; if A and B are disabled, 2 == 2 and 1
        // == 1, so it fails; if B is enabled, 2 != 1, so it passes. Two empty lists also give 0 ==
        // 0 and fail.
        if (reportPeriods.size() == unEnableList.size() && reportPeriodIdS.size() == unEnableList1.size()) {
            return Pair.of(false, ResManager.loadKDString("模板引用的所有编报类型都被体系%s禁用。", "TemplateManageList_4", "tmc-fpm-formplugin", model.get("name")));
        }

        // Any disabled organization blocks the assignment; all their names are listed, joined by
        // commas.
        StringJoiner sj = new StringJoiner(",");
        for (DynamicObject orgMember : orgMembers) {
            boolean enable = orgMember.getBoolean("enable");
            if (!enable) {
                sj.add(orgMember.getString("name"));
            }
        }
        if (sj.length() != 0) {
            return Pair.of(false, String.format(ResManager.loadKDString("%s组织为禁用状态，暂不可进行模板分配，请确认后再次操作", "TemplateManageList_5", "tmc-fpm-formplugin"), sj.toString()));
        }
        // Ids currently assigned minus ids now chosen are the organizations being unassigned.
        // Example: assigned {1, 2, 3} and chosen {2, 4} give {1, 3}.
        List<Object> removeOrgs = selectTemplate.getDynamicObjectCollection("user").stream()
                .map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        removeOrgs.removeAll(Arrays.asList(primaryKeyValues));
        if (removeOrgs != null && removeOrgs.size() > 0){
            // Unassigning is refused when an "fpm_report" exists for this model, this template and
            // a removed organization with the INEFFECTIVE plan status.
            QFilter tQFilter = new QFilter("bodysys", "=", selectTemplate.getLong("model.id"));
            tQFilter.and("template", "=", selectTemplate.getPkValue());
            tQFilter.and("reportorg", "in", removeOrgs);
            tQFilter.and("planstatus", "=", ReportPlanStatusEnum.INEFFECTIVE.getValue());
            if(TmcDataServiceHelper.exists("fpm_report", new QFilter[]{tQFilter})){
                // 取消分配的组织名称
                StringJoiner removeOrgNames = new StringJoiner(",");
                selectTemplate.getDynamicObjectCollection("user").stream()
                        .map(v -> v.getDynamicObject("fbasedataid"))
                        .filter(v -> removeOrgs.contains(v.getPkValue()))
                        .forEach(v -> removeOrgNames.add(v.getString("name")));
                return Pair.of(false,String.format(ResManager.loadKDString("%s组织已分配并生成单据，不允许取消分配", "TemplateManageList_6", "tmc-fpm-formplugin"), removeOrgNames.toString()));
            }
        }
        // Finds other enabled templates that already have any chosen organization assigned; if
        // there are none, nothing can conflict.
        DynamicObject[] templatesFromDB = TmcDataServiceHelper.load("fpm_template",
                "id,number,currencymember,reporttype,dimsettingentry," +
                        "dimsettingentry.dim,dimsettingentry.dimbdtype,dimsettingentry.plantemplatemember,user",
                new QFilter[]{new QFilter("user.fbasedataid", "in", primaryKeyValues),
                        new QFilter("enable", "=", "1"),
                        new QFilter("id", "!=", selectTemplate.getPkValue()),
                });
        if (templatesFromDB.length == 0) {
            return Pair.of(true, "");
        }
        // 当前模板，币别范围
        DynamicObjectCollection selectTemplateCurrencys = selectTemplate.getDynamicObjectCollection("currencymember");
        List<String> selectTemplateCurrencyIds = selectTemplateCurrencys.stream()
                .map(v -> v.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        // 当前模板，编报类型范围
        DynamicObjectCollection selectTemplateReportTypes = selectTemplate.getDynamicObjectCollection("reporttype");
        List<String> selectTemplateReportTypesIds = selectTemplateReportTypes.stream()
                .map(v -> v.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        // 当前模板，可选维度适用范围
        DynamicObjectCollection selectTemplateEntrys = selectTemplate.getDynamicObjectCollection("dimsettingentry");
        // Only the settlement and company dimensions of the model take part; each key gets the
        // member ids of the matching "dimsettingentry" rows, or an empty list when no row matches.
        Map<String, Long> dimensionMap = getDimByDimType(model.getPkValue());
        Map<String, List<String>> dimensionIdsMap = new HashMap<>(dimensionMap.size());

        dimensionMap.forEach((s, l) -> {
            List<String> ids = new ArrayList<>(0);
            // getDynamicObjectCollection("plantemplatemember") 就是可选维度下的适用范围
            selectTemplateEntrys.stream().filter(v -> l.longValue() == v.getLong("dim"))
                    .map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                    .forEach(v -> ids.addAll(v.stream().map(t -> t.getDynamicObject("fbasedataid").getString("id"))
                            .collect(Collectors.toList())));
            dimensionIdsMap.put(s, ids);
        });

        // Another template conflicts only if currency, report types and every keyed dimension all
        // overlap. isExistRepeat counts two empty ranges as overlapping. If any step shows no
        // overlap, the loop moves on to the next template.
        for (DynamicObject templateFromDB : templatesFromDB) {
            boolean isLegal = false;
            DynamicObjectCollection currencys = templateFromDB.getDynamicObjectCollection("currencymember");
            List<String> templateFromDBCurrencyIds = currencys.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getString("id"))
                    .collect(Collectors.toList());
            isLegal = isExistRepeat(selectTemplateCurrencyIds, templateFromDBCurrencyIds);
            if(isLegal) {
                DynamicObjectCollection templateFromDBReportTypes = templateFromDB.getDynamicObjectCollection("reporttype");
                List<String> templateFromDBReportIds = templateFromDBReportTypes.stream()
                        .map(v -> v.getDynamicObject("fbasedataid").getString("id"))
                        .collect(Collectors.toList());
                isLegal = isExistRepeat(selectTemplateReportTypesIds, templateFromDBReportIds);
            } else {
                continue;
            }
            if (isLegal) {
                Map<String, List<String>> dimensionFromDBIdsMap = new HashMap<>(dimensionMap.size());
                dimensionMap.forEach((s,l) -> {
                    List<String> templateFromDBDimSettingEntryIds = new ArrayList<>(0);
                    templateFromDBDimSettingEntryIds.addAll(templateFromDB.getDynamicObjectCollection("dimsettingentry").stream()
                            .filter(v -> l.longValue() == v.getLong("dim"))
                            .map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                            .map(v -> v.stream().map(t -> t.getDynamicObject("fbasedataid").getString("id")))
                            .flatMap(v -> v)
                            .collect(Collectors.toList()));
                    dimensionFromDBIdsMap.put(s, templateFromDBDimSettingEntryIds);
                });
                Set<Map.Entry<String, List<String>>> entries = dimensionIdsMap.entrySet();
                // Stops at the first dimension without overlap; with an empty dimension map the
                // report type result stands.
                for(Map.Entry<String, List<String>> entry : entries){
                    String key = entry.getKey();
                    isLegal = isExistRepeat(dimensionIdsMap.get(key), dimensionFromDBIdsMap.get(key));
                    if(!isLegal) {
                        break;
                    }
                }
                if (isLegal) {
                    DynamicObjectCollection templateFromDBUsers = templateFromDB.getDynamicObjectCollection("user");
                    List<String> templateFromDBUserIds = templateFromDBUsers.stream()
                            .map(v -> v.getDynamicObject("fbasedataid").getString("id"))
                            .collect(Collectors.toList());
                    // A conflict is reported only for a chosen organization actually assigned to
                    // that template; the first match returns with its name and the template
                    // number.
                    for(DynamicObject orgMember : orgMembers) {
                        if (isExistRepeat(Collections.singletonList(orgMember.getString("id")), templateFromDBUserIds)) {
                            return Pair.of(false, String.format(ResManager.loadKDString("分配保存失败，%s组织本次待关联的模板与历史已分配%s模板，在“组织+模板适用编报类型+币别范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过，请确认后再次操作\t", "TemplateManageList_7", "tmc-fpm-formplugin"), orgMember.getString("name"), templateFromDB.getString("number")));
                        }
                    }
                }
            }
        }
        return Pair.of(true, "");
    }

    /**
     * Maps basedata number to dimension id for the model's settlement and company dimensions; if
     * two rows share a basedata value, the later one wins. A null or empty query result gives an
     * empty map.
     */
    private Map<String, Long> getDimByDimType(Object pkValue) {
        Map<String, Long> dimensionMap = new HashMap<>(0);
        DynamicObjectCollection dimensions = QueryServiceHelper.query("fpm_dimension", "id,basedata", new QFilter[]{
                new QFilter("bodysystem", "=", pkValue).and("basedata", "in", Arrays.asList(new String[]{DimsionEnums.SETLTMENT.getNumber(), DimsionEnums.COMPANY.getNumber()}))
        });
        if (dimensions != null && dimensions.size() > 0) {
            dimensions.stream().forEach(v -> dimensionMap.put(v.getString("basedata"), v.getLong("id")));
        }
        return dimensionMap;
    }

    /**
     * True when any element of the second list is in the first, or when both lists are empty;
     * false when exactly one is empty. Example: ["1","2"] vs ["3","2"] is true, [] vs [] is true,
     * [] vs ["3"] is false.
     */
    private static boolean isExistRepeat(List<String> firstArrayList, List<String> secondArrayList){
        for(String e : secondArrayList){
            if (firstArrayList.contains(e)) {
                return true;
            }
        }
        if (firstArrayList.size() < 1 && secondArrayList.size() < 1) {
            return true;
        }
        return false;
    }

    /**
     * Opens the organization member tree as a flat, non-tree selection; the result returns under
     * CLOSE_CALL_KEY_ASSIGN.
     */
    private void showAssignF7() {
        String modelId = getPageCache().get("modelId");
        Long selectedId = getSelectedId();
        DynamicObject template = TmcDataServiceHelper.loadSingle(selectedId, EntityMetadataCache.getDataEntityType("fpm_template"));
        DynamicObjectCollection users = template.getDynamicObjectCollection("user");
        // Stays null rather than an empty list when the template has no assigned organizations.
        List<Object> userOrgIds = null;
        if (!CollectionUtils.isEmpty(users)) {
            userOrgIds = users.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        }
        // Uses the "modelId" cached by setFilter, or the template's own model when none is cached.
        // Orgs already assigned are passed so the tree opens with them selected.
        Long assignModelId = modelId != null ? Long.valueOf(modelId) : template.getLong("model.id");
        DimMemberHelper.buildMemberTreeCustomF7(DimsionEnums.ORG, assignModelId, this, CLOSE_CALL_KEY_ASSIGN, userOrgIds, null, TreeDataSelectedType.NOTREESTRU);
    }

    /**
     * Opens the assignment report in a new tab with the cached modelId as "system". Unlike
     * showAssignF7, there is no fallback, so it is null when no model filter is set.
     */
    private void showAssignReport() {
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("system", getPageCache().get("modelId"));
        param.setFormId("fpm_templateassignrpt");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }
}
