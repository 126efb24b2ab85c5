/*
 * Keeps a formula dependency graph in a local DAGManager and copies it into a shared distributed
 * cache region, so nodes can be reloaded there on demand. Once the graph is built through put and
 * get, batchCacheHandle writes three things under keys prefixed by this instance's random
 * serializeKey: the vertex map and the reversed map as hash-bucketed string lists, and the ordered
 * node list as one serialized string. get and getByRevertMap look in local state first and, on a
 * miss, load the whole cache bucket for the requested value into local state. getOrderedList
 * always reads the cached copy, and destroy deletes every key recorded in cacheKeySet.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * description: his图管理器缓存实现
 *
 * @see DAGManager
 */
public class CacheDAGManager<T> implements IDAGManager<T> {

    /**
     * Local graph that builds and answers lookups. It is transient, unlike cacheKeySet and
     * serializeKey, which hold what is needed to find and remove this instance's cache entries.
     */
    private transient IDAGManager<T> dagManager;
    private Set<String>  cacheKeySet;
    private String serializeKey;

    /**
     * Filled only by getByRevertMap, one cache bucket at a time, so getRevertMap returns just the
     * reversed nodes loaded so far.
     */
    private transient Map<T, DAGNode<T>> reversedMap;
    /**
     * One cache region shared by every instance; entries are kept apart only by the serializeKey
     * prefix.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CacheDAGManager");

    public CacheDAGManager() {
        this.dagManager = new DAGManager<>();
        this.cacheKeySet = new HashSet<>();
        // Random prefix, so different managers write to different cache keys.
        this.serializeKey = UUID.randomUUID().toString();
        this.reversedMap = new HashMap<>();
    }

    @Override
    public void put(DAGNode<T> node) {

        dagManager.put(node);
    }

    @Override
    public DAGNode<T> get(T val) {
        DAGNode<T> node = dagManager.get(val);
        if (node == null) {
            String vertexMapCacheKey = getVertexMapCacheKey("VertexMap", val);
            //原集合会被序列化到缓存中
            String[] cacheDataStr = cache.getList(vertexMapCacheKey);
            // Every node in the bucket is deserialized and put locally, not only the one asked
            // for, so later lookups that hash to the same bucket are answered from local state.
            Arrays.stream(cacheDataStr).forEach(item -> {
                DAGNode<T> currNode = (DAGNode<T>) FpmSerializeUtil.deserialize(item, DAGNode.class);
                this.dagManager.put(currNode);
            });
            node = dagManager.get(val);
        }
        return node;
    }

    @Override
    public boolean exist(T val) {
        return dagManager.exist(val);
    }


    @Override
    public Map<T, DAGNode<T>> getVertexMap() {

        return dagManager.getVertexMap();
    }

    @Override
    public Map<T, DAGNode<T>> getRevertMap() {

        return this.reversedMap;
    }

    @Override
    public List<DAGNode<T>> getOrderedList() {
        // Reads only the cached copy, so batchCacheHandle must have run first; the local ordered
        // list is not consulted here.
        String currCacheKey = String.format("%s#%s", serializeKey, "orderList");
        String orderListStr = (String) cache.get(currCacheKey);
        //将目标框架的对象反序列化
        List<DAGNode> dagNodes = FpmSerializeUtil.deserializeList(orderListStr, DAGNode.class);
        List<DAGNode<T>> result = new ArrayList<>(dagNodes.size());
        for (DAGNode dagNode : dagNodes) {
            result.add(dagNode);
        }

        return result;
    }

    @Override
    public DAGNode<T> getByRevertMap(T val) {
        DAGNode<T> node = reversedMap.get(val);
        if (node == null) {
            String vertexMapCacheKey = getVertexMapCacheKey("RevertMap", val);
            //原集合会被序列化到缓存中
            String[] cacheDataStr = cache.getList(vertexMapCacheKey);
            Arrays.stream(cacheDataStr).forEach(item -> {
                DAGNode<T> currNode = (DAGNode<T>) FpmSerializeUtil.deserialize(item, DAGNode.class);
                this.reversedMap.put(currNode.getVal(), currNode);
            });
            node = reversedMap.get(val);
        }
        return node;
    }


    /**
     * 缓存Map, 其中key为该map的所有结点名, val为结点对象,
     * 将不同结点存储到不同的缓存键中, 结点选择哪个缓存键的规则是通过结点名的哈希值%10实现缓存分区
     *
     * @param vertexMap Map<T, DAGNode < T>>
     */
    private void cacheMap(Map<T, DAGNode<T>> vertexMap, String mapKey) {
        Collection<DAGNode<T>> nodeColl = vertexMap.values();

        // Groups serialized nodes by bucket key, e.g. a value whose hashCode is 23 goes to
        // serializeKey#VertexMap#3.
        Map<String, List<String>> cacheKyeMap = nodeColl.stream()
                .collect(Collectors.groupingBy(item -> getVertexMapCacheKey(mapKey, item.getVal()),
                        Collectors.mapping(item -> FpmSerializeUtil.serialize(item), Collectors.toList())));
        Iterator<Map.Entry<String, List<String>>> iterator = cacheKyeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            // Each bucket is appended as a list with the page-cache timeout, matching the String[]
            // that getList reads back in get and getByRevertMap.
            Map.Entry<String, List<String>> next = iterator.next();
            //此处存什么，取什么就需要什么类型，不能把集合直接存进去。
            cache.addList(next.getKey(), next.getValue().toArray(new String[0]), CacheKeyUtil.getPageCacheKeyTimeout());
        }


    }

    private int getVertexMapIndex(T key) {
        int hashCode = key.hashCode();

        // Java's % keeps the sign, so hash 23 gives 3 and hash -23 gives -3; indexes therefore run
        // from -9 to 9.
        return hashCode % 10;
    }

    /**
     * 不同mapKey, 和相同标识的key必然是key不同, 获取key对应的缓存key
     *
     * @param key T
     * @return String
     */
    private String getVertexMapCacheKey(String mapKey, T key) {
        int vertexMapIndex = getVertexMapIndex(key);

        String currCacheKey = String.format("%s#%s#%s", serializeKey, mapKey, vertexMapIndex);

        // Every key produced here, for writing or for reading, is remembered so that destroy can
        // remove it.
        this.cacheKeySet.add(currCacheKey);
        return currCacheKey;
    }

    private void cacheOrderList() {
        List<DAGNode<T>> orderedList = this.dagManager.getOrderedList();

        String currCacheKey = String.format("%s#%s", serializeKey, "orderList");
        this.cacheKeySet.add(currCacheKey);
        cache.put(currCacheKey, FpmSerializeUtil.serialize(orderedList));
    }

    /**
     * 该方法在构建完图后调用.
     * 将结点集合/逆结点集合/排序列表存到缓存
     */
    public void batchCacheHandle() {
        // Must run once the graph is complete, because nodes added after this call are not in the
        // cache. With the default DAGManager, getVertexMap runs its reset first, so the serialized
        // nodes carry current weights and edge lengths.
        cacheMap(this.dagManager.getVertexMap(), "VertexMap");
        cacheMap(this.dagManager.getRevertMap(), "RevertMap");
        cacheOrderList();
    }

    @Override
    public void destroy() {
        // Removes only the keys recorded in cacheKeySet; the shared region itself stays.
        CacheDAGManager.cache.remove(this.cacheKeySet.toArray(new String[0]));
    }

    public IDAGManager<T> getDagManager() {
        return dagManager;
    }

    public void setDagManager(IDAGManager<T> dagManager) {
        this.dagManager = dagManager;
    }

    public Set<String> getCacheKeySet() {
        return cacheKeySet;
    }

    public void setCacheKeySet(Set<String> cacheKeySet) {
        this.cacheKeySet = cacheKeySet;
    }

    public String getSerializeKey() {
        return serializeKey;
    }

    public void setSerializeKey(String serializeKey) {
        this.serializeKey = serializeKey;
    }

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    /**
     * Replaces the region for all instances at once.
     */
    public static void setCache(DistributeSessionlessCache cache) {
        CacheDAGManager.cache = cache;
    }
}
