/*
 * Resolves field names of a form entity to their metadata properties, defaulting to the match rule
 * entity, and caches each entity's properties per helper instance. Dotted names are searched among
 * entry entities as "entry.field", plain names among the other entities. Its static sets list the
 * dimension types that may be mapped from members, those set through system dimension mappings,
 * and those set through custom ones.
 */
package kd.tmc.fpm.business.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

import org.apache.commons.lang3.StringUtils;

/*
 * 规则匹配助手
 */
public class MatchRuleHelper {

    /**
     * 支持的维度成员映射维度字段的维度类型。
     */
    public final static Set<DimensionType> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(
                    DimensionType.ORG,
                    DimensionType.CURRENCY,
                    DimensionType.SUBJECTS,
                    DimensionType.SETTLEMENT_TYPE,
                    DimensionType.COMPANY
            ).stream().collect(Collectors.toSet()));

    /**
     * 系统维度映射字段中配置维度维度的维度类型。
     */
    public final static Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(
                    DimensionType.ORG,
                    DimensionType.PERIOD,
                    DimensionType.CURRENCY,
                    DimensionType.SUBJECTS
            ).stream().collect(Collectors.toSet()));

    /**
     * 自定义维度映射字段中配置维度的维度类型。
     */
    public final static Set<DimensionType> CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(
                    DimensionType.SETTLEMENT_TYPE,
                    DimensionType.COMPANY
            ).stream().collect(Collectors.toSet()));

    /**
     * 字段名称分隔符
     */
    public static final String ENTRY_SEPARTOR = ".";

    /**
     * 实体属性存储
     */
    private Map<String, Map<String, IDataEntityProperty>> PROPERTY_MAP_CACHE = new HashMap<>(8);

    /**
     * Returns the property named prop in entityName, or null when no entity holds it. The cache is
     * an instance field backed by plain HashMaps, so separate helper instances do not share it.
     */
    public IDataEntityProperty getFieldType(String prop, String entityName) {

        // A null or empty entity name falls back to the match rule entity.
        if (StringUtils.isEmpty(entityName)) {
            entityName = "fpm_matchrule";
        }
        // Each entity name gets its own map, created empty on first use and filled lazily by
        // getAndCacheProperty.
        Map<String, IDataEntityProperty> iDataEntityPropertyMap = PROPERTY_MAP_CACHE.get(entityName);
        if (Objects.isNull(iDataEntityPropertyMap)) {
            iDataEntityPropertyMap = new HashMap<>(128);
            PROPERTY_MAP_CACHE.put(entityName, iDataEntityPropertyMap);
        }

        // A cache hit returns at once. Misses, including names that do not exist, go back to the
        // metadata every time.
        IDataEntityProperty iDataEntityProperty = iDataEntityPropertyMap.get(prop);
        if (Objects.nonNull(iDataEntityProperty)) {
            return iDataEntityProperty;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Collection<EntityType> entityTypeCollection = dataEntityType.getAllEntities().values();
        // Any dot marks an entry field. For example, "e1.qty" is searched only in entry entities,
        // while "qty" is searched only in the others.
        boolean isEntry = prop.indexOf(ENTRY_SEPARTOR) != -1;
        return getAndCacheProperty(prop, entityTypeCollection, isEntry, iDataEntityPropertyMap);
    }

    /** 查询并缓存
     * @param prop
     * @param entityTypes 实体类型，包括所有分录
     * @param isEntry 是否为分录
     * @param iDataEntityPropertyMap 缓存Map
     * @return
     */
    private IDataEntityProperty getAndCacheProperty(String prop, Collection<EntityType> entityTypes, boolean isEntry,
                                                    Map<String, IDataEntityProperty> iDataEntityPropertyMap) {

        // Walks every entity of the form, skipping those whose kind (entry or not) does not match
        // the requested name.
        for (EntityType entityType : entityTypes) {
            String name = "";
            if (isEntry) {
                if (!EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
                // The entry name is prefixed so cached keys match the dotted form. For example,
                // entry "e1" and field "qty" give "e1.qty".
                name = isEntry ? entityType.getName() + ENTRY_SEPARTOR : "";

            } else {
                if (EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }

            }
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                String propName = name + entityProperty.getName();
                // Names already cached are skipped, so the first entity that provides a name keeps
                // it.
                if (iDataEntityPropertyMap.containsKey(propName)) {
                    continue;
                }
                // Every property scanned on the way is cached. One lookup therefore also fills in
                // all the names before the match, and later lookups for those names hit the cache.
                iDataEntityPropertyMap.put(propName, entityProperty);

                // Stops at the first match, leaving the remaining properties uncached until a
                // later lookup scans them.
                if (StringUtils.equals(prop, propName)) {
                    return entityProperty;
                }
            }
        }

        // For a name that is not found, null is returned and nothing is cached under that name.
        return null;
    }
}
