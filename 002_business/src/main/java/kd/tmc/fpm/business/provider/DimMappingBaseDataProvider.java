/*
 * Caches the base data referenced by dimension mappings. initDataMap gathers ids per entity type:
 * the main id of every mapping entry, plus the assist id when the mapping has an assist entity.
 * addId filters those ids. It then loads each entity's objects in one call and stores them in
 * baseDataMap keyed by primary key.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度映射的基础资料提供者：收集维度映射中主体资料和辅助资料的id，按实体一次加载，缓存以主键为键
 */
public class DimMappingBaseDataProvider extends FpmBaseDataProvider {

    public DimMappingBaseDataProvider(List<DimMemberMapping> dimMemberMappingList) {
        initDataMap(dimMemberMappingList);
    }

    private void initDataMap(List<DimMemberMapping> dimMemberMappingList) {
        Map<String, Set<Long>> baseDataIdMap = new HashMap<>(8);
        for (DimMemberMapping dimMemberMapping : dimMemberMappingList) {
            // A mapping with a null list contributes nothing.
            if (Objects.isNull(dimMemberMapping.getMappings())) {
                continue;
            }
            for (MappingInfo mappingInfo : dimMemberMapping.getMappings()) {
                // Main and assist ids may share an entity type; they then land in the same id set
                // and load together.
                addId(baseDataIdMap, dimMemberMapping.getMainEntityType(), mappingInfo.getMainId());
                // 只有启用了辅助资料的映射才取辅助资料
                if (dimMemberMapping.isAssistEntity()) {
                    addId(baseDataIdMap, dimMemberMapping.getAssistEntityType(), mappingInfo.getAssistId());
                }
            }
        }

        //通过load的方式一次获取基础资料的数据
        for (Map.Entry<String, Set<Long>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            // Loading with the full entity type gives objects with all their fields.
            DynamicObject[] baseDataArr = TmcDataServiceHelper.load(entry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(entityType));
            Map<Object, DynamicObject> dataMap = Arrays.stream(baseDataArr)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, o1 -> o1, (a, b) -> a));
            baseDataMap.put(entityType, dataMap);
        }
    }

    private void addId(Map<String, Set<Long>> baseDataIdMap, String entityType, Long id) {
        // An empty entity type, a null id or an id of 0 is dropped, so an entity type with only
        // such ids gets no entry and no load.
        if (StringUtils.isEmpty(entityType) || Objects.isNull(id) || id == 0L) {
            return;
        }
        // The set removes ids repeated across mappings.
        baseDataIdMap.computeIfAbsent(entityType, key -> new HashSet<>(16)).add(id);
    }
}
