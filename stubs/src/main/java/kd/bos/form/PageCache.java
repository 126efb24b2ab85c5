/*
 * 平台页面缓存的替身实现：每个页面（按页面 id）一份字符串键值表，保存在进程内存中，
 * 同一页面 id 的各个请求、各个插件看到的是同一份。
 * Stand-in for the platform's page cache: one string map per page id, kept in memory.
 */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances with the same page id share one map in a static table; only a non-null put creates it.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> values() {
        return PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        Map<String, String> values = PAGES.get(pageId);
        return values == null ? null : values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        values().put(key, value);
    }

    @Override
    public void remove(String key) {
        Map<String, String> values = PAGES.get(pageId);
        if (values != null) {
            values.remove(key);
        }
    }
}
