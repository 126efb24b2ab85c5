/*
 * 平台字段属性 ItemClassTypeProp 的替身：多类别基础资料的类型字段（元数据 itemclasstype），值为实体编码。
 * Stand-in for the platform's item class type property: holds the entity number that an item class
 * field refers to.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends FieldProp {

    public ItemClassTypeProp(String name) {
        super(name, DynamicProperty.ITEMCLASSTYPE);
    }
}
