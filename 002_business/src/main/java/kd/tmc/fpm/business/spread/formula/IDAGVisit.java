package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

/**
 * description: 有向图遍历接口
 *
 */
public interface IDAGVisit<T> {

    /**
     * 增加节点遍历时的监听器
     * @param listener 监听器
     */
    void addNodeVisitListener(DAGNodeVisitListener<T> listener);

    /**
     * 遍历一个有向图节点
     * @param node 要遍历的节点
     * @param reversed 是否遍历逆向节点
     */
    void visitNode(DAGNode<T> node, boolean reversed);

    /**
     * 按顺序遍历一个有向图节点
     * @param node 要遍历的节点
     */
    void orderVisitNode(DAGNode<T> node);

    /**
     * 遍历所有有向图节点
     * @param reversed 是否按照逆向顺序遍历
     */
    void visitAllNodes(boolean reversed);

    /**
     * 获取计算公式有向图中的一个节点
     * @param key 节点flag
     * @return 有向图节点
     */
    DAGNode<T> get(T key);

    /**
     * The default does nothing. Visitors holding listeners or graph state override this to release
     * them after traversal is finished.
     */
    default void destroy() {}
}
