/*
 * 平台数据集行 Row 的替身：按列名（或列序号）取值，取不到的列报错。
 * Stand-in for the platform's data set row: values by column name or index.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        if (!values.containsKey(name)) {
            throw new KDBizException("数据集没有列 " + name + "，有的列：" + values.keySet());
        }
        return values.get(name);
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toBigDecimal(value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toBigDecimal(value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toBigDecimal(value);
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toBoolean(value);
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
