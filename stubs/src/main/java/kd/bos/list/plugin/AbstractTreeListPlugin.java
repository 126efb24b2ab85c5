/*
 * 平台树形列表插件基类 AbstractTreeListPlugin 的替身：挂在树形列表界面上的列表插件，经视图取树形列表视图和树模型。
 * 树形列表视图在打开时、点树节点时、查询节点下级时调用这里的事件，默认什么也不做，子类按需覆盖。
 * Stand-in for the platform's tree list plug-in base: a list plug-in on a tree list form, reaching the tree list view
 * and its tree model. The tree list view calls the events here on open, on a tree node click and when a node's
 * children are queried; they do nothing by default.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    /**
     * 树形列表视图。
     */
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    /**
     * 树形列表的树模型。
     */
    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    /**
     * 树形列表打开、还没查询时。
     */
    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    /**
     * 点树节点，列表按新节点重新查询之前。
     */
    public void treeNodeClick(TreeNodeEvent e) {
    }

    /**
     * 查询树节点的下级：建树的插件在这里把下级节点挂到节点上。
     */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /**
     * 点树上方工具栏的按钮。
     */
    public void treeToolbarClick(EventObject e) {
    }
}
