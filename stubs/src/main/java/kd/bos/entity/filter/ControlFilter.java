/*
 * 平台控件过滤 ControlFilter 的替身：列表过滤控件上一个字段选中的值。
 * Stand-in for the platform's control filter: the values chosen for one field in a list filter.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final String fieldName;

    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }
}
