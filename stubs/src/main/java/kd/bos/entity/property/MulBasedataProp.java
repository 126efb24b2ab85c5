/*
 * 平台字段属性 MulBasedataProp 的替身：多选基础资料字段（元数据 mulbasedata），值为行集合，
 * 每行的 fbasedataid 放一个引用的基础资料。
 * Stand-in for the platform's multi base data property: a collection of rows, each holding one
 * referenced base data object under "fbasedataid".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name);
        setKind(DynamicProperty.MULBASEDATA);
        setBaseEntityId(baseEntityId);
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.setAlias("t_" + name);
        FieldProp pk = new FieldProp("pkid", DynamicProperty.LONG);
        rowType.registerProperty(pk);
        rowType.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
        setItemType(rowType);
    }
}
