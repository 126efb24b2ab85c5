/*
 * 平台实体属性接口 IDataEntityProperty 的替身：实体类型上的一个字段。
 * Stand-in for the platform's entity property: one field of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /**
     * 物理字段名（表里的列名）。
     */
    String getAlias();

    /**
     * 显示名称。
     */
    LocaleString getDisplayName();

    /**
     * 值的 Java 类型。
     */
    Class<?> getPropertyType();

    /**
     * 在所在类型字段表里的序号（从 0 起）。
     */
    int getOrdinal();

    /**
     * 所在的实体类型（单据头或分录）。
     */
    IDataEntityType getParent();

    /**
     * 从数据包里取本字段的值。
     */
    Object getValue(Object dataEntity);

    /**
     * 给数据包里本字段赋值。
     */
    void setValue(Object dataEntity, Object value);
}
