/*
 * 平台业务数据服务 BusinessDataServiceHelper 的替身：从内存存储读出完整的数据包（复制），新建空数据包。
 * Stand-in for the platform's business data service: loads whole objects (copies) from the
 * in-memory store and creates new empty ones.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.db.StoreQuery;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * 满足条件的数据包（selectProperties 只是提示，读出的总是完整数据包）。
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            List<DynamicObject> result = new ArrayList<>();
            for (DynamicObject stored : StoreQuery.find(entityName, filters)) {
                result.add(DataStore.load(entityName, stored.getPkValue()));
            }
            return result.toArray(new DynamicObject[0]);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : StoreQuery.query(entityName, "id", filters, orderBy, -1)) {
            DynamicObject loaded = DataStore.load(entityName, row.get("id"));
            if (loaded != null && result.stream().noneMatch(o -> DataStore.key(o.getPkValue()).equals(DataStore.key(row.get("id"))))) {
                result.add(loaded);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 分页读：第 pageIndex 页（从 0 起），每页 pageSize 个。
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageSize);
        int to = Math.min(all.length, from + pageSize);
        return java.util.Arrays.copyOfRange(all, from, to);
    }

    /**
     * 按主键读，给出的主键按原顺序，重复的只读一次，存储里没有的略去。
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        // 同一主键只读一次（平台按主键集合查库）
        Set<Object> keys = new LinkedHashSet<>();
        for (Object pk : pks) {
            keys.add(DataStore.key(pk));
        }
        for (Object pk : keys) {
            DynamicObject loaded = DataStore.load(type.getName(), pk);
            if (loaded != null) {
                result.add(loaded);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 按主键读一个，没有时为 null。
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return DataStore.load(entityName, pk);
    }

    /**
     * The selectProperties argument is ignored in this stub, so the whole object is loaded. The
     * platform loads only the named properties, so code that reads a field it did not select works
     * here but not on the platform.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * 满足条件的第一个，没有时为 null。
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] loaded = load(entityName, selectProperties, filters);
        return loaded.length == 0 ? null : loaded[0];
    }

    /**
     * This stub has no cache in front of the store, so it always returns the stored state. The
     * platform may serve the object from its business data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /**
     * 满足条件的数据包，按主键。
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        // These loadFromCache methods read the in-memory store directly. The platform's versions
        // may answer from its business data cache.
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject loaded : load(entityName, null, filters)) {
            result.put(loaded.getPkValue(), loaded);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject loaded : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            result.put(loaded.getPkValue(), loaded);
        }
        return result;
    }

    /**
     * 新建实体的空数据包（字段为缺省值，还没有 id）。
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
