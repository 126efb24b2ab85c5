package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * description: 实现了序列化接口
 *
 */
public class DAGNode<T> implements Serializable {

    private T val;
    /**
     * sum of the lengths of all outgoing edges, leaf node weight = 0
     */
    private int weight;

    private Set<DAGEdge<T>> edges;

    /**
     * Construct
     *
     * @param val Node value
     */
    public DAGNode(T val) {
        this();
        this.val = val;
    }

    /**
     * Construct
     *
     * @param val   Node value
     * @param edges Edge set
     * @see DAGEdge
     */
    public DAGNode(T val, Set<DAGEdge<T>> edges) {
        this.val = val;
        this.edges = edges;
    }

    /**
     * Starts with an empty edge set, so addEdge works on nodes made this way.
     */
    public DAGNode() {

        this.edges = new HashSet<>();
    }

    public T getVal() {
        return val;
    }

    public void setVal(T val) {
        this.val = val;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Set<DAGEdge<T>> getEdges() {
        return edges;
    }

    public void setEdges(Set<DAGEdge<T>> edges) {
        this.edges = edges;
    }

    /**
     * Add edge
     *
     * @param edge {@link DAGEdge}
     */
    public void addEdge(DAGEdge<T> edge) {
        edges.add(edge);
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return Objects.toString(this.val);
    }
}
