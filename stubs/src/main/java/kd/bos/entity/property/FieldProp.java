/*
 * 平台字段属性 FieldProp 的替身：实体上的一个普通字段（整数、长整数、布尔等也用它），记着是否必录。
 * Stand-in for the platform's field property: a plain field (also used for integer, long and
 * boolean fields), with its must-input flag.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    public FieldProp(String name, String kind) {
        super(name);
        setKind(kind);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
