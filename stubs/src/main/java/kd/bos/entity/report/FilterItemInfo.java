/*
 * 平台报表过滤项 FilterItemInfo 的替身：报表过滤面板上一个字段（属性名）和它当前的值。
 * Stand-in for the platform's report filter item: one field of the report's filter panel (its property name)
 * and its current value.
 */
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;

    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    /**
     * 字段的值：文本、数字、基础资料字段为 DynamicObject、多选基础资料为 DynamicObjectCollection，没填时为 null。
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
