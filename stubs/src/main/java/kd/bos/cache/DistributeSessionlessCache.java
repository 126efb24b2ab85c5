/*
 * 平台分布式缓存 DistributeSessionlessCache 的替身：进程内的键值和列表缓存（超时不计）。
 * Stand-in for the platform's distributed cache: in-process string values and lists (timeouts are
 * not kept).
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public String get(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * The timeout is ignored here, so the value never expires; the platform's cache drops the key
     * once the timeout passes.
     */
    public void put(String key, String value, int timeout) {
        put(key, value);
    }

    /**
     * 往列表尾部追加。
     */
    @SuppressWarnings("unchecked")
    public void addList(String key, String[] items, int timeout) {
        List<String> list = (List<String>) values.computeIfAbsent(key, k -> new ArrayList<String>());
        synchronized (list) {
            list.addAll(Arrays.asList(items));
        }
    }

    /**
     * 列表的全部元素，没有时为空数组。
     */
    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Object value = values.get(key);
        if (!(value instanceof List)) {
            return new String[0];
        }
        synchronized (value) {
            return ((List<String>) value).toArray(new String[0]);
        }
    }

    public void remove(String... keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }
}
