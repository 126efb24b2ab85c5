/*
 * Base for caches of base data that subclasses fill in their constructors. getBaseData only reads
 * baseDataMap, retrying a numeric text key as a Long.
 */
package kd.tmc.fpm.business.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料提供者基类：子类在构造时按实体一次加载所需的基础资料放入 baseDataMap，之后的取值都从缓存中读
 */
public abstract class FpmBaseDataProvider {

    /**
     * 实体标识 -> （键 -> 基础资料），键通常为主键，按名称加载时为名称
     */
    protected Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>(8);

    /**
     * Returns the map itself, so changes made by a caller show up in later lookups.
     */
    public Map<String, Map<Object, DynamicObject>> getBaseDataMap() {
        return baseDataMap;
    }

    /**
     * 取缓存的基础资料，实体未加载或键不存在时返回null。
     * 主键以文本形式传入时（如 "1001"）按 Long 主键再取一次
     */
    public DynamicObject getBaseData(String entityType, Object key) {
        if (Objects.isNull(key)) {
            return null;
        }
        // An entity that was never loaded yields an empty map, and so null.
        Map<Object, DynamicObject> dataMap = baseDataMap.getOrDefault(entityType, Collections.emptyMap());
        DynamicObject baseData = dataMap.get(key);
        // A Long key is not retried. Text such as "-5" fails isNumeric and is not retried either.
        if (Objects.isNull(baseData) && !(key instanceof Long) && StringUtils.isNumeric(key.toString())) {
            baseData = dataMap.get(Long.valueOf(key.toString()));
        }
        return baseData;
    }
}
