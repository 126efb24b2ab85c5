/*
 * 平台图表数据项 ItemValue 的替身：一项的名称和值。
 * Stand-in for the platform's chart item value: a name and a value.
 */
package kd.bos.form.chart;

public class ItemValue {

    private final String name;

    private final Object value;

    public ItemValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
