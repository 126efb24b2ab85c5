/*
 * 平台树形列表视图 ITreeListView 的替身：左边一棵树、右边一个列表的列表视图，能取树控件和树模型；
 * 实现见 kd.bos.mvc.list.TreeListView。
 * Stand-in for the platform's tree list view: a list view with a tree beside the list, giving the tree control and
 * the tree model; implemented by kd.bos.mvc.list.TreeListView.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {

    /**
     * 树控件：点节点、查询节点下级都经它。
     */
    TreeView getTreeView();

    /**
     * 树模型：根节点、当前节点和树的过滤条件。
     */
    ITreeModel getTreeModel();
}
