package kd.tmc.fpm.business.spread.formula;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

/**
 * description: 有向无环图管理方法
 *
 */
public interface IDAGManager<T> {
    /**
     * 写入有向节点
     * @param node 节点
     */
    void put(DAGNode<T> node);

    /**
     * 获取有向图节点
     * @param key 节点flag
     * @return 节点
     */
    DAGNode<T> get(T key);

    /**
     * 判断现有的节点中是否存在flag值的节点
     * @param key 节点flag
     * @return 是否存在
     */
    boolean exist(T key);

    /**
     * 获取有向图节点映射
     * @return 有向图节点映射
     */
    Map<T, DAGNode<T>> getVertexMap();

    /**
     * 获取反向节点映射
     * @return 反向节点映射
     */
    Map<T, DAGNode<T>> getRevertMap();

    /**
     * 获取排序好的有向图节点
     * @return 排好序的节点列表
     */
    List<DAGNode<T>> getOrderedList();

    /**
     * 通过节点值从反向映射中获取节点
     * @param val 节点值
     * @return 节点
     */
    DAGNode<T> getByRevertMap(T val);

    /**
     * The default does nothing. Implementations that keep node maps or caches override this to
     * release them when the graph is no longer used.
     */
    default void destroy() {}
}
