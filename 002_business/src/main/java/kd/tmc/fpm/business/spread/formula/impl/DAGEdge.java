/*
 * Edge to a destination node, with a length. Equality and hash use only the destination node's
 * value, so a hash set of edges keeps one edge per destination value.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * description: 有向图的边，由所属节点指向目标节点
 * <p>
 * 边长由图管理器按目标节点的权重计算（目标节点权重 + 1），遍历时先走长边。
 * 同一节点上指向同一目标（按目标节点的值判断）的边只算一条，
 * 例如公式 A3 = A1 + A1 只形成一条 A3 → A1 的边。
 */
public class DAGEdge<T> implements Serializable {

    /**目标节点*/
    private DAGNode<T> destNode;
    /**边长*/
    private int len;

    /**
     * 无参构造：节点缓存反序列化时使用
     */
    public DAGEdge() {
    }

    /**
     * @param destNode 目标节点
     */
    public DAGEdge(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public DAGNode<T> getDestNode() {
        return destNode;
    }

    /**
     * 反序列化时使用
     */
    public void setDestNode(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DAGEdge<?> other = (DAGEdge<?>) o;
        // Length is ignored, so edges to the same value with different lengths are equal.
        return Objects.equals(destVal(), other.destVal());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(destVal());
    }

    /**
     * A null destination yields null, so edges without one are equal to each other and hash to 0.
     */
    private Object destVal() {
        return destNode == null ? null : destNode.getVal();
    }
}
