/*
 * 平台缓存工厂 CacheFactory 的替身：给出进程内的缓存（同名的分布式缓存是同一个）。
 * Stand-in for the platform's cache factory: in-process caches, one per name.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // Each region's cache lives only in this process, unlike the platform's distributed cache,
        // which is shared between servers.
        return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
