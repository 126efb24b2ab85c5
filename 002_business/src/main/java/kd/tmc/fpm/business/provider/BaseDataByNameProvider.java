/*
 * Loads base data by name. For each entity the distinct names are fetched in one query, and the
 * objects are stored in the inherited baseDataMap keyed by name rather than by primary key.
 * getBaseData therefore has to be called with a name for these entities.
 */
package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 按名称取基础资料的提供者：业务单据上的基础资料值为名称，构造时按实体一次加载这些名称的基础资料，
 * 缓存以名称为键；同名资料取先加载到的一条
 */
public class BaseDataByNameProvider extends FpmBaseDataProvider {

    /**
     * @param entityAndNameListMap 实体标识 -> 需要查询的名称集合
     */
    public BaseDataByNameProvider(Map<String, List<String>> entityAndNameListMap) {
        // The cache is complete once construction ends; nothing is loaded later.
        initDataMap(entityAndNameListMap);
    }

    private void initDataMap(Map<String, List<String>> entityAndNameListMap) {
        for (Map.Entry<String, List<String>> entry : entityAndNameListMap.entrySet()) {
            String entityType = entry.getKey();
            // 名称去重后一次查询
            Set<String> nameSet = new HashSet<>(entry.getValue());
            // An entity with no names gets no entry in baseDataMap, so lookups for it return null.
            if (nameSet.isEmpty()) {
                continue;
            }
            // The loaded objects carry only id and name.
            DynamicObject[] baseDataArr = TmcDataServiceHelper.load(entityType, "id,name",
                    new QFilter[]{new QFilter("name", "in", nameSet)});
            Map<Object, DynamicObject> dataMap = new HashMap<>(baseDataArr.length);
            for (DynamicObject baseData : baseDataArr) {
                // putIfAbsent keeps the first object of a repeated name in load order and ignores
                // later ones.
                dataMap.putIfAbsent(baseData.getString("name"), baseData);
            }
            baseDataMap.put(entityType, dataMap);
        }
    }
}
