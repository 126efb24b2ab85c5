/*
 * 平台报表过滤信息 FilterInfo 的替身：一次报表查询的过滤项（FilterItemInfo），取自报表界面过滤面板（数据模型）上各字段的值，
 * 可按属性名取项或取值。
 * Stand-in for the platform's report filter info: the filter items of one report query, taken from the values of
 * the report form's filter fields (its data model); items and values are looked up by property name.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /**
     * 加一个过滤项。
     */
    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /**
     * 全部过滤项。
     */
    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /**
     * 按属性名取过滤项，没有时为 null。
     */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 过滤项的值的文本，没有该项或没有值时为 null。
     */
    public String getString(String propName) {
        Object value = valueOf(propName);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    /**
     * 基础资料过滤项的值，没有该项或没有值时为 null。
     */
    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) valueOf(propName);
    }

    private Object valueOf(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
