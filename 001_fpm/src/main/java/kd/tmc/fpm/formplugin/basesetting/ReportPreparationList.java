/*
 * List plugin for report preparation records that builds the list's common filter and opens new
 * records. Filter columns whose field name starts with "model" or "bodysys" are filled with the
 * models the current user is authorized for and default to the first of them. The "orgreporttype"
 * column is filled with the enabled report types listed on the selected model. The selected model
 * id is kept in currModelId and in the page cache under "bodysysmanage". The "tblnew" button
 * passes that cached id to a new form, and closing that form refreshes the list.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 填报列表插件
 */
public class ReportPreparationList extends AbstractTmcDyncListPlugin {

    /**
     * Kept from the last filterContainerInit call so filterSearchClickEvent can rebuild the filter
     * items; it is null until that first call.
     */
    protected FilterContainerInitArgs initArgs;
    protected FilterContainerInitEvent event;
    /**
     * Set from a searched model value or from the first authorized model's id; initFilterItem
     * turns an empty string into null before using it.
     */
    Object currModelId = null;//当前模型ID

    protected void fillPageData() {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String actionId = args.getOperateKey();
        // Only the "genreportop" operation is handled here; for every other operation key only the
        // parent handling runs.
        if("genreportop".equals(actionId)){
            OperationResult operationResult = args.getOperationResult();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if(!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
              // Each error's primary key is parsed through its string form, so a non-numeric key
              // throws NumberFormatException; entries equal to these Long ids are then dropped
              // from the success list.
              List<Long> errIdList = allErrorOrValidateInfo.stream().map(dy -> Long.valueOf(dy.getPkValue().toString())).collect(Collectors.toList());
              List<Object> successPkIds = operationResult.getSuccessPkIds();
              successPkIds.removeAll(errIdList);
                System.out.println("111");

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "newExit" is the callback id that beforeItemClick attaches to the new-record form, so
        // the list reloads after that form closes.
        if("newExit".equals(actionId)){
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // link=1 is added only when the parameter map exists and is empty; a bill opened with any
        // custom parameters is left unchanged.
        if(customParams!=null&&customParams.size()==0){
            showParameter.setCustomParam("link", "1");
        }
    }

    @Override
    protected String getEntityName() {
        return null;
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.event = event;
        this.initArgs = args;
        // The page-cache flag limits the building of filter items to the first init of the page,
        // although event and initArgs are replaced on every call.
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        for(Map<String, List<Object>> map : customFilterList) {
            // A missing value falls back to an empty string, which initFilterItem later turns into
            // null.
            String fieldName = map.get("FieldName").size() > 0 ?
                    map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ?
                    map.get("Value").get(0).toString() : "";
            // Only model-type fields update currModelId, and when several match, the last entry's
            // value wins.
            if(!fieldName.startsWith("model")&&!fieldName.startsWith("bodysys")&&!fieldName.startsWith("bodysysmanage")){
                continue;
            }
            currModelId = value;
        }
        // Reuses the args saved by filterContainerInit, so the model and report-type options are
        // rebuilt for the newly searched model.
        initFilterItem(initArgs);
    }

    private void initFilterItem(FilterContainerInitArgs args) {
        // For example, clearing the model filter sends "", which becomes null here, so the loop
        // below selects authModelData[0] again.
        if (currModelId != null && StringUtils.isEmpty(currModelId.toString())) {
            currModelId = null;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("model")||fieldName.startsWith("bodysys")||fieldName.startsWith("bodysysmanage")) {
                //模型默认选中当前用户有权限的第一个模型
                DynamicObject[] authModelData = ModelHelper.getAuthModelData();
                // A default is applied only when no model is chosen yet, so a model the user
                // searched for is kept.
                if (authModelData.length > 0 && currModelId == null) {
                    currModelId = authModelData[0].get("id");
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                if (authModelData.length > 0) {
                    // beforeItemClick reads this cached value; with no authorized models it is
                    // cached as null, so the new form gets no model id.
                    getPageCache().put("bodysysmanage", currModelId.toString());
                    getView().getFormShowParameter().setCustomParam("bodysysmanage",currModelId.toString());
                } else {
                    getPageCache().put("bodysysmanage", null);
                }


                // The model options are rebuilt on every pass, which loads the authorized models a
                // second time through initModelItemsList.
                commonFilterColumn.setComboItems(initModelItemsList());
            }
            // This column relies on currModelId being set by a model column that comes before it
            // in the column list; otherwise it keeps its previous options and gets only an empty
            // default.
            if (fieldName.startsWith("orgreporttype")) {
                commonFilterColumn.setDefaultValue("");
                if (currModelId == null) {
                    continue;
                }
                // currModelId must hold a numeric id here, because Long.valueOf rejects anything
                // else before the model is loaded.
                DynamicObject bodySysManage = BusinessDataServiceHelper.loadSingle(Long.valueOf(currModelId.toString()), "fpm_bodysysmanage");
                DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
                List<Long> orgreporttypeIds = new ArrayList<>(dynamicObjectCollection.size());
                // Rows without a report type are skipped; for example, three entry rows with one
                // empty report type give two ids.
                for (DynamicObject dyObj : dynamicObjectCollection) {
                    DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                    if (dynamicObject != null) {
                        Long rerporttypeId = dynamicObject.getLong("id");
                        orgreporttypeIds.add(rerporttypeId);
                    }
                }
                List<QFilter> qFilterList = new ArrayList<>(2);
                // Only report types that are enabled and named on the model's entry rows become
                // options.
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (currModelId != null) {
                    qFilterList.add(new QFilter("id", "in", orgreporttypeIds));
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    break;
                }
                commonFilterColumn.setComboItems(initOrgReportType(qFilterList.toArray(new QFilter[0])));
            }
        }
    }

    /**
     * Builds one option per loaded report type, using its name as the caption and its id string as
     * the value; a null or empty load yields an empty list.
     */
    private List<ComboItem> initOrgReportType(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_orgreporttype", "id,name", qFilterArr);
        if (load != null && load.length > 0) {
            ComboItem item;
            for (DynamicObject orgReportType : load) {
                item = new ComboItem();
                item.setCaption(new LocaleString(orgReportType.getString("name")));
                item.setValue(orgReportType.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 模型列表
     */
    private List<ComboItem> initModelItemsList() {
        // Builds the same name and id options from the authorized models, giving an empty list
        // when there are none.
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        if (authModelData != null && authModelData.length > 0) {
            for(DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The default "tblnew" action is cancelled and replaced by a fpm_reportpreparation form
        // opened in add-new status in a main new tab. The form is given the cached model id and
        // the "newExit" close callback.
        if (Objects.equals("tblnew", itemKey)) {
            evt.setCancel(true);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setAppId("fpm");
            parameter.setFormId("fpm_reportpreparation");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("bodysysmanage",getPageCache().get("bodysysmanage"));
            parameter.setCloseCallBack(new CloseCallBack(this,"newExit"));
            this.getView().showForm(parameter);
        }
    }
}
