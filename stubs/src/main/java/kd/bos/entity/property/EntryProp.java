/*
 * 平台字段属性 EntryProp 的替身：分录字段（元数据 entry、subentry、linkentry），值为行集合。
 * Stand-in for the platform's entry property: an entry field whose value is the collection of rows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, EntryType itemType) {
        super(name);
        setKind(DynamicProperty.ENTRY);
        setItemType(itemType);
        setAlias(itemType.getAlias());
    }
}
