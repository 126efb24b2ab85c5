/*
 * Base for dynamic form plugins that can lock the bill they edit when a new page is created. A
 * subclass opts in with the DynBillMutexLock annotation. Its lockId names a page-cache key, such
 * as the one setBillId fills, that holds the bill id. Right after the data is created, the plugin
 * requests a modify mutex. If that fails, a confirm box is shown, and its callback closes the
 * page.
 */
package kd.tmc.fpm.formplugin.dync;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 动态表单插件抽象类
 */
public abstract class AbstractTmcDynBillPlugin extends AbstractFormPlugin {

    /**
     * The page-cache key written by setBillId; a subclass whose annotation points lockId at this
     * key must call setBillId before afterCreateNewData runs, or no lock is taken.
     */
    public static final String KEY_BILLID = "billId";
    /**
     * The callback id that ties the "bill occupied" confirm box to the close in confirmCallBack.
     */
    private static final String CONFIRMCALLBACK_KEY_MUTX = "mutxCallBack";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The lock is attempted once per page, right after the new data is created, so any id it
        // reads must already be in the page cache.
        recordOrRequireMutex();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 向页面缓存中设置单据id
     * @param formId 单据id
     */
    public void setBillId(String formId) {
        this.getPageCache().put(KEY_BILLID, formId);
    }


    /**
     * 按DynBillMutexLock注解配置对单据加互斥锁，加锁失败时提示并关闭页面
     */
    private void recordOrRequireMutex() {
        // The annotation is read from the runtime subclass, so only plugins that carry
        // DynBillMutexLock take part; others do nothing here.
        boolean needMutexLock = this.getClass().isAnnotationPresent(DynBillMutexLock.class);
        if (needMutexLock) {
            DynBillMutexLock lockAnnotation = this.getClass().getAnnotation(DynBillMutexLock.class);
            String lockEntityName = lockAnnotation.entityName();
            String lockIdCacheKey = lockAnnotation.lockId();
            String lockId = null;
            if (StringUtils.isNotEmpty(lockIdCacheKey)) {
                // Braces are stripped so that a lockId written as "{billId}" reads the page-cache
                // key "billId".
                String lockIdKey = lockIdCacheKey.replaceAll("[\\{\\}]", "");
                lockId = this.getPageCache().get(lockIdKey);
            }
            // With no id in the cache there is nothing to lock, and the page stays open without a
            // message.
            if(StringUtils.isEmpty(lockId)) {
                return;
            }
            StringBuilder errMsg = new StringBuilder();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            boolean isSuccess = true;
            String mutexEntityKey = (String) customParams.get("MUTEX_ENTITY_KEY");
            String mutexOperationKey = (String) customParams.get("MUTEX_OPER_KEY");
            String mutexObjId = (String) customParams.get("MUTEX_OBJ_ID");
            // The mutex is requested only when at least one of the three MUTEX_* custom parameters
            // is blank; when the caller passed all three, no lock is requested here and isSuccess
            // stays true.
            if (((StringUtils.isBlank(mutexObjId))
                    || (StringUtils.isBlank(mutexOperationKey))
                    || (StringUtils.isBlank(mutexEntityKey)))) {
                if (StringUtils.isNotBlank(lockId)) {
                    try {
                        // The bill is locked under the annotation's entity name with the "modify"
                        // operation; a thrown exception counts as a failed lock just like a false
                        // result.
                        isSuccess = MutexHelper.requireMutex4BillController(this.getView(), lockEntityName, lockId, "modify", true, errMsg);
                    } catch (Exception e) {
                        isSuccess = false;
                    }
                }
            }
            if (!isSuccess) {
                doAction();
            }
        }
    }

    /**
     * Shows an OK-only confirm registered under the mutex callback id; subclasses may override it
     * to react to a failed lock differently.
     */
    protected void doAction() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCALLBACK_KEY_MUTX, this);
        this.getView().showConfirm(ResManager.loadKDString("当前单据已被占用，此页面将关闭退出。",
                "AbstractTmcDynBillPlugin_1", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the mutex confirm closes the view; other confirm callbacks pass through to the
        // superclass untouched.
        if (CONFIRMCALLBACK_KEY_MUTX.equals(callBackId)) {
            this.getView().close();
        }
    }
}
