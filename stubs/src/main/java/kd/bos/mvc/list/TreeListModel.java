/*
 * 平台树模型的替身实现：树形列表左树的模型：根节点（下级按需查询后挂上）、当前节点、左树的过滤条件和分组字段。
 * Stand-in for the platform's tree model: the model of a tree list's tree: the root (children hung on as they are
 * queried), the current node, the tree's filters and the group field.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    private final TreeNode root;

    private final BasedataProp groupProp;

    private final List<QFilter> treeFilter = new ArrayList<>();

    private Object currentNodeId;

    public TreeListModel(TreeNode root, BasedataProp groupProp) {
        this.root = root;
        this.groupProp = groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public BasedataProp getGroupProp() {
        return groupProp;
    }
}
