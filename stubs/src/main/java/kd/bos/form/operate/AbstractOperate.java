/*
 * 平台操作基类 AbstractOperate 的替身：一次操作的标识和选项。表单操作（FormOperate）由它派生，
 * 操作前后事件的事件源就是这个操作。
 * Stand-in for the platform's operation base: the key and option of one operation. Form operations
 * derive from it; it is the source of the before and after operation events.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;

    private final OperateOption option;

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /**
     * 操作选项；插件在操作前事件里可往里放变量，随操作一起带给操作插件。
     */
    public OperateOption getOption() {
        return option;
    }
}
