/*
 * 平台字段属性 DecimalProp 的替身：小数字段（元数据 decimal），值为 BigDecimal。
 * Stand-in for the platform's decimal property: a "decimal" field holding a BigDecimal.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name, DynamicProperty.DECIMAL);
    }
}
