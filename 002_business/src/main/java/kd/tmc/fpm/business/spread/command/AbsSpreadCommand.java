/*
 * Base for spreadsheet commands joined into a singly linked chain through next. appendTailCommand
 * walks to the last node before linking, so the order of appends is the order of execution, and
 * the appended node brings its own successors with it. execCommand runs the chain from this node
 * to its end inside one batch of this node's invoker.
 */
package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 表格指令抽象类：子类在 {@link #command(SpreadCommandInvoker)} 中调用表格指令调用器生成指令。
 * 指令之间以单向链表相连，{@link #execCommand()} 在调用器的一次批处理中依次执行链上各指令，
 * 生成的指令在批处理结束时一次发给表格控件；其中任一指令出错时，本次生成的指令都不发送。
 */
public abstract class AbsSpreadCommand implements ISpreadCommand {

    // 表格指令调用器
    private final SpreadCommandInvoker invoker;

    // 链上的下一条指令
    private AbsSpreadCommand next;

    protected AbsSpreadCommand(SpreadCommandInvoker invoker) {
        this.invoker = invoker;
    }

    /**
     * 生成本指令对应的表格指令
     *
     * @param invoker 表格指令调用器
     */
    protected abstract void command(SpreadCommandInvoker invoker);

    @Override
    public void execCommand() {
        invoker.executeBatch(() -> {
            for (AbsSpreadCommand current = this; current != null; current = current.next) {
                // Each node uses its own invoker, while the batch is opened on the invoker of the
                // node execCommand was called on.
                current.command(current.invoker);
            }
        });
    }

    @Override
    public void appendTailCommand(AbsSpreadCommand command) {
        AbsSpreadCommand tail = this;
        while (tail.next != null) {
            tail = tail.next;
        }
        tail.next = command;
    }
}
