/*
 * 平台饼图控件 PieChart 的替身：保存插件建的数据系列、标题属性和显示开关；
 * 视图刷新它（updateView）时记下各系列的数据。
 * Stand-in for the platform's pie chart: keeps the series, title properties and display switches the
 * plug-in sets; the series data is recorded when the view refreshes it.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();

    private final Map<String, Object> titleProps = new LinkedHashMap<>();

    private boolean showTooltip = true;

    private boolean showLegend = true;

    public PieSeries createPieSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    /**
     * 清空数据系列。
     */
    public void clearData() {
        series.clear();
    }

    public void setTitlePropValue(String prop, Object value) {
        titleProps.put(prop, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /**
     * 各数据系列（视图刷新本控件时记下）。
     */
    @Override
    public String toString() {
        return series.toString();
    }
}
