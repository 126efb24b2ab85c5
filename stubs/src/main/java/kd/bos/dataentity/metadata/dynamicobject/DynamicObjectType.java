/*
 * 平台动态实体类型 DynamicObjectType 的替身：名字、表名和有序的字段表；分录、多选基础资料的行类型记着外层类型。
 * Stand-in for the platform's dynamic object type: name, table and ordered fields; the row type of
 * an entry or multi base data field knows its outer type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;

    private String alias;

    private LocaleString displayName;

    private DynamicObjectType parent;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * 外层类型（分录的单据头、子分录的分录），主实体为 null。
     */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * 按标识取直接字段，没有时返回 null。
     */
    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : byName.get(propertyName.toLowerCase());
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /**
     * 加一个字段；同名字段被替换。
     */
    public void registerProperty(DynamicProperty property) {
        DynamicProperty old = byName.put(property.getName().toLowerCase(), property);
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        property.setParent(this);
    }

    /**
     * 加一个简单字段。
     */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
