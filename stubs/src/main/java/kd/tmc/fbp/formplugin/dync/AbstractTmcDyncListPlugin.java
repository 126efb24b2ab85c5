/*
 * 财资公共库动态列表插件基类 AbstractTmcDyncListPlugin 的替身：把列表的过滤面板初始化和过滤面板查询，
 * 转给以过滤面板事件本身为参数的两个方法（filterContainerInit(FilterContainerInitEvent)、
 * filterSearchClickEvent(SearchClickEvent)），子类在那里按模型等条件重建过滤列的下拉项和默认值。
 * Stand-in for the treasury library's dynamic list plug-in base: passes the list's filter panel init and filter
 * panel search on to two methods taking the filter panel events themselves, where subclasses rebuild the filter
 * columns' combo items and defaults.
 */
package kd.tmc.fbp.formplugin.dync;

import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDyncListPlugin extends AbstractListPlugin {

    /**
     * 列表所列的实体标识；子类不另指定时给 null（即列表自己的实体）。
     */
    protected abstract String getEntityName();

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        filterContainerInit(args.getFilterContainerInitEvent());
    }

    /**
     * 过滤面板初始化，参数为过滤面板的初始化事件。
     */
    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        filterSearchClickEvent(new SearchClickEvent(args.getSource(), args.getFilterValues()));
    }

    /**
     * 过滤面板点查询，参数为过滤面板的查询事件（带各字段的过滤值）。
     */
    public void filterSearchClickEvent(SearchClickEvent event) {
    }
}
