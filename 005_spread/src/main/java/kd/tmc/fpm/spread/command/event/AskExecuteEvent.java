/*
 * Serializable holder pairing an ask-execute command with its parameters. AbstractSpreadPlugin
 * builds one for the delete-rows command, with the row numbers already converted to Integer, and
 * passes it to deleteRows.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.AskExecuteCmdEnum;

/**
 * 询问执行事件：前端表格要执行需后台确认的指令（如删除行）时发出，带指令与其参数。
 * 删除行时参数为待删除的行号列表（从 0 开始）。
 * 事件会序列化进页面缓存，待用户确认后再取出执行，所以保留无参构造与 setter。
 */
public class AskExecuteEvent implements Serializable {

    /**
     * A fixed version id lets serialized instances be read back after recompiling an unchanged
     * class.
     */
    private static final long serialVersionUID = 1L;

    // 询问执行的指令
    private AskExecuteCmdEnum askExecuteCmd;
    // 指令参数
    private Object params;

    public AskExecuteEvent() {
    }

    /**
     * Parameters are stored as given, with no copy or type check.
     */
    public AskExecuteEvent(AskExecuteCmdEnum askExecuteCmd, Object params) {
        this.askExecuteCmd = askExecuteCmd;
        this.params = params;
    }

    public AskExecuteCmdEnum getAskExecuteCmd() {
        return askExecuteCmd;
    }

    public void setAskExecuteCmd(AskExecuteCmdEnum askExecuteCmd) {
        this.askExecuteCmd = askExecuteCmd;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "AskExecuteEvent{askExecuteCmd=" + askExecuteCmd + ", params=" + params + '}';
    }
}
