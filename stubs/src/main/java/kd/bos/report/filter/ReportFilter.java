/*
 * 平台报表过滤控件 ReportFilter 的替身：报表界面的过滤面板。查询时从界面数据模型上各过滤字段的值建出查询参数
 * （多选基础资料给所选基础资料的集合，没选时为 null），
 * 按页面记进报表缓存，发给注册的查询监听（同一监听只记一次），再让报表视图按它取数。
 * Stand-in for the platform's report filter control: the report form's filter panel. A search builds the query
 * parameter from the values of the form model's filter fields, caches it by page, sends it to the registered
 * search listeners (each listener once) and has the report view load its data with it.
 */
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SearchEvent;

public class ReportFilter extends Control {

    private final List<SearchListener> searchListeners = new ArrayList<>();

    public ReportFilter(String key) {
        super(key);
    }

    /**
     * 注册查询监听；已注册过的不再重复。
     */
    public void addSearchListener(SearchListener listener) {
        for (SearchListener registered : searchListeners) {
            if (registered == listener) {
                return;
            }
        }
        searchListeners.add(listener);
    }

    /**
     * 按过滤面板当前的值查询。
     */
    public void search() {
        IFormView view = getView();
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(buildFilter(view.getModel().getDataEntity()));
        ReportCacheManager.getInstance().getCache().putReportQueryParam(view.getPageId(), param);
        SearchEvent event = new SearchEvent(this, param);
        for (SearchListener listener : new ArrayList<>(searchListeners)) {
            listener.search(event);
        }
        if (view instanceof ReportView) {
            ((ReportView) view).query(param);
        }
    }

    /**
     * 过滤信息：数据模型上除主键外每个字段一项；多选基础资料的值为所选基础资料的集合，没选时为 null。
     */
    private static FilterInfo buildFilter(DynamicObject data) {
        FilterInfo filter = new FilterInfo();
        IDataEntityProperty primaryKey = data.getDynamicObjectType().getPrimaryKey();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            if (property == primaryKey) {
                continue;
            }
            Object value = data.get(property);
            if (DynamicProperty.MULBASEDATA.equals(((DynamicProperty) property).getKind())) {
                value = selectedBaseData((DynamicObjectCollection) value);
            }
            filter.addFilterItem(property.getName(), value);
        }
        return filter;
    }

    private static DynamicObjectCollection selectedBaseData(DynamicObjectCollection rows) {
        DynamicObjectCollection selected = null;
        for (DynamicObject row : rows) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if (baseData != null) {
                if (selected == null) {
                    selected = new DynamicObjectCollection(baseData.getDynamicObjectType(), null);
                }
                selected.add(baseData);
            }
        }
        return selected;
    }
}
