/*
 * Wraps a DAGVisit built over a given graph manager and forwards every listener, visit and lookup
 * call to it unchanged. It also holds a cache region shared by all instances and a per-instance
 * key prefix. destroy removes from that region every key recorded in cacheKeySet.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

/**
 * description: his图遍历器缓存实现
 *
 * @see DAGVisit
 */
public class CacheDAGVisit<T> implements IDAGVisit<T>, Serializable {

    /**
     * The wrapped visitor. The no-arg constructor leaves it null until setDagVisit is called, and
     * every forwarding method needs it.
     */
    private IDAGVisit<T> dagVisit;
    private Set<String> cacheKeySet;
    /**
     * Shared by all instances of this class, and named apart from the region used by
     * CacheDAGManager.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CacheDAGVisit");
    private String serializeKey;

    public CacheDAGVisit() {
    }

    public CacheDAGVisit(IDAGManager<T> dagManager) {
        StopWatchWithSummary.createUnstarted();
        this.dagVisit = new DAGVisit<>(dagManager);
        // The creation time in milliseconds becomes the key prefix, so two instances created in
        // the same millisecond share it.
        this.serializeKey = System.currentTimeMillis() + "";
        this.cacheKeySet = new HashSet<>();
        cacheVertexMap();
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        dagVisit.addNodeVisitListener(listener);
    }

    @Override
    public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {
        dagVisit.visitNode(startNode, isFirstVisit);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode) {
        dagVisit.orderVisitNode(startNode);
    }

    @Override
    public void visitAllNodes(boolean isFirstVisit) {
        dagVisit.visitAllNodes(isFirstVisit);
    }

    /**
     * Answered by the wrapped visitor, not by the cache.
     */
    @Override
    public DAGNode<T> get(T val) {
        DAGNode<T> node = dagVisit.get(val);
        return node;
    }


    private void cacheVertexMap() {
    }

    private void addCacheField(Map.Entry<String, List<String>> next) {
        //此处存什么，取什么就需要什么类型，不能把集合直接存进去。
        cache.addList(next.getKey(), next.getValue().toArray(new String[0]), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    private int getVertexMapIndex(T key) {
        int hashCode = key.hashCode();

        // Same bucketing as CacheDAGManager: hash 23 gives 3, and a negative hash gives a negative
        // bucket, so buckets run from -9 to 9.
        return hashCode % 10;
    }

    /**
     * 相同key, 不同vertexMap, 获取不同的缓存字段名
     *
     * @param key T
     * @return String
     */
    private String getVertexMapCacheKey(T key) {
        // Keys here carry no map name, e.g. serializeKey#3, and each one is recorded for destroy.
        int vertexMapIndex = getVertexMapIndex(key);

        String currCacheKey = String.format("%s#%s", serializeKey, vertexMapIndex);

        this.cacheKeySet.add(currCacheKey);
        return currCacheKey;
    }

    public IDAGVisit<T> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<T> dagVisit) {
        this.dagVisit = dagVisit;
    }

    public Set<String> getCacheKeySet() {
        return cacheKeySet;
    }

    public void setCacheKeySet(Set<String> cacheKeySet) {
        this.cacheKeySet = cacheKeySet;
    }

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    public static void setCache(DistributeSessionlessCache cache) {
        CacheDAGVisit.cache = cache;
    }

    public String getSerializeKey() {
        return serializeKey;
    }

    public void setSerializeKey(String serializeKey) {
        this.serializeKey = serializeKey;
    }

    @Override
    public void destroy() {
        // Removes only the recorded keys; if none are recorded, nothing is removed.
        cache.remove(this.cacheKeySet.toArray(new String[0]));
    }
}
