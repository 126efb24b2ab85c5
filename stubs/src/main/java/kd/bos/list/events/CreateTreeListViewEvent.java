/*
 * 平台建树形列表视图事件 CreateTreeListViewEvent 的替身：树形列表打开、还没查询时发给插件，事件源是列表视图，
 * 插件可借它改列表显示参数（如预置过滤条件）。
 * Stand-in for the platform's create-tree-list-view event: sent to the plug-ins when a tree list opens, before any
 * query; its source is the list view, through which plug-ins may change the list show parameter (preset filters).
 */
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
