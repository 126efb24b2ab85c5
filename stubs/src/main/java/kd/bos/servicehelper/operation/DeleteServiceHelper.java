/*
 * 平台删除服务 DeleteServiceHelper 的替身：从内存存储里删掉数据包（不走操作插件）。
 * Stand-in for the platform's delete service: removes objects from the in-memory store directly.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.db.StoreQuery;
import kd.bos.orm.query.QFilter;

/**
 * Removes rows one primary key at a time; the filtered form counts only the keys the store
 * actually removed.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * 删掉满足条件的数据包，返回删掉的个数。
     */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject stored : StoreQuery.find(entityName, filters)) {
            if (DataStore.delete(entityName, stored.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(type.getName(), pk);
        }
    }
}
