/*
 * Describes one node that the tree selection form returns to its parent page. It holds the node's
 * key, its display texts, a link to its parent, its depth, and flags for leaf nodes and for nodes
 * chosen in this selection. The class is Serializable with a fixed version id.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;

/**
 * 树形数据选择界面返回给父页面的节点
 */
public class TreeDataSelectedNode implements Serializable {

    private static final long serialVersionUID = 1L;

    // 节点主键
    private String id;
    // 编码
    private String number;
    // 名称
    private String name;
    // 长编码
    private String longNumber;
    // 父节点主键，顶层节点为空串
    private String parentId;
    // 在返回的树中是否没有下级
    private boolean leaf;
    // 层级，从根节点起算
    private int level;
    // 是否为本次新选入的数据（不在原已保存数据中）
    private boolean isNew;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The setter is named setNew to pair with isNew, following the bean naming for a boolean
     * property called new.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
