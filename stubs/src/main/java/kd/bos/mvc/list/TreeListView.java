/*
 * 平台树形列表视图的替身实现：列表视图再加一棵左树（树控件 treeview）和它的树模型。打开时先发建树形列表视图事件，
 * 再照列表打开，之后查询根节点的下级。运行器点树节点（树控件的节点点击）时，它记下当前节点，发插件的树节点点击事件，
 * 再重新查询列表；查询节点下级（树控件的展开）时，发插件的 refreshNode，由建树的插件把下级挂到节点上，再交给树控件。
 * Stand-in for the platform's tree list view: a list view with a tree (tree control treeview) and its tree model. On
 * open it sends the create-tree-list-view event, opens as a list, then queries the root's children. When the runner
 * clicks a tree node (the tree control's node click) it records the current node, sends the plug-ins' tree node
 * click, rebuilds the list columns for the new node and re-queries the list; when a node's children are queried (the tree control's expand) it sends the
 * plug-ins' refreshNode, where the tree-building plug-in hangs the children on the node, and hands them to the tree
 * control. The tree panel's buttons (btnnew, btnedit, btndel, where the form has them) send the plug-ins'
 * treeToolbarClick.
 */
package kd.bos.mvc.list;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class TreeListView extends ListView implements ITreeListView, TreeNodeClickListener, TreeNodeQueryListener, ClickListener {

    /**
     * 树控件的标识。
     */
    public static final String TREE_VIEW_KEY = "treeview";

    /**
     * 根节点的 id。
     */
    public static final String ROOT_NODE_ID = "root";

    /**
     * 树上方按钮（新增、修改、删除分组）的标识。
     */
    private static final String[] TREE_BUTTON_KEYS = {"btnnew", "btnedit", "btndel"};

    private final TreeView treeView = new TreeView();

    private final TreeListModel treeModel;

    /**
     * @param rootText  根节点的文本
     * @param groupProp 列表实体上的分组字段，没有时为 null
     */
    public TreeListView(FormShowParameter parameter, IDataModel model, String rootText, BasedataProp groupProp) {
        super(parameter, model);
        treeModel = new TreeListModel(new TreeNode("", ROOT_NODE_ID, rootText), groupProp);
        treeView.setKey(TREE_VIEW_KEY);
        addControl(treeView);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * 打开树形列表：发建树形列表视图事件，照列表打开，再查询根节点的下级（插件在打开中已查过的不再查）。
     */
    @Override
    public void openList() {
        JSONObject controls = getFormMetadata() == null ? null : getFormMetadata().getJSONObject("controls");
        for (String key : TREE_BUTTON_KEYS) {
            if (controls != null && controls.containsKey(key)) {
                getControl(key).addClickListener(this);
            }
        }
        treeView.addNode(treeModel.getRoot());
        CreateTreeListViewEvent event = new CreateTreeListViewEvent(this);
        firePlugins(AbstractTreeListPlugin.class, plugin -> plugin.createTreeListView(event));
        super.openList();
        if (treeModel.getRoot().getChildren() == null) {
            loadChildren(ROOT_NODE_ID);
        }
    }

    /**
     * 树控件上点了节点：记下当前节点，发插件的树节点点击事件，再按新节点重新建列、查询列表。
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        treeModel.setCurrentNodeId(evt.getNodeId());
        firePlugins(AbstractTreeListPlugin.class, plugin -> plugin.treeNodeClick(evt));
        createListColumns();
        refresh();
    }

    /**
     * 点了树上方的按钮：发插件的树工具栏点击事件。
     */
    @Override
    public void click(EventObject evt) {
        firePlugins(AbstractTreeListPlugin.class, plugin -> plugin.treeToolbarClick(evt));
    }

    /**
     * 树控件要节点的下级。
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        loadChildren(String.valueOf(evt.getNodeId()));
    }

    private void loadChildren(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(treeView, nodeId);
        firePlugins(AbstractTreeListPlugin.class, plugin -> plugin.refreshNode(event));
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node != null) {
            treeView.updateNode(node);
        }
    }
}
