/*
 * 平台页面缓存 IPageCache 的替身：按视图保存字符串键值，请求之间由同一视图持有。
 * Stand-in for the platform's page cache: string values kept per view in a map.
 */
package kd.bos.form;

public interface IPageCache {

    /**
     * 取缓存值，没有时返回 null。
     */
    String get(String key);

    /**
     * 放入缓存值；值为 null 时等同于移除。
     */
    void put(String key, String value);

    /**
     * 移除缓存值。
     */
    void remove(String key);
}
