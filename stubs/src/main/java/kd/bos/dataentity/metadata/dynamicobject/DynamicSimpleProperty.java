/*
 * 平台简单属性 DynamicSimpleProperty 的替身：保存一个标量值的字段；代码也自己建它来拼平铺的行类型。
 * Stand-in for the platform's simple property: a field holding one plain value; the code also
 * builds these itself for flat row types.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {

    private boolean enableNull;

    public DynamicSimpleProperty(String name) {
        super(name);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        setKindByType(propertyType);
        setDefaultValue(defaultValue);
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /**
     * 不经转换直接放值。
     */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setRaw(this, value);
    }
}
