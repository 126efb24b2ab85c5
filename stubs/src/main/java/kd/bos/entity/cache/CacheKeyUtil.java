/*
 * 平台缓存键工具 CacheKeyUtil 的替身：给出页面缓存数据的超时（秒），代码把它用于自己放进分布式缓存的数据。
 * Stand-in for the platform's cache key utility: the timeout (seconds) of page cache data, which the
 * code uses for what it puts into the distributed cache.
 */
package kd.bos.entity.cache;

public final class CacheKeyUtil {

    /** 页面缓存数据的超时：两小时（秒）。 */
    private static final int PAGE_CACHE_KEY_TIMEOUT = 2 * 60 * 60;

    private CacheKeyUtil() {
    }

    public static int getPageCacheKeyTimeout() {
        return PAGE_CACHE_KEY_TIMEOUT;
    }
}
