/*
 * 平台操作插件事务开始事件（beginOperationTransaction）参数的替身：带着本次执行操作的数据包（已通过校验的）。
 * Stand-in for the platform's transaction-begin event args: carries the objects that the operation executes on
 * (those that passed validation).
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务开始事件（beginOperationTransaction）参数。
 */
public class BeginOperationTransactionArgs {

    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * 执行操作的数据包。
     */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
