/*
 * 平台过滤容器初始化事件 FilterContainerInitEvent 的替身：列表初始化过滤容器时，带上常用过滤列，
 * 插件可改这些列（如下拉项、默认值）。
 * Stand-in for the platform's filter container init event: the common filter columns, which the
 * plug-ins may adjust.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
