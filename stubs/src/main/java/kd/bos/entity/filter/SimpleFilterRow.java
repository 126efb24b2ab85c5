/*
 * 平台过滤行 SimpleFilterRow 的替身：过滤条件里的一行：字段、比较符（QFilter 的写法）和值。
 * Stand-in for the platform's simple filter row: one row of a filter condition: field, operator
 * (as QFilter writes it) and values.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;

    private String compareType = "=";

    private List<Object> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }
}
