/*
 * 平台表单操作执行后事件参数 AfterDoOperationEventArgs 的替身：事件源为执行过的操作，
 * 带操作标识和操作结果（只触发界面事件、不落库的操作结果为 null）。
 * Stand-in for the platform's after-operation event arguments: the operation that ran, its key and
 * its result (null for operations that only fire form events).
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operateKey;

    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
