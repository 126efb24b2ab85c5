/*
 * Reads a JSON string from a plan-change view's page cache and turns it back into an object. When
 * the entry is gone, it fails with a business error instead.
 */
package kd.tmc.fpm.business.helper;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 表单操作辅助类
 */
public class FormOperateHelper {

    private static final Log logger = LogFactory.getLog(FormOperateHelper.class);

    private FormOperateHelper() {
    }

    /**
     * 从页面缓存中读取并反序列化对象
     *
     * @param view 界面
     * @param clazz 对象类型
     * @param cacheKey 缓存键
     * @param operateNameSupplier 操作名称（缓存失效时用于提示）
     * @return 反序列化得到的新对象
     */
    public static <T> T getObjectByCache(IPlanChangeManageView view, Class<T> clazz, String cacheKey, Supplier<String> operateNameSupplier) {
        String json = view.getCache().get(cacheKey);
        // When the cache holds nothing for the key, the page data counts as expired. The supplier
        // is called only here, to name the operation in the log and in the localized error.
        if (StringUtils.isEmpty(json)) {
            String operateName = operateNameSupplier.get();
            logger.info(String.format("【%s】页面缓存[%s]中没有数据", operateName, cacheKey));
            throw new KDBizException(String.format(ResManager.loadKDString("【%s】失败：页面数据已失效，请重新打开页面后再操作。", "FormOperateHelper_0", "tmc-fpm-business"), operateName));
        }
        // The result is built from the cached string, so changing it does not alter the cache.
        return FpmSerializeUtil.deserialize(json, clazz);
    }
}
