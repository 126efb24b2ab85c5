/*
 * 财资公共库网络互斥帮助类 MutexServiceHelper 的替身：在内存锁表里按（实体、操作、数据 id）申请和释放互斥锁，
 * 已被占用的 id 申请失败，释放后可再申请。
 * Stand-in for the treasury library's mutex helper: an in-memory lock table keyed by entity, operation
 * and data id; a held id cannot be requested again until it is released.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据互斥锁帮助类。
 */
public class MutexServiceHelper {

    private static final Log logger = LogFactory.getLog(MutexServiceHelper.class);

    /**
     * 锁键 -> 持有锁的用户 id
     */
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>(16);

    private MutexServiceHelper() {
    }

    /**
     * 为每个数据 id 申请（实体 entityKey、操作 operationKey）上的互斥锁。
     *
     * @return 数据 id -> 是否申请成功（按 ids 的顺序）；已被占用的 id 为 false
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        long userId = RequestContext.get().getCurrUserId();
        for (String id : ids) {
            boolean granted = LOCKS.putIfAbsent(lockKey(id, entityKey, operationKey), userId) == null;
            result.put(id, granted);
            if (!granted) {
                logger.info(String.format("互斥锁已被占用：%s/%s/%s", entityKey, operationKey, id));
            }
        }
        return result;
    }

    /**
     * 释放这些数据 id 在（实体 entityKey、操作 operationKey）上的互斥锁，未加锁的 id 略过。
     */
    public static void batchRelease(List<String> ids, String entityKey, String operationKey) {
        for (String id : ids) {
            LOCKS.remove(lockKey(id, entityKey, operationKey));
        }
    }

    private static String lockKey(String id, String entityKey, String operationKey) {
        return String.join("|", entityKey, operationKey, id);
    }
}
