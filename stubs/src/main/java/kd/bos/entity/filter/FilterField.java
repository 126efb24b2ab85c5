/*
 * 平台过滤字段 FilterField 的替身：实体上可过滤的一个字段：在所在实体（或分录）里的名字和带分录前缀的全名。
 * Stand-in for the platform's filter field: a filterable field, by its name within its entity or
 * entry and by its full name with the entry prefix.
 */
package kd.bos.entity.filter;

public class FilterField {

    private final String fieldName;

    private final String fullFieldName;

    public FilterField(String fieldName, String fullFieldName) {
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    @Override
    public String toString() {
        return fullFieldName;
    }
}
