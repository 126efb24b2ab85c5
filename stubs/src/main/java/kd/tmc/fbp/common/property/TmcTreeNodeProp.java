/*
 * 财资公共库树节点信息 TmcTreeNodeProp 的替身：从树节点的 id（类型标识#主键，见 TmcTreeNodeRefProp）读出节点类型和
 * 引用数据的主键，并能沿上级节点找某类型节点的主键。
 * Stand-in for the treasury library's tree node info: reads a tree node's type and referenced key from its
 * id (type#key, see TmcTreeNodeRefProp; a node id is the path of such segments from the root, joined by "/",
 * and the last segment is the node's own) and finds the key of the nearest node of a type up the tree.
 */
package kd.tmc.fbp.common.property;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点信息。
 */
public class TmcTreeNodeProp {

    private final TreeNode node;

    private final TreeNode root;

    private final List<TmcTreeNodeTypeProp> nodeTypes;

    private final boolean isRoot;

    private final TmcTreeNodeTypeProp nodeType;

    private final Object refEntityPkValue;

    /**
     * @param node      当前节点
     * @param root      树的根节点
     * @param nodeTypes 树上的节点类型
     */
    public TmcTreeNodeProp(TreeNode node, TreeNode root, List<TmcTreeNodeTypeProp> nodeTypes) {
        this.node = node;
        this.root = root;
        this.nodeTypes = nodeTypes;
        this.isRoot = node == null || root == null || node.getId().equals(root.getId());
        if (isRoot) {
            this.nodeType = TmcTreeNodeTypeProp.ROOT;
            this.refEntityPkValue = null;
        } else {
            this.nodeType = typeOf(node.getId());
            this.refEntityPkValue = refOf(node.getId());
        }
    }

    public boolean isRoot() {
        return isRoot;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    /**
     * 引用数据的主键（节点 id 中的文本），根节点为 null。
     */
    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    /**
     * 从当前节点起向上找第一个类型为 type 的节点，返回它引用数据的主键；找不到时为 null。
     */
    public Object getParentRefEntityPkValue(TmcTreeNodeTypeProp type) {
        TreeNode current = node;
        while (current != null && root != null && !current.getId().equals(root.getId())) {
            if (typeOf(current.getId()).equals(type)) {
                return refOf(current.getId());
            }
            current = findNode(root, current.getParentid());
        }
        return null;
    }

    private TmcTreeNodeTypeProp typeOf(String nodeId) {
        nodeId = ownSegment(nodeId);
        int index = nodeId.indexOf(TmcTreeNodeRefProp.NODE_ID_SEPARATOR);
        String name = index < 0 ? nodeId : nodeId.substring(0, index);
        if (nodeTypes != null) {
            for (TmcTreeNodeTypeProp type : nodeTypes) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
        }
        return new TmcTreeNodeTypeProp(name, null, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    }

    private static String ownSegment(String nodeId) {
        return nodeId.substring(nodeId.lastIndexOf('/') + 1);
    }

    private static Object refOf(String nodeId) {
        nodeId = ownSegment(nodeId);
        int index = nodeId.indexOf(TmcTreeNodeRefProp.NODE_ID_SEPARATOR);
        return index < 0 ? null : nodeId.substring(index + 1);
    }

    private static TreeNode findNode(TreeNode from, String id) {
        if (from == null || id == null) {
            return null;
        }
        if (id.equals(from.getId())) {
            return from;
        }
        List<TreeNode> children = from.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = findNode(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
