/*
 * 平台数据库路由 DBRoute 的替身：只有一个内存存储，路由只记个名字。
 * Stand-in for the platform's database route: there is one in-memory store, so a route is a name.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
