/*
 * 平台列表过滤容器搜索参数 FilterContainerSearchClickArgs 的替身：用户在过滤容器里点搜索时，
 * 带上各过滤项的取值。取值的形状：{"customfilter": [{"FieldName": [字段], "Value": [值...]}, ...], ...}。
 * Stand-in for the platform's filter container search arguments: the values of the filter items.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
