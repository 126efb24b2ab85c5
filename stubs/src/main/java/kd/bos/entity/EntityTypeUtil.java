/*
 * 平台实体类型工具 EntityTypeUtil 的替身：列出实体（含分录）上可过滤的字段；基础资料字段给出
 * 它的编码和名称（x.number、x.name），分录里的字段全名带分录前缀。
 * Stand-in for the platform's entity type utility: the filterable fields of an entity and its
 * entries; a base data field gives its number and name; entry fields carry the entry prefix.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        collect(entityType, "", fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, String prefix, List<FilterField> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                collect(p.getDynamicCollectionItemPropertyType(), prefix + p.getName() + ".", fields);
            } else if (p.isReference() || DynamicProperty.MULBASEDATA.equals(p.getKind())) {
                for (String sub : new String[] {"number", "name"}) {
                    String name = p.getName() + "." + sub;
                    fields.add(new FilterField(name, prefix + name));
                }
            } else {
                fields.add(new FilterField(p.getName(), prefix + p.getName()));
            }
        }
    }
}
