/*
 * 平台报表缓存管理 ReportCacheManager 的替身：按报表页面 id 记下该页面最近一次查询的参数（内存里），
 * 插件在查询事件之外再取回它。
 * Stand-in for the platform's report cache manager: keeps, in memory and by report page id, the parameter of the
 * page's latest query, so plug-ins can read it back outside the search event.
 */
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final ReportCache cache = new ReportCache();

    private ReportCacheManager() {
    }

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public ReportCache getCache() {
        return cache;
    }

    /**
     * 报表查询参数的缓存。
     */
    public static final class ReportCache {

        private final Map<String, ReportQueryParam> queryParams = new ConcurrentHashMap<>();

        private ReportCache() {
        }

        /**
         * 页面最近一次查询的参数，还没查询过时为 null。
         */
        public ReportQueryParam getReportQueryParam(String pageId) {
            return queryParams.get(pageId);
        }

        /**
         * 记下页面这次查询的参数。
         */
        public void putReportQueryParam(String pageId, ReportQueryParam param) {
            queryParams.put(pageId, param);
        }
    }
}
