/*
 * 财资公共库树节点类型 TmcTreeNodeTypeProp 的替身：树列表上一类节点的标识、上级类型和叶子模式；同名的类型相等。
 * Stand-in for the treasury library's tree node type: the name, parent type and leaf mode of one kind of
 * node in a tree list; types with the same name are equal.
 */
package kd.tmc.fbp.common.property;

import java.util.Objects;

/**
 * 树节点类型。
 */
public class TmcTreeNodeTypeProp {

    /**
     * 根节点的类型
     */
    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    /**
     * 叶子模式。
     */
    public enum LeafMode {
        /**
         * 节点总是叶子
         */
        LEAF,
        /**
         * 节点可有下级，是否叶子逐个判断
         */
        NON_LEAF
    }

    private final String name;

    private final TmcTreeNodeTypeProp parent;

    private final LeafMode leafMode;

    /**
     * @param name     类型标识
     * @param parent   上级节点的类型
     * @param leafMode 叶子模式
     */
    public TmcTreeNodeTypeProp(String name, TmcTreeNodeTypeProp parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public TmcTreeNodeTypeProp getParent() {
        return parent;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TmcTreeNodeTypeProp)) {
            return false;
        }
        return Objects.equals(name, ((TmcTreeNodeTypeProp) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
