/*
 * 平台字段属性 DateProp 的替身：日期、日期时间字段（元数据 date、datetime），值为 java.util.Date。
 * Stand-in for the platform's date property: a "date" or "datetime" field holding a Date.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends FieldProp {

    public DateProp(String name) {
        super(name, DynamicProperty.DATE);
    }
}
