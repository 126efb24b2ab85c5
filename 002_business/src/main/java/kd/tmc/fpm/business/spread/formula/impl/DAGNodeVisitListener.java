package kd.tmc.fpm.business.spread.formula.impl;

/**
 * description: 有向图节点遍历监听器，遍历到一个节点时回调
 *
 */
@FunctionalInterface
public interface DAGNodeVisitListener<T> {

    /**
     * 访问节点
     * @param node 被访问的节点
     */
    void visit(DAGNode<T> node);
}
