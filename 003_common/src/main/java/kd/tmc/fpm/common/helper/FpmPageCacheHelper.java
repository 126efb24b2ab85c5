package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 页面缓存帮助类：把对象序列化为 JSON 存入表单的页面缓存，跨请求取回时再反序列化
 */
public class FpmPageCacheHelper {

    /**
     * 取页面缓存中的对象
     * @param view 当前表单视图
     * @param key 缓存键
     * @param clazz 对象类型
     * @return 缓存的对象，没有缓存时返回 null
     */
    public static <T> T getCacheData(IFormView view, String key, Class<T> clazz) {
        String cacheStr = view.getPageCache().get(key);
        if (StringUtils.isBlank(cacheStr)) {
            return null;
        }
        return FpmSerializeUtil.deserialize(cacheStr, clazz);
    }

    /**
     * 把对象放入页面缓存，值为 null 时移除该缓存
     * @param view 当前表单视图
     * @param key 缓存键
     * @param value 缓存的对象
     */
    public static void setCacheData(IFormView view, String key, Object value) {
        IPageCache pageCache = view.getPageCache();
        if (value == null) {
            pageCache.remove(key);
            return;
        }
        // The class name is written into nested objects, so a field typed as an interface or a
        // base class comes back as the class that was stored.
        pageCache.put(key, FpmSerializeUtil.serialize(value));
    }
}
