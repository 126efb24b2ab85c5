/*
 * 平台过滤容器 FilterContainer 的替身：列表界面的过滤面板控件。它持有常用过滤列和列表的控件上下文；
 * 过滤面板的值（打开时取各列默认值，查询时取用户给的值）写进上下文：各字段选中的值，以及由它们得出的查询条件
 * （一个值为等于，多个值为 in）。
 * Stand-in for the platform's filter container: the filter panel control of a list form. It holds the common
 * filter columns and the list's control context; the panel's values (the columns' defaults on open, the user's
 * values on search) go into the context as the values per field and the query filters made from them (equal for
 * one value, in for several).
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ControlContext;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private final ControlContext context;

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainer(String key, ControlContext context) {
        super(key);
        this.context = context;
    }

    public ControlContext getContext() {
        return context;
    }

    /**
     * 加一个常用过滤列（宿主按元数据加）。
     */
    public CommonFilterColumn addCommonFilterColumn(String fieldName) {
        CommonFilterColumn column = new CommonFilterColumn(fieldName, context);
        commonFilterColumns.add(column);
        return column;
    }

    /**
     * 常用过滤列。
     */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /**
     * 以各常用过滤列的默认值为过滤面板的值（没有默认值的列不过滤）。
     */
    public void applyDefaultValues() {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (FilterColumn column : commonFilterColumns) {
            String defValue = ((CommonFilterColumn) column).getDefValue();
            if (defValue != null && !defValue.isEmpty()) {
                values.put(column.getFieldName(), new ArrayList<>(Arrays.asList((Object) defValue)));
            }
        }
        setFilterValues(values);
    }

    /**
     * 换上过滤面板的值（字段名 → 选中的值），写进控件上下文；返回查询事件里的过滤值：
     * {"customfilter": [{"FieldName": [字段名], "Value": [值…]}…]}。
     */
    public Map<String, List<Map<String, List<Object>>>> setFilterValues(Map<String, List<Object>> values) {
        context.getControlFiltersMap().clear();
        List<QFilter> qFilters = new ArrayList<>();
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : values.entrySet()) {
            String fieldName = entry.getKey();
            List<Object> fieldValues = entry.getValue() == null ? new ArrayList<>() : entry.getValue();
            context.getControlFiltersMap().put(fieldName, new ControlFilter(fieldName, fieldValues));
            if (fieldValues.size() == 1) {
                qFilters.add(new QFilter(fieldName, "=", fieldValues.get(0)));
            } else if (fieldValues.size() > 1) {
                qFilters.add(new QFilter(fieldName, "in", fieldValues));
            }
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(Arrays.asList((Object) fieldName)));
            item.put("Value", new ArrayList<>(fieldValues));
            customFilter.add(item);
        }
        context.setClientQueryFilterParameter(new FilterParameter(qFilters, null));
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customFilter);
        return filterValues;
    }
}
