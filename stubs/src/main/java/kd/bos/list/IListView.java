/*
 * 平台列表视图 IListView 的替身：列表界面的视图，能取当前行、重新查询；实现见 kd.bos.mvc.list.ListView。
 * Stand-in for the platform's list view: the view of a list form, giving the current row and re-querying;
 * implemented by kd.bos.mvc.list.ListView.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /**
     * 当前行（最近选中的一行），没有时为 null。
     */
    ListSelectedRow getCurrentSelectedRowInfo();

    /**
     * 重新查询列表。
     */
    void refresh();
}
