/*
 * 平台单据列表控件 BillList 的替身：列表界面上显示列表行的控件。它记着选中的行（宿主运行器按主键选行）和当前行，
 * 查询时把列表显示参数预置的条件、过滤面板的条件和插件设给它的条件合起来，先交给插件的 setFilter 增改，
 * 再由取数器从内存存储读出列表的行；不再列出的行随之不再选中。
 * Stand-in for the platform's bill list control: the control showing a list form's rows. It keeps the selected
 * rows (the host runner selects rows by primary key) and the current row; a query joins the filters preset in the
 * list show parameter, the filter panel's filters and the filters plug-ins set on it, lets the plug-ins' setFilter
 * add to them, and reads the rows from the in-memory store through the data provider; rows no longer listed are
 * no longer selected.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private final ControlContext context;

    private ListDataProvider listDataProvider = new ListDataProvider();

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private ListSelectedRow currentSelectedRow;

    private FilterParameter queryFilterParameter = new FilterParameter(null, null);

    private boolean showDisabledData = true;

    private DynamicObjectCollection data = new DynamicObjectCollection();

    public BillList(String key, ControlContext context) {
        super(key);
        this.context = context;
    }

    /**
     * 列表界面共用的控件上下文。
     */
    public ControlContext getContext() {
        return context;
    }

    /**
     * 换上取数器（插件在建取数器前事件里给的）。
     */
    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    /**
     * 插件设给列表的查询条件（如树形列表所点节点的条件），之后每次查询都带上。
     */
    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter == null ? new FilterParameter(null, null) : queryFilterParameter;
    }

    /**
     * 是否列出禁用的数据；不列时，实体有 enable 字段的只列 enable 为 "1" 的。
     */
    public void setShowDisabledData(boolean showDisabledData) {
        this.showDisabledData = showDisabledData;
    }

    /**
     * 选中的行。
     */
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /**
     * 当前行（最近选中的一行），没有时为 null。
     */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    /**
     * 按主键选行（宿主运行器用），换掉原来的选择；列表不能多选时只留最后一行。列表列的是单据本身，
     * 所以行的分录主键就是单据主键；实体有 billno 字段时带上单据编号。
     */
    public void selectRows(Object... pks) {
        clearSelection();
        if (pks.length == 0) {
            return;
        }
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        Object[] chosen = parameter.isMultiSelect() ? pks : new Object[] {pks[pks.length - 1]};
        String entityId = getEntityId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        for (Object given : chosen) {
            // 主键按存储的键（数值为 Long），与平台列表行的主键类型一致
            Object pk = DataStore.key(given);
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setEntryPrimaryKeyValue(pk);
            if (type.getProperty("billno") != null) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityId);
                row.setBillNo(bill == null ? null : bill.getString("billno"));
            }
            selectedRows.add(row);
            currentSelectedRow = row;
        }
    }

    /**
     * 清掉选择。
     */
    public void clearSelection() {
        selectedRows.clear();
        currentSelectedRow = null;
    }

    /**
     * 清掉选中行上的分录状态（所选的分录行）。
     */
    public void clearEntryState() {
        for (ListSelectedRow row : selectedRows) {
            row.setEntryPrimaryKeyValue(null);
        }
    }

    /**
     * 重新查询列表；选中的行里不再列出的去掉（删除后刷新、点树节点重查时），当前行不再列出时为 null。
     */
    public void refresh() {
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        qFilters.addAll(context.getClientQueryFilterParameter().getQFilters());
        qFilters.addAll(queryFilterParameter.getQFilters());
        SetFilterEvent event = new SetFilterEvent(this, qFilters);
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin plugin : proxy.getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).setFilter(event);
                }
            }
        }
        String entityId = getEntityId();
        if (!showDisabledData && EntityMetadataCache.getDataEntityType(entityId).getProperty("enable") != null) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        listDataProvider.setEntityId(entityId);
        listDataProvider.setQFilters(qFilters);
        listDataProvider.setOrderBy(queryFilterParameter.getOrderBy());
        data = listDataProvider.getData(0, 0);
        Set<String> listed = new HashSet<>();
        for (DynamicObject row : data) {
            listed.add(String.valueOf(row.getPkValue()));
        }
        selectedRows.removeIf(row -> !listed.contains(String.valueOf(row.getPrimaryKeyValue())));
        if (currentSelectedRow != null && !listed.contains(String.valueOf(currentSelectedRow.getPrimaryKeyValue()))) {
            currentSelectedRow = null;
        }
    }

    /**
     * 最近一次查询得到的行。
     */
    public DynamicObjectCollection getData() {
        return data;
    }

    /**
     * 列表的实体：列表显示参数的单据标识，没有时为表单标识。
     */
    public String getEntityId() {
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        return parameter.getBillFormId() != null ? parameter.getBillFormId() : parameter.getFormId();
    }
}
