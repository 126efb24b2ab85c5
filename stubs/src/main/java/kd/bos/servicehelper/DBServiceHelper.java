/*
 * 平台数据库服务 DBServiceHelper 的替身：id 来自内存存储的计数器。
 * Stand-in for the platform's database service: ids from the in-memory store's counter.
 */
package kd.bos.servicehelper;

import kd.bos.db.DataStore;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    public static String genStringId() {
        return String.valueOf(DataStore.nextId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
