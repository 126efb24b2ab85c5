/*
 * Walks a directed acyclic graph held by a manager depth-first and notifies registered listeners
 * of each node reached. Each walk keeps a set of visited node values, so a value is reported at
 * most once per walk. With isFirstVisit true a node is reported before the nodes its edges lead
 * to, and with false after them. The single-start walk uses a fresh set, the all-nodes walk shares
 * one set across starts taken by descending weight, and the ordered walk gathers reachable values
 * from the manager's reversed graph, then reports them in the manager's ordered list.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

public class DAGVisit<T> implements IDAGVisit<T>, Serializable {

    /**
     * Both fields are transient, so after deserialization they are null.
     */
    private transient IDAGManager<T> manager;

    private transient List<DAGNodeVisitListener<T>> listeners;

    public DAGVisit(IDAGManager<T> dagManager){
        this.manager = dagManager;
        this.listeners = new ArrayList<>();
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {   //从startNode开始遍历DAG
        visitNode(startNode, new HashSet<>(), isFirstVisit, listeners);
    }
    // 按照DAG生成的顺序进行遍历
    @Override
    public void orderVisitNode(DAGNode<T> startNode) {
        Set<T> visitedNodeSet = new HashSet<>();
        DAGNode<T> reversedNode = manager.getByRevertMap(startNode.getVal());
        if (reversedNode == null){
            return;
        }
        // A private listener only records the values reached, and registered listeners are not
        // called during this walk; if the reversed node is missing, nothing is reported at all.
        visitNode(reversedNode, new HashSet<>(), true, Collections.singletonList(node -> {
            visitedNodeSet.add(node.getVal());
        }));
        // Reporting follows the manager's ordered list rather than walk order, and it includes the
        // reversed start node itself.
        for (DAGNode<T> node : manager.getOrderedList()) {
            if (visitedNodeSet.contains(node.getVal())){
                notifyNodeVisited(listeners, node);
            }
        }
    }

    //从权重大的节点开始遍历
    @Override
    public void visitAllNodes(boolean isFirstVisit) {
        List<DAGNode<T>> sortedNodeList = new ArrayList<>(manager.getVertexMap().values());
        // Heaviest first; because visitedNode is shared, a lighter node already reached from a
        // heavier one is not walked again.
        sortedNodeList.sort((o1, o2) -> o2.getWeight() - o1.getWeight());
        Set<T> visitedNode = new HashSet<>();
        for (DAGNode<T> node : sortedNodeList) {
            visitNode(node, visitedNode, isFirstVisit, listeners);
        }
    }

    @Override
    public DAGNode<T> get(T val) {
        return manager.get(val);
    }


    private void visitNode(DAGNode<T> node, Set<T> visitedNode, boolean isFirstVisit, List<DAGNodeVisitListener<T>> listeners) {
        if (visitedNode.contains(node.getVal())) {
            return;
        }
        // Marking before descending stops a second path, or a cycle, from visiting the node again.
        visitedNode.add(node.getVal());
        if (isFirstVisit) {
            notifyNodeVisited(listeners, node);
        }
        Set<DAGEdge<T>> edges = node.getEdges();
        if (edges != null && edges.size() > 0) {
                List<DAGEdge<T>> sortedList = new ArrayList<>(edges);
                // Edges are followed in descending length, so the destinations of longer edges are
                // reached first.
                sortedList.sort((o1, o2) -> o2.getLen() - o1.getLen());
                for (DAGEdge<T> edge : sortedList) {
                    DAGNode<T> destNode = edge.getDestNode();
                    visitNode(destNode, visitedNode, isFirstVisit, listeners);
                }
        }
        if (!isFirstVisit) {
            notifyNodeVisited(listeners, node);
        }
    }


    private void notifyNodeVisited(List<DAGNodeVisitListener<T>> listeners, DAGNode<T> node) {
        if (listeners != null) {
            for (DAGNodeVisitListener<T> listener : listeners) {
                listener.visit(node);
            }
        }
    }

    public List<DAGNodeVisitListener<T>> getListeners() {
        return this.listeners;
    }

    public void setListeners(List<DAGNodeVisitListener<T>> listeners) {
        this.listeners = listeners;
    }

}
