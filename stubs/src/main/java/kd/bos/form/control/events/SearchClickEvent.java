/*
 * 平台过滤容器搜索事件 SearchClickEvent 的替身：用户点搜索时带上各过滤项的取值，
 * 形状同 FilterContainerSearchClickArgs。
 * Stand-in for the platform's search click event: the filter values at the time of the search.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
