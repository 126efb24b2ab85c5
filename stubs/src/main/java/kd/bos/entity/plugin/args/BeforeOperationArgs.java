/*
 * 平台操作插件事务前事件（beforeExecuteOperationTransaction）参数的替身：带着本次执行操作的数据包（已通过校验的）。
 * Stand-in for the platform's before-transaction event args: carries the objects that the operation executes on
 * (those that passed validation).
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务前事件（beforeExecuteOperationTransaction）参数。
 */
public class BeforeOperationArgs {

    private final DynamicObject[] dataEntities;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * 执行操作的数据包。
     */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
