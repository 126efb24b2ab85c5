/*
 * Base list plugin that fills the common filter panel with a model (body system) column and with
 * dimension, report-organization and currency columns scoped to the model held in currModelId.
 * filterContainerInit builds the items once per page. filterSearchClickEvent records the model the
 * user picked, caches it under "currModelId" and rebuilds the items with the saved init args.
 * filterContainerBeforeF7Select reads that cached id back to restrict the F7 pickers to the same
 * model. Subclasses may preset currModelId before calling initFilterItem and may narrow dimensions
 * through filterDimItemsList.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class FpmBaseFilterPlugin extends AbstractTmcDyncListPlugin {
    /**
     * Kept from the first container init so filterSearchClickEvent can rebuild the items later. It
     * stays null until filterContainerInit runs.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Current model id. It may be a loaded id object or a String taken from the cache, a custom
     * parameter or search values, which is why later code converts it with toString or an
     * instanceof check. It is package-private so subclasses such as ExecuteTimeList can preset it.
     */
    Object currModelId = null;


    protected void fillPageData() {
    }

    protected String getEntityName() {
        return null;
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.initArgs = args;
        // The "init" page-cache flag makes initFilterItem run only on the first container init of
        // the page. Later rebuilds go through filterSearchClickEvent.
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            this.initFilterItem(args);
        }
    }

    protected void initFilterItem(FilterContainerInitArgs args) {
        // An empty id becomes "-1" so the Long conversions below parse a number instead of failing
        // on an empty string.
        if (currModelId != null && StringUtils.isEmpty(currModelId.toString())) {
            currModelId = "-1";
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {

            //处理模型
            CommonFilterColumn commonFilterColumn = ((CommonFilterColumn) filterColumn);
            String fieldName = commonFilterColumn.getFieldName();
            // For the model column, the first authorized model becomes currModelId when none is
            // preset, and the choice is cached for the F7 handler.
            if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                DynamicObject[] models = ModelHelper.getAuthModelData();
                if (models.length > 0) {
                    if (currModelId == null) {
                        currModelId = models[0].get("id");
                    }
                    getPageCache().put("currModelId", currModelId.toString());
                    //F7 方式打开时不设置默认值
                    // The model combo items and all later columns are still filled in an F7 view.
                    if (!Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7") && !lookUp) {
                        commonFilterColumn.setDefaultValue(currModelId.toString());
                    }
                }
                // The combo items list every authorized model. They are set even when there are
                // none, which leaves an empty list.
                commonFilterColumn.setComboItems(this.initModelItemsList());
            }
            // Dimension items are limited to enabled dimensions of the current model. A String id
            // is parsed to Long; any other id object is passed as it is.
            if (fieldName.startsWith("dimension")) {
                commonFilterColumn.setDefaultValue("");    //默认为空
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                // With no model, this column gets no items and the method returns, so columns
                // after it in the loop are not processed.
                if (currModelId == null) {
                    commonFilterColumn.setComboItems(new ArrayList<ComboItem>());
                    return;
                } else {
                    qFilterList.add(new QFilter("bodysystem.id", "=", (currModelId instanceof String ? Long.valueOf((String) currModelId) : currModelId)));
                }
                // initDimItemsList passes the loaded rows through filterDimItemsList before it
                // builds the items.
                commonFilterColumn.setComboItems(this.initDimItemsList(qFilterList.toArray(new QFilter[0])));
            }
            // Report-organization items are the enabled members of the current model whose dimtype
            // is the ORG dimension type.
            if (fieldName.startsWith("reportorg")) {
                commonFilterColumn.setDefaultValue("");    //默认为空
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (currModelId == null) {
                    commonFilterColumn.setComboItems(new ArrayList<ComboItem>());
                    return;
                }
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }
            // Currency items follow the same pattern with the CURRENCY dimension type. Without a
            // model, the column is emptied and the method returns.
            if (fieldName.startsWith("currency")) {
                commonFilterColumn.setDefaultValue("");    //默认为空
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (currModelId != null) {
                    qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
                    commonFilterColumn.setComboItems(this.initMemberItemsList(qFilterList.toArray(new QFilter[0])));
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<ComboItem>());
                    return;
                }
            }
        }
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        // Only the "customfilter" group is read. A missing group yields an empty list and leaves
        // the model unchanged.
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());
        for (Map<String, List<Object>> map : customFilterList) {
            // Only the first field name and first value of each entry are used. An entry with no
            // value sets "" as the model id, which initFilterItem then turns into "-1".
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            // Picking a model sets currModelId to the chosen value and caches it. The rebuild
            // after the loop then reloads the dimension, organization and currency items for that
            // model.
            if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
                //修改currModelId为当前的模型值,再次刷新内部过滤数据
                currModelId = value;
                //修改pageCache中的模型值
                getPageCache().put("currModelId", currModelId.toString());
            }
        }
        //每次筛选过滤结束后及时更新,筛选过滤
        initFilterItem(initArgs);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        //缓存中获取当前模型ID
        currModelId = getPageCache().get("currModelId");
        // The cached value is a String. Null or empty falls back to "-1" so the Long.valueOf calls
        // below get a number.
        if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
            currModelId = "-1";
        }

        String fieldName = args.getFieldName();
        // Model pickers are limited to the ids of authorized models.
        if (fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")) {
            DynamicObject[] authBodySys = ModelHelper.getAuthModelData();
            List<Object> authBodySysIds = Arrays.stream(authBodySys).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", authBodySysIds)));
        }
        // Dimension pickers add the enabled and current-model conditions to whatever filters the
        // event already carries.
        if (fieldName.startsWith("dimension")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem.id", "=", (currModelId instanceof String ? Long.valueOf((String) currModelId) : currModelId)));
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith("reportorg")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // Organization pickers first drop any filters already on the event, so only these
            // three conditions apply. The currency branch below keeps the existing filters and
            // adds its own.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith("currency")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Builds one item per authorized model, with the caption from name and the value from id as a
     * string. Null or no models gives an empty list.
     */
    protected List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] authModels = ModelHelper.getAuthModelData();
        if (authModels != null && authModels.length > 0) {
            for (DynamicObject model : authModels) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }

        return items;
    }

    private List<ComboItem> initDimItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        // basedata is loaded but not read here. The rows go to filterDimItemsList, which
        // subclasses can override.
        DynamicObject[] dims = TmcDataServiceHelper.load("fpm_dimension", "id,name,basedata", qFilterArr);
        if (dims != null && dims.length > 0) {
            List<DynamicObject> finalDataList = this.filterDimItemsList(Arrays.asList(dims));
            for (DynamicObject dim : finalDataList) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        // Loads the fpm_member rows matching the given filters into id/name items; the list is
        // empty when none match.
        DynamicObject[] dims = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if (dims != null && dims.length > 0) {
            for (DynamicObject dim : dims) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Hook applied to loaded dimensions before they become combo items. By default it keeps every
     * row.
     */
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList) {
        return dbDataList;
    }

}
