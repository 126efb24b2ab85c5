/*
 * 平台树节点 TreeNode 的替身：树控件、树形列表和报表树上的一个节点（id、上级 id、文本、长编码、附带数据、下级节点），
 * 可序列化，插件把整棵树放进页面缓存。
 * Stand-in for the platform's tree node: one node of a tree control, tree list or report tree (id, parent id,
 * text, long number, attached data, children); serializable, since plug-ins keep whole trees in the page cache.
 */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 上级节点 id；没给时为空串。 */
    private String parentid = "";

    private String id;

    private String text;

    private String longNumber;

    private Object data;

    /**
     * 下级节点；还没有下级（或未加载）时为 null。
     */
    private List<TreeNode> children;

    private boolean leaf;

    private boolean isOpened;

    private boolean expend;

    public TreeNode() {
    }

    /**
     * @param parentid 上级节点 id
     * @param id       节点 id
     * @param text     显示的文本
     */
    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * 节点附带的数据（插件自己放的，如 Map）。
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 下级节点，没有时为 null。
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    /**
     * 换掉下级节点；给 null 即清掉已加载的下级。
     */
    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /**
     * 加一个下级节点。
     */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * 是否叶子（不能再展开）。
     */
    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * 打开时是否展开。
     */
    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /**
     * 是否展开。
     */
    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    /**
     * 在本节点及其下 depth 层内按 id 找节点，找不到时为 null。
     */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 节点 nodeId 的层次：本节点为 level，下一层加一；不在本节点之下时为 -1。
     */
    public int getNodeLevel(String nodeId, int level) {
        if (nodeId == null) {
            return -1;
        }
        if (nodeId.equals(id)) {
            return level;
        }
        if (children != null) {
            for (TreeNode child : children) {
                int found = child.getNodeLevel(nodeId, level + 1);
                if (found >= 0) {
                    return found;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return id + "(" + text + ")";
    }
}
