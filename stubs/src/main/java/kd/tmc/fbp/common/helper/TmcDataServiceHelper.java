/*
 * 财资公共库数据服务帮助类 TmcDataServiceHelper 的替身：经平台数据层（BusinessDataServiceHelper、QueryServiceHelper、
 * SaveServiceHelper）读写内存库，找不到数据时返回 null 而不抛错。
 * Stand-in for the treasury library's data service helper: loads, counts, creates and saves objects of the
 * in-memory store through the platform data layer; a missing object gives null.
 */
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财资数据服务帮助类。
 */
public class TmcDataServiceHelper {

    private static final String ID = "id";

    private TmcDataServiceHelper() {
    }

    /**
     * 按主键批量加载完整对象，主键找不到的略过。
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * 按条件加载对象，只带 selectFields 中的字段。
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * 按条件加载对象并按 orderBy 排序。
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /**
     * 按主键加载完整对象，不存在时返回 null。
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        if (pk == null) {
            return null;
        }
        return first(BusinessDataServiceHelper.load(new Object[]{pk}, type));
    }

    /**
     * 按主键加载实体的完整对象，不存在时返回 null。
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 按主键加载实体对象，只带 selectFields 中的字段，不存在时返回 null。
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        if (pk == null) {
            return null;
        }
        return loadSingle(entityName, selectFields, new QFilter[]{new QFilter(ID, "=", pk)});
    }

    /**
     * 按条件加载第一个对象，没有时返回 null。
     */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return first(BusinessDataServiceHelper.load(entityName, selectFields, filters));
    }

    /**
     * 从缓存取对象，取不到时返回 null。
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    /**
     * 按主键批量加载实体的完整对象，按 id 建 Map；找不到的 id 不在 Map 中。
     */
    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, Collection<?> ids) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject object : objects) {
            result.put(object.getLong(ID), object);
        }
        return result;
    }

    /**
     * 是否存在满足条件的数据。
     */
    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /**
     * 主键为 pk 的数据是否存在。
     */
    public static boolean exists(Object pk, String entityName) {
        if (pk == null) {
            return false;
        }
        return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter(ID, "=", pk)});
    }

    /**
     * 满足条件的数据条数。
     */
    public static int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, ID, filters).size();
    }

    /**
     * 实体的新对象（字段为缺省值）。
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 直接保存对象（不走操作插件）。
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    /**
     * 把基础资料做成 dataEntity 上多选基础资料字段 propName 的值：每个基础资料一行，放在行的 fbasedataid 里。
     * 返回的集合由调用方设回字段。
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String propName, DynamicObject[] values) {
        return generateMultiPropValue(dataEntity, dataEntity.getDynamicObjectType(), propName, values);
    }

    /**
     * 同上，字段从给定的类型 type 上找。
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, DynamicObjectType type, String propName,
                                                                 DynamicObject[] values) {
        DynamicProperty property = type.getProperty(propName);
        if (property == null || property.getDynamicCollectionItemPropertyType() == null) {
            throw new KDBizException(ResManager.loadKDString("%s 上没有多选基础资料字段 %s。", "TmcDataServiceHelper_0", "tmc-fbp-common",
                    type.getName(), propName));
        }
        DynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), dataEntity);
        if (values == null) {
            return collection;
        }
        for (DynamicObject value : values) {
            if (value == null) {
                continue;
            }
            DynamicObject row = collection.addNew();
            row.set("fbasedataid", value);
        }
        return collection;
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects == null || objects.length == 0 ? null : objects[0];
    }
}
