/*
 * 财资公共库树形列表插件基类 AbstractTmcTreeList 的替身：由子类定义节点类型和每个节点的下级，建出树形列表的左树，
 * 并在点节点时按子类给的条件过滤右边的列表。节点 id 是从根起的路径：上级节点 id + "/" + 节点引用的 id（类型#主键），
 * 如 root/org#0/org#55。
 * Stand-in for the treasury library's tree list plug-in base: builds the tree list's tree from the node types and
 * per-node children its subclass defines, and on a node click filters the list by the subclass's filter. A node id
 * is its path from the root: the parent's id + "/" + the node reference's id (type#key), as in root/org#0/org#55.
 */
package kd.tmc.fbp.formplugin.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;

public abstract class AbstractTmcTreeList extends AbstractTreeListPlugin {

    /**
     * 树上的节点类型。
     */
    protected abstract List<TmcTreeNodeTypeProp> getTreeNodeTypeList();

    /**
     * 节点的下级（引用）。
     */
    protected abstract List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp treenodeprop);

    /**
     * 叶子模式为逐个判断的节点是否叶子。
     */
    protected abstract boolean getNodeIsLeaf(TmcTreeNodeRefProp nodeRefModel);

    /**
     * 点节点后右边列表的过滤条件，null 为不过滤。
     */
    protected abstract QFilter getBillListFilter(TmcTreeNodeProp treenodeprop);

    /**
     * 按 id 在树上找节点，找不到时为 null。
     */
    protected TreeNode getNodeById(Object nodeId) {
        return nodeId == null ? null : getTreeModel().getRoot().getTreeNode(nodeId.toString(), Integer.MAX_VALUE);
    }

    /**
     * 查询节点的下级：换上子类给的下级节点。
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode node = getNodeById(e.getNodeId());
        if (node == null) {
            return;
        }
        TmcTreeNodeProp treenodeprop = new TmcTreeNodeProp(node, getTreeModel().getRoot(), getTreeNodeTypeList());
        List<TreeNode> children = new ArrayList<>();
        for (TmcTreeNodeRefProp ref : loadTreeNodeList(treenodeprop)) {
            TreeNode child = new TreeNode(node.getId(), node.getId() + "/" + ref.getNodeId(), ref.getNodeName());
            child.setLeaf(ref.getNodeType().getLeafMode() == TmcTreeNodeTypeProp.LeafMode.LEAF || getNodeIsLeaf(ref));
            children.add(child);
        }
        node.setChildren(children);
    }

    /**
     * 点节点：按子类给的条件过滤右边的列表（列表随后由视图重新查询）。
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeNode node = getNodeById(e.getNodeId());
        QFilter filter = getBillListFilter(new TmcTreeNodeProp(node, getTreeModel().getRoot(), getTreeNodeTypeList()));
        BillList billList = getControl(ListView.BILL_LIST_KEY);
        billList.setQueryFilterParameter(new FilterParameter(
                filter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(filter)), null));
        super.treeNodeClick(e);
    }
}
