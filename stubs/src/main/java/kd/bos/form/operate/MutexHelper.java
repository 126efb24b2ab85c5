/*
 * 平台单据互斥帮助类 MutexHelper 的替身：单据界面打开时为（实体、数据 id、操作）申请互斥锁，
 * 锁记在内存锁表（MutexServiceHelper）里并按页面记下，页面关闭时由宿主释放。
 * Stand-in for the platform's bill mutex helper: a page requests the mutex on (entity, id, operation)
 * from the in-memory lock table; the locks are remembered per page and released when it closes.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

public final class MutexHelper {

    private static final Map<String, List<String[]>> PAGE_LOCKS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    /**
     * 为视图申请数据的互斥锁；已被占用时在 errMsg 里写明原因并返回 false。
     */
    public static boolean requireMutex4BillController(IFormView view, String entityKey, String id,
            String operationKey, boolean isStrict, StringBuilder errMsg) {
        boolean granted = MutexServiceHelper.batchRequest(Collections.singletonList(id), entityKey, operationKey).get(id);
        if (granted) {
            PAGE_LOCKS.computeIfAbsent(view.getPageId(), k -> new ArrayList<>())
                    .add(new String[]{entityKey, operationKey, id});
        } else {
            errMsg.append(String.format(ResManager.loadKDString("数据 %1$s 已被占用。", "MutexHelper_0",
                    "bos-form-business"), id));
        }
        return granted;
    }

    /**
     * 释放视图申请过的全部互斥锁。
     */
    public static void release(IFormView view) {
        List<String[]> locks = PAGE_LOCKS.remove(view.getPageId());
        if (locks == null) {
            return;
        }
        for (String[] lock : locks) {
            MutexServiceHelper.batchRelease(Collections.singletonList(lock[2]), lock[0], lock[1]);
        }
    }
}
