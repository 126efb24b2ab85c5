/*
 * Holds a generic directed graph as a map from value to node and derives cached views from it.
 * put, and get when it creates a node, mark the graph dirty. The next call to getVertexMap,
 * getRevertMap or getOrderedList then runs reset, which measures longest paths between connected
 * nodes, throws DAGCircleException on a cycle, and sets each edge's length and each node's weight.
 * The reversed map and the ordered list are built with a DAGVisit over this manager the first time
 * they are requested and are then kept; all three views are returned read-only.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;

/**
 * description: his图管理器
 *
 */
public class DAGManager<T> implements IDAGManager<T> {

    private Map<T, DAGNode<T>> vertexMap;
    private Map<T, DAGNode<T>> reversedMap;
    private List<DAGNode<T>> orderedList;
    /**
     * connectMap[a][b] is the longest path length from a to b: -1 when b is unreachable, -2 while
     * that pair is being measured. reset rebuilds it in full.
     */
    private transient Map<T, Map<T, Integer>> connectMap;
    /**
     * Dirty flag set by put and by get when it creates a node; adding an edge to a node that
     * already exists does not set it.
     */
    private boolean reset;

    /**
     * Construct
     */
    public DAGManager() {

        this.reset = false;
        this.vertexMap = new HashMap<>();
    }

    /**
     * Construct
     *
     * @param vertexMap map
     */
    public DAGManager(Map<T, DAGNode<T>> vertexMap) {
        this.reset = false;
        // The given map is used as is, so changes made to it elsewhere show up here.
        this.vertexMap = vertexMap;
    }

    @Override
    public void put(DAGNode<T> node) {
        vertexMap.put(node.getVal(), node);
        reset = true;
    }

    @Override
    public DAGNode<T> get(T val) {
        DAGNode<T> node = vertexMap.get(val);
        // Unlike exist, a lookup here adds the node, so calling get with an unknown value grows
        // the graph.
        if (node == null) {
            //结点不存在时新建并登记
            node = new DAGNode<>(val);

            vertexMap.put(node.getVal(), node);
            reset = true;
        }
        return node;
    }

    @Override
    public boolean exist(T val) {
        DAGNode<T> node = vertexMap.get(val);
        boolean exist = true;
        if (node == null) {
            exist = false;
        }

        return exist;
    }

    @Override
    public Map<T, DAGNode<T>> getVertexMap() {
        // 增删了结点或边, reset置为true, 下一次遍历任务开启尝试reset原数据
        reset();
        // 返回只读集合
        return Collections.unmodifiableMap(vertexMap);
    }

    @Override
    public Map<T, DAGNode<T>> getRevertMap() {
        reset();

        if (reversedMap == null) {
            reverseMap();
        }

        return Collections.unmodifiableMap(reversedMap);
    }

    @Override
    public List<DAGNode<T>> getOrderedList() {
        reset();

        if (orderedList == null) {
            orderMap();
        }
        return Collections.unmodifiableList(orderedList);
    }

    @Override
    public DAGNode<T> getByRevertMap(T val) {

        // Goes through getRevertMap, so it also triggers reset and, the first time, builds the
        // reversed map.
        return getRevertMap().get(val);
    }

    private void reset() {
        if (reset) {
            reset = false;
            // Weights and lengths are recomputed from scratch on each dirty read, not
            // incrementally.
            if (connectMap == null) {
                connectMap = new HashMap<>(8);
            } else {
                connectMap.clear();
            }
            for (DAGNode<T> node : vertexMap.values()) {
                Set<DAGEdge<T>> edges = node.getEdges();
                // Nodes without edges still get an empty entry, so every vertex appears in
                // connectMap.
                if (edges == null || edges.size() == 0) {
                    connectMap.computeIfAbsent(node.getVal(), key -> new HashMap<>());
                    continue;
                }
                for (DAGEdge<T> edge : edges) {
                    DAGNode<T> destNode = edge.getDestNode();
                    // Longest path from node to destNode through node's own edges.
                    calcMaxLen(node, node, destNode, true);
                    // Walks from destNode back toward node; reaching node again with startFlag
                    // false throws. This is how a→b plus b→a is caught: the walk from b meets a.
                    calcMaxLen(node, destNode, node, true);
                }
            }
            
            // One visited set across all roots, so shared subgraphs have their weights computed
            // only once.
            HashSet<T> visitedSet = new HashSet<>();
            for (DAGNode<T> node : vertexMap.values()) {
                calcNodeWeightAndEdgeLen(node, visitedSet);
            }
        }
    }

    private int calcMaxLen(DAGNode<T> startNode, DAGNode<T> currNode, DAGNode<T> destNode, boolean startFlag) {
        // Checked before the currNode==destNode test, so a walk that returns to startNode counts
        // as a cycle even when startNode is the target.
        if (!startFlag && startNode == currNode) {
            throw new DAGCircleException(Objects.toString(startNode.getVal()));
        }
        if (currNode == destNode) {
            return 0;
        }
        Map<T, Integer> curConnectMap = connectMap.computeIfAbsent(currNode.getVal(), key -> new HashMap<>());
        Integer len = curConnectMap.get(destNode.getVal());
        // Memoized answer; -2 means this pair is already on the current walk, which is a cycle.
        if (len != null) {
            if (len == -2) {
                throw new DAGCircleException(Objects.toString(currNode.getVal()));
            }
            return len;
        }
        Set<DAGEdge<T>> edges = currNode.getEdges();
        int maxLen = -1;
        // -2 marks a pair whose length is still being measured on the current walk
        curConnectMap.put(destNode.getVal(), -2);
        if (edges != null && edges.size() > 0) {
            for (DAGEdge<T> edge : edges) {
                DAGNode<T> curDestNode = edge.getDestNode();
                int childMaxLen = calcMaxLen(startNode, curDestNode, destNode, false);
                // An unreachable child (-1) adds nothing, and a reachable one adds one step. E.g.
                // with a→b→c and a→c, the path via b gives 2 and the direct edge gives 1, so a to
                // c is 2.
                maxLen = Math.max(maxLen, childMaxLen >= 0 ? (childMaxLen + 1) : -1);
            }
        }
        curConnectMap.put(destNode.getVal(), maxLen);
        return maxLen;
    }

    private void calcNodeWeightAndEdgeLen(DAGNode<T> node, HashSet<T> visitedSet) {
        // Nodes already weighted are skipped; recursion also ends because cycles were rejected in
        // the first pass.
        if (visitedSet.contains(node.getVal())) {
            return;
        }
        Set<DAGEdge<T>> edges = node.getEdges();
        int edgeLenSum = 0;
        for (DAGEdge<T> edge : edges) {
            DAGNode<T> destNode = edge.getDestNode();

            // Children come first, so destNode's weight is final before the edge uses it. E.g.
            // leaf c weighs 0; b→c gives edge length 1 and weight 1; a→b and a→c give lengths 2
            // and 1, so a weighs 3.
            calcNodeWeightAndEdgeLen(destNode, visitedSet);
            //邻接点权重 + 1
            edge.setLen(destNode.getWeight() + 1);
            //这不是简单的边的权重相加, a点的权重是该点所有边的边长相加
            edgeLenSum += edge.getLen();
        }
        // 根据子结点得来, node的权重看起来是累加子结点的, a的权重就是a的子结点的权重和, 子结点根据子结点的子结点和得来, 以此类推
        node.setWeight(edgeLenSum);

        visitedSet.add(node.getVal());
    }

    private void orderMap() {
        // Nodes are appended in the order the visitor reports them.
        orderedList = new ArrayList<>();
        DAGVisit<T> visit = new DAGVisit<>(this);
        visit.addNodeVisitListener(node -> {
            orderedList.add(node);
        });
        visit.visitAllNodes(false);

    }

    private void reverseMap() {
        DAGVisit<T> visit = new DAGVisit<>(this);
        // A fresh manager collects the reversed edges; nodes with no edge in either direction
        // never reach it.
        DAGManager<T> manager = new DAGManager<>();
        visit.addNodeVisitListener(node -> {
            for (DAGEdge<T> edge : node.getEdges()) {
                DAGNode<T> destNode = edge.getDestNode();

                // The edge node→dest becomes dest→node, so each node points back to the nodes that
                // had edges into it.
                manager.get(destNode.getVal()).addEdge(new DAGEdge<>(manager.get(node.getVal())));
            }

        });
        visit.visitAllNodes(false);
        // getVertexMap on the new manager runs its own reset, giving weights and edge lengths for
        // the reversed graph, and returns the map read-only.
        reversedMap  = manager.getVertexMap();
    }

    public void setVertexMap(Map<T, DAGNode<T>> vertexMap) {
        this.vertexMap = vertexMap;
    }

    public Map<T, DAGNode<T>> getReversedMap() {
        return reversedMap;
    }

    public void setReversedMap(Map<T, DAGNode<T>> reversedMap) {
        this.reversedMap = reversedMap;
    }

    public void setOrderedList(List<DAGNode<T>> orderedList) {
        this.orderedList = orderedList;
    }

    public Map<T, Map<T, Integer>> getConnectMap() {
        return connectMap;
    }

    public void setConnectMap(Map<T, Map<T, Integer>> connectMap) {
        this.connectMap = connectMap;
    }

    public boolean isReset() {
        return reset;
    }

    /**
     * Setting true makes the next view call recompute connectMap, edge lengths and weights.
     */
    public void setReset(boolean reset) {
        this.reset = reset;
    }
}
