/*
 * 平台操作插件基类 AbstractOperationServicePlugIn 的替身：OperationServiceHelper 按平台的顺序调用
 * 这些事件；基类的事件什么也不改，子类按需覆盖。
 * Stand-in for the platform's operation plug-in base: OperationServiceHelper calls these events in
 * the platform's order; the base events change nothing and subclasses override what they need.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 操作插件基类。
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();

    private OperationResult operationResult;

    /**
     * 本次操作的选项（调用方传入的变量，校验器和插件可再往里放）。
     */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /**
     * 本次操作的结果（操作开始时由 OperationServiceHelper 交来）。
     */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * 添加操作要读的字段。
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /**
     * 添加校验器。
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * 校验之后、事务开始之前。
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /**
     * 事务开始，操作写库之前。
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /**
     * 操作写库之后、事务提交之前。
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /**
     * 事务提交之后。
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
