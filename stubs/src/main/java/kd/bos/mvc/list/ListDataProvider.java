/*
 * 平台列表取数器 ListDataProvider 的替身：按列表的实体和查询条件从内存存储读出列表的行（完整数据包，带主键）。
 * 列表控件查询前把实体和条件交给它；插件可换上自己的子类，在取数前后加工。
 * Stand-in for the platform's list data provider: reads the list's rows (whole objects with their keys) from the
 * in-memory store by the list's entity and query filters. The bill list hands it the entity and filters before a
 * query; plug-ins may install a subclass to work on the rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityId;

    private List<QFilter> qFilters = new ArrayList<>();

    private String orderBy;

    /**
     * 列表的实体标识。
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * 查询条件（全部满足）。
     */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /**
     * 排序，如 "number desc, id"；没有时按存放的顺序。
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * 从第 start 行起的 limit 行（limit 小于等于 0 为到末尾）。
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, "id", qFilters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection data = new DynamicObjectCollection();
        int end = limit <= 0 ? rows.length : Math.min(rows.length, start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            data.add(rows[i]);
        }
        return data;
    }
}
