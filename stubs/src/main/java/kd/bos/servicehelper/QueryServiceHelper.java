/*
 * 平台查询服务 QueryServiceHelper 的替身：在内存存储上查询，每个满足条件的数据包（选了分录字段时
 * 每个分录行）一行，按选择的名字取值；queryDataSet 把同样的行给成 DataSet。
 * Stand-in for the platform's query service: queries the in-memory store, one flat row per match
 * (per entry row when an entry field is selected); queryDataSet gives the same rows as a DataSet.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StoreQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StoreQuery.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys, top);
    }

    /**
     * 第一行，没有时为 null。
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !StoreQuery.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /**
     * The algoKey argument is ignored in this stub. The platform uses it as the key of the query
     * it runs to build the DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return DataSet.of(StoreQuery.query(entityName, selectFields, filters, orderBys, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataSet.of(StoreQuery.query(entityName, selectFields, filters, orderBys, top));
    }
}
