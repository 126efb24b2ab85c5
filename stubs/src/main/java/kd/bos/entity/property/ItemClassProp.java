/*
 * 平台字段属性 ItemClassProp 的替身：多类别基础资料字段（元数据 itemclass，typeprop 为类型字段），
 * 引用的实体由同一行类型字段的值给出。
 * Stand-in for the platform's item class property: a base data reference whose entity is the value
 * of the type field named by "typeprop".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends FieldProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, DynamicProperty.ITEMCLASS);
        this.typePropName = typePropName;
    }

    /**
     * 类型字段的标识。
     */
    public String getTypePropName() {
        return typePropName;
    }

    @Override
    protected String itemClassEntity(DynamicObject owner) {
        return owner.getString(typePropName);
    }
}
