/*
 * 平台过滤列 FilterColumn 的替身：列表过滤面板上的一列，对应一个字段（字段名可带路径，如 bodysys.id）。
 * Stand-in for the platform's filter column: one column of a list's filter panel, bound to a field (the name may
 * be a path such as bodysys.id).
 */
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
