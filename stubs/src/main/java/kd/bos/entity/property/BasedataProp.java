/*
 * 平台字段属性 BasedataProp 的替身：基础资料字段（元数据 basedata，entity 为引用的实体），
 * 值为引用的数据包，按 id 赋值时从内存存储取出。
 * Stand-in for the platform's base data property: a "basedata" field whose value is the referenced
 * object, loaded from the in-memory store when set with an id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name) {
        super(name, DynamicProperty.BASEDATA);
    }

    public BasedataProp(String name, String baseEntityId) {
        this(name);
        setBaseEntityId(baseEntityId);
    }
}
