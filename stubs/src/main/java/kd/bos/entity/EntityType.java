/*
 * 平台实体类型 EntityType 的替身：单据头或分录的类型，能在自己和下级分录里找字段。
 * Stand-in for the platform's entity type: the type of a head or an entry; finds fields in itself
 * and in the entries below it.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /**
     * 本类型自己的字段（不含主键、分录和下级分录里的字段），按标识。
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (!p.isCollection() || DynamicProperty.MULBASEDATA.equals(p.getKind())) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /**
     * 本类型和所有下级分录的字段，按标识。
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            fields.putAll(entity.getFields());
        }
        return fields;
    }

    /**
     * 本类型和所有下级分录的类型，按标识（本类型在前）。
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                entities.putAll(((EntityType) p.getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        }
        return entities;
    }

    /**
     * 在本类型和下级分录里按标识找字段（分录本身也算）；带点的标识按路径找。没有时返回 null。
     */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty own = getProperty(name);
        if (own != null) {
            return own;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = findProperty(name.substring(0, dot));
            if (head instanceof DynamicProperty) {
                DynamicProperty p = (DynamicProperty) head;
                if (p.isCollection() && p.getDynamicCollectionItemPropertyType() instanceof EntityType) {
                    return ((EntityType) p.getDynamicCollectionItemPropertyType()).findProperty(name.substring(dot + 1));
                }
                if (p.isReference() && p.getBaseEntityId() != null) {
                    return EntityMetadataCache.getDataEntityType(p.getBaseEntityId()).findProperty(name.substring(dot + 1));
                }
            }
            return null;
        }
        for (EntityType entity : getAllEntities().values()) {
            if (entity != this && entity.getProperty(name) != null) {
                return entity.getProperty(name);
            }
        }
        return null;
    }
}
