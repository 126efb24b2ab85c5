/*
 * 平台保存服务 SaveServiceHelper 的替身：把数据包写进内存存储（不走操作插件），没有 id 的分配 id。
 * Stand-in for the platform's save service: writes objects to the in-memory store directly
 * (no operation plug-ins), assigning ids where missing.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * 保存，返回保存了的数据包（即传入的，已带 id）。
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
