/*
 * 平台饼图数据系列 PieSeries 的替身：保存系列的名字、数据项和插件设置的属性。
 * Stand-in for the platform's pie series: keeps its name, items and the properties the plug-in sets.
 */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PieSeries {

    private final String name;

    private List<ItemValue> data = List.of();

    private final Map<String, Object> props = new LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public void setData(ItemValue[] items) {
        this.data = Arrays.asList(items.clone());
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        return name + data;
    }
}
