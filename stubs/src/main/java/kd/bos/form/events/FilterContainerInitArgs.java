/*
 * 平台列表过滤容器初始化参数 FilterContainerInitArgs 的替身：包着过滤容器初始化事件，
 * 插件经它取常用过滤列。
 * Stand-in for the platform's filter container init arguments: wraps the init event.
 */
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
