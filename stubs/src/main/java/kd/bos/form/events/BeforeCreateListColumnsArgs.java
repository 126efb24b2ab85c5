/*
 * 平台列表建列前参数 BeforeCreateListColumnsArgs 的替身：列表建列前把列清单交给插件，插件可改或换掉。
 * Stand-in for the platform's before-create-list-columns arguments: the list's columns, which a
 * plug-in may change or replace.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
