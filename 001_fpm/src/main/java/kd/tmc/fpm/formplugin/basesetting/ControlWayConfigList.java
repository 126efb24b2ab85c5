/*
 * Filters and guards the control-way configuration list by body system. Each setFilter call limits
 * rows to body systems the user may access, either directly or through authorized capital
 * organizations. It also caches the chosen body-system id, which the "new" check later reads, and
 * tracks which entry entity the list shows. The page cache carries state between events:
 * filterContainerInit sets the default entry entity once, filterContainerSearchClick marks a
 * search-area query, and setFilter consumes that mark. F7 pickers and the model combo use the same
 * union of authorized body systems, and report-type choices come from the current model's enabled
 * report types.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 控制方式列表插件
 */
public class ControlWayConfigList extends FpmBaseFilterPlugin {
    /**
     * 列表新增
     */
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_NEW = "new";

    /**
     * 复制
     */
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_COPY = "copy";

    /**
     * 控制方式配置列表是否初始化
     */
    private static final String CONTROL_WAY_CONFIG_LIST_INIT = "CONTROL_WAY_CONFIG_LIST_INIT";

    /**
     * Page cache key that holds "Y" when the last query used treeentryentity and "N" otherwise, so
     * a later query not started from the search area can restore it.
     */
    private static final String CONTROL_WAY_CONFIG_LIST_TREE_ENTITY = "CONTROL_WAY_CONFIG_LIST_TREE_ENTITY";

    /**
     * Page cache key that is "Y" after a search-area click and reset to "N" by each setFilter
     * call; it is absent before the first query.
     */
    private static final String FROM_FILTER = "FROM_FILTER";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 缓存体系过滤条件的值
        List<QFilter> qFilters = e.getQFilters();
        // Only the first filter whose property starts with "bodysys" is used. Its value is cached
        // only when the property is exactly "bodysys.id". With no such filter, the cached id is
        // cleared. The "new" check reads this cache.
        QFilter bodySysFilter = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysys")).findFirst().orElse(null);
        if (Objects.nonNull(bodySysFilter)) {
            String property = bodySysFilter.getProperty();
            if (StringUtils.equals(property, "bodysys.id")) {
                getPageCache().put("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY", bodySysFilter.getValue().toString());
            }
        } else {
            getPageCache().remove("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY");
        }

        // 获取当前用户授权的体系
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        // After the union below the list may hold the same id twice, which does not change the
        // in-filter.
        List<Object> modelIdList = Stream.of(authModelData).map(i -> i.getPkValue()).collect(Collectors.toList());

        //根据当前用户授权的资金组织，取机构维度成员所属的体系
        Set<Object> authOrgBodySysIds = getAuthOrgBodySysIds();

        //将有权限的体系id和有权限的组织作用的体系id取并集
        modelIdList.addAll(authOrgBodySysIds);

        BillList source = (BillList) e.getSource();
        ControlContext context = source.getContext();
        //按有权限组织所属的体系过滤
        QFilter qFilter = new QFilter("bodysys.id", QCP.in, modelIdList);

        String entryEntity = context.getEntryEntity();
        //非搜索区点击查询时还原上一次的动态表体
        String detFlag = (String) getPageCache().get(FROM_FILTER);
        // Only "N" triggers the restore, so the first query (key absent) and a query after a
        // search click ("Y") both use the context's entry entity as is. Example: a search on
        // treeentryentity caches "Y"; the next refresh from elsewhere reads "N" and "Y", so
        // treeentryentity is kept even if the context reports another entity.
        if (StringUtils.equals(detFlag, "N")) {
            entryEntity = StringUtils.equals(getPageCache().get(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY), "Y") ? "treeentryentity" : entryEntity;
        }
        // Reset so the next query counts as a non-search refresh unless another search click sets
        // "Y" first.
        getPageCache().put(FROM_FILTER, "N");
        if (StringUtils.equals(entryEntity, "treeentryentity")) {
            //缓存当前使用的动态表体
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY, "Y");
            // The tree-entry view lists only configurations that have a rigid control intensity
            // row.
            qFilter.and(new QFilter("treeentryentity.entry_controlintensity", QCP.equals, ControlIntensityEnum.RIGID.getValue()));
        } else {
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY, "N");
        }
        // Appended to the event's filter list alongside the user's own conditions.
        qFilters.add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Any other operation key passes through with no extra handling.
        switch (operateKey) {
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_NEW:
                this.checkBodySysIfNeedCancel(args);
                break;
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_COPY:
                setCopyId();
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        FilterContainer source = (FilterContainer) filterContainerInitEvent.getSource();
        ControlContext context = source.getContext();
        String initFlag = (String) getPageCache().get(CONTROL_WAY_CONFIG_LIST_INIT);
        //首次初始化时设置默认表体
        if (StringUtils.isBlank(initFlag)) {
            context.setEntryEntity("fpm_controlwayconfig");
            // Any non-blank marker stops later container initializations from resetting the entry
            // entity chosen since.
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_INIT, "N");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The next setFilter call reads and resets this value to tell a search-area query from
        // other refreshes.
        getPageCache().put(FROM_FILTER, "Y");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String filedName = args.getFieldName();
        // Refreshes the inherited currModelId from the page cache key "currModelId"; the
        // report-type branch below depends on it.
        currModelId = (String) getPageCache().get("currModelId");
        // Body-system pickers offer only enabled body systems that are authorized directly or
        // through an authorized capital organization, the same union setFilter uses.
        if (filedName.startsWith("model") || filedName.startsWith("bodysys") || filedName.startsWith("bodysysmanage")) {
            DynamicObject[] authBodySys = ModelHelper.getAuthModelData();
            List<Object> authBodySysIds = Arrays.stream(authBodySys).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            Set<Object> authOrgBodySysIds = getAuthOrgBodySysIds();
            authOrgBodySysIds.addAll(authBodySysIds);
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", QCP.in, authOrgBodySysIds).and(new QFilter("enable", QCP.equals, "1"))));
        } else if (filedName.startsWith("reporttype") && EmptyUtil.isNoEmpty(currModelId)) {
            // With a current model, report types are limited to the ids from applyrereportentry
            // rows whose rereporttypestatus is "enable"; without one, no filter is added.
            DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(Long.parseLong(currModelId.toString()), "fpm_bodysysmanage");
            List<Object> reportTypeIdList = bodySys.getDynamicObjectCollection("applyrereportentry").stream().filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus"))).map(dynamicObject -> dynamicObject.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", QCP.in, reportTypeIdList)));
        }
    }

    @Override
    protected List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        //数据权限
        QFilter authQFilter = ModelHelper.getAuthQFilter();
        Set<Object> authOrgBodySysIds = getAuthOrgBodySysIds();
        // Authorized models OR enabled body systems reached through authorized organizations; the
        // enable condition applies only to the second branch.
        authQFilter.or(new QFilter("id", QCP.in, authOrgBodySysIds).and(new QFilter("enable", QCP.equals, "1")));
        DynamicObject[] authModelData = BusinessDataServiceHelper.load("fpm_bodysysmanage", String.join(",", "name", "id"), new QFilter[]{authQFilter});

        // Gives one item per loaded body system, with its name as caption and its id as value, or
        // an empty list when nothing matches.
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

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        super.initFilterItem(args);
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Report-type columns start with no default and offer the current model's enabled
            // report types as items.
            if (fieldName.startsWith("reporttype")) {
                commonFilterColumn.setDefaultValue("");
                if (currModelId != null) {
                    DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(currModelId, "fpm_bodysysmanage");
                    List<ComboItem> comboItems = bodySys.getDynamicObjectCollection("applyrereportentry")
                            .stream().filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus"))).map(dynamicObject -> {
                                ComboItem comboItem = new ComboItem();
                                DynamicObject reportType = dynamicObject.getDynamicObject("rerporttype");
                                comboItem.setValue(reportType.getPkValue().toString());
                                comboItem.setCaption(new LocaleString(reportType.getString("name")));
                                return comboItem;
                            }).collect(Collectors.toList());
                    commonFilterColumn.setComboItems(comboItems);
                } else {
                    // Without a current model the report-type column gets no items and the method
                    // returns.
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
            }
        }
    }

    /**
     * 新增时校验过滤条件中是否已选择体系，未选择则提示并取消操作
     *
     * @param beforeDoOperationEventArgs 操作前事件参数
     */
    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        // Reads the id that setFilter caches only for an exact "bodysys.id" filter; an absent or
        // empty value shows the tip and cancels the new operation.
        String modelId = (String) getPageCache().get("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY");
        if (StringUtils.isEmpty(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系过滤条件。", "ControlWayConfigList_0", "tmc-fpm-formplugin", new Object[0]));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }

    /**
     * 复制时缓存当前选中行的id
     */
    private void setCopyId() {
        // The primary key of the current selected row is stored as a string under "COPY_ID".
        IListView listView = (IListView)this.getView();
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        getPageCache().put("COPY_ID", currentSelectedRowInfo.getPrimaryKeyValue().toString());
    }

    /**
     * Collects the body systems of organization-dimension members whose caporg or relcaporg is a
     * capital organization the current user is authorized for, in this app, for the control-way
     * configuration entity. Members without a body system are dropped, and the set removes
     * duplicates, so two members in one body system yield one id.
     */
    private Set<Object> getAuthOrgBodySysIds() {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "fpm_controlwayconfig", "47150e89000000ac");
        QFilter qFilterOrg = new QFilter("caporg", QCP.in, authOrgList).or("relcaporg", QCP.in, authOrgList);
        QFilter orgFilter = new QFilter("dimtype", QCP.equals, DimensionType.ORG.getNumber());
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_member", "bodysystem", new QFilter[]{orgFilter, qFilterOrg});
        Set<Object> bodySysIdSet = Arrays.stream(load).map(dynamicObject -> dynamicObject.getDynamicObject("bodysystem")).filter(dynamicObject -> Objects.nonNull(dynamicObject)).map(dynamicObject -> dynamicObject.getPkValue()).collect(Collectors.toSet());
        return bodySysIdSet;
    }
}
