/*
 * 平台列表视图的替身实现：列表界面的视图。它带一个单据列表控件（billlistap）和一个过滤面板控件（filtercontainerap），
 * 两者共用一个控件上下文；宿主以 create 建它（列表显示参数的视图工厂），在表单生命周期事件之后调 openList 打开列表（过滤面板初始化、建列、建取数器、首次查询），
 * 之后运行器可按主键选行、在过滤面板上查询、点行上的超链接、打开单据、点过滤面板的 F7，插件的列表事件按平台顺序发出。
 * Stand-in for the platform's list view: the view of a list form, with a bill list control (billlistap) and a
 * filter panel control (filtercontainerap) sharing one control context. The host builds it with create (the view
 * factory for list show parameters); after the form lifecycle events the host
 * calls openList (filter panel init, columns, data provider, first query); then the runner may select rows by key,
 * search on the filter panel, click a row's hyperlink, open a bill or open a filter panel F7, and the plug-ins'
 * list events are sent in the platform's order.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {

    /**
     * 单据列表控件的标识。
     */
    public static final String BILL_LIST_KEY = "billlistap";

    /**
     * 过滤面板控件的标识。
     */
    public static final String FILTER_CONTAINER_KEY = "filtercontainerap";

    /**
     * 列表主工具栏控件的标识。
     */
    public static final String TOOLBAR_KEY = "toolbarap";

    private final BillList billList;

    private final FilterContainer filterContainer;

    private List<IListColumn> listColumns = new ArrayList<>();

    public ListView(FormShowParameter parameter, IDataModel model) {
        super(parameter, model);
        ControlContext context = new ControlContext();
        billList = new BillList(BILL_LIST_KEY, context);
        filterContainer = new FilterContainer(FILTER_CONTAINER_KEY, context);
        addControl(billList);
        addControl(filterContainer);
    }

    /**
     * 按列表显示参数建列表视图（宿主的视图工厂）：模型取自表单标识的元数据；元数据有 "tree" 时
     * （{"rootText": 根节点文本, "groupField": 分组字段}）建树形列表视图，左树的分组属性如平台为 GroupProp（分组字段名及其引用的实体）。
     * 只给了单据标识时打开该实体的列表表单。
     */
    public static ListView create(FormShowParameter parameter) {
        if (parameter.getFormId() == null) {
            parameter.setFormId(FormMetadataCache.getListFormConfig(((ListShowParameter) parameter).getBillFormId()).getListFormId());
        }
        MainEntityType formType = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        IDataModel model = new FormDataModel(formType);
        JSONObject tree = formType.getMetadata() == null ? null : formType.getMetadata().getJSONObject("tree");
        if (tree == null) {
            return new ListView(parameter, model);
        }
        ListShowParameter listParameter = (ListShowParameter) parameter;
        String entityId = listParameter.getBillFormId() != null ? listParameter.getBillFormId() : parameter.getFormId();
        String groupField = tree.getString("groupField");
        IDataEntityProperty groupProp = groupField == null ? null
                : EntityMetadataCache.getDataEntityType(entityId).getProperty(groupField);
        return new TreeListView(parameter, model, tree.getString("rootText"), groupProp instanceof BasedataProp
                ? new GroupProp(groupField, ((BasedataProp) groupProp).getBaseEntityId()) : null);
    }

    /**
     * 打开完成：列表主工具栏（toolbarap）的项点击由平台转给列表的各插件（插件不必自己挂监听），再打开列表。
     */
    @Override
    protected void opened() {
        Control toolbar = getControl(TOOLBAR_KEY);
        if (toolbar != null) {
            firePlugins(ItemClickListener.class, toolbar::addItemClickListener);
        }
        openList();
    }

    /**
     * 打开列表：按元数据的 "filterColumns"（字段名数组）建常用过滤列，过滤面板初始化（之后各列的默认值即为过滤值）、
     * 建列、建取数器，再首次查询。
     */
    public void openList() {
        JSONArray filterColumns = getFormMetadata() == null ? null : getFormMetadata().getJSONArray("filterColumns");
        if (filterColumns != null) {
            for (Object fieldName : filterColumns) {
                filterContainer.addCommonFilterColumn(String.valueOf(fieldName));
            }
        }
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(
                new FilterContainerInitEvent(filterContainer, filterContainer.getCommonFilterColumns()));
        firePlugins(AbstractListPlugin.class, plugin -> plugin.filterContainerInit(initArgs));
        filterContainer.applyDefaultValues();

        createListColumns();

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList);
        firePlugins(AbstractListPlugin.class, plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        if (providerArgs.getListDataProvider() != null) {
            billList.setListDataProvider(providerArgs.getListDataProvider());
        }
        refresh();
    }

    /**
     * 建列：实体的每个字段一列，交插件在建列前事件里改。
     */
    protected void createListColumns() {
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(billList, entityColumns());
        firePlugins(AbstractListPlugin.class, plugin -> plugin.beforeCreateListColumns(columnsArgs));
        listColumns = columnsArgs.getListColumns();
    }

    /**
     * 列表的列（插件在建列前事件里改过的）。
     */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList.getCurrentSelectedRowInfo();
    }

    @Override
    public void refresh() {
        billList.refresh();
    }

    /**
     * 列表上的表单操作作用于列表的实体。
     */
    @Override
    public String getOperateEntityId() {
        return billList.getEntityId();
    }

    /**
     * 列表上的表单操作作用于选中的行。
     */
    @Override
    public DynamicObject[] getOperateDataEntities() {
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(billList.getEntityId()));
    }

    /**
     * 在过滤面板上以这些值（字段名 → 选中的值）查询：先发查询点击事件，再查询列表，再发查询之后事件。
     */
    public void search(Map<String, List<Object>> values) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterContainer,
                filterContainer.setFilterValues(values));
        firePlugins(AbstractListPlugin.class, plugin -> plugin.filterContainerSearchClick(args));
        refresh();
        firePlugins(AbstractListPlugin.class, plugin -> plugin.filterContainerAfterSearchClick(args));
    }

    /**
     * 点主键为 pk 的行上字段 fieldName 的超链接：该行成为选中的当前行，发超链接事件；插件没取消时打开该单据。
     */
    public void hyperLinkClick(String fieldName, Object pk) {
        int rowIndex = 0;
        Object rowPk = pk;
        for (int i = 0; i < billList.getData().size(); i++) {
            if (String.valueOf(billList.getData().get(i).getPkValue()).equals(String.valueOf(pk))) {
                rowIndex = i;
                // 选中的是该行本身的主键（类型与存储一致）
                rowPk = billList.getData().get(i).getPkValue();
            }
        }
        billList.selectRows(rowPk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
        firePlugins(AbstractListPlugin.class, plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(pk);
        }
    }

    /**
     * 从列表打开单据：pk 为 null 时新增，否则修改该单据；先发打开单据前事件，再按（插件改过的）参数打开。
     */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billList.getEntityId());
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(billList, parameter);
        firePlugins(AbstractListPlugin.class, plugin -> plugin.beforeShowBill(event));
        showForm(event.getParameter());
    }

    /**
     * 点过滤面板上字段 fieldName 的 F7：发过滤 F7 前事件，返回事件（看是否取消、插件加的条件）；
     * 宿主据此打开该字段所引用实体的 F7 列表。
     */
    public BeforeFilterF7SelectEvent filterF7Select(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(filterContainer, fieldName, new ArrayList<QFilter>());
        firePlugins(AbstractListPlugin.class, plugin -> plugin.filterContainerBeforeF7Select(event));
        return event;
    }

    /**
     * 按插件挂上的顺序，给是 type 的插件发事件。
     */
    protected <T> void firePlugins(Class<T> type, Consumer<T> event) {
        FormViewPluginProxy proxy = getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(proxy.getPlugins())) {
            if (type.isInstance(plugin)) {
                event.accept(type.cast(plugin));
            }
        }
    }

    /**
     * 列表实体的每个字段一列。
     */
    private List<IListColumn> entityColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(billList.getEntityId()).getProperties()) {
            String key = property.getName();
            columns.add(() -> key);
        }
        return columns;
    }
}
