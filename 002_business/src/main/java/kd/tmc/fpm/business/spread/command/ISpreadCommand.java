package kd.tmc.fpm.business.spread.command;

/**
 * 表格指令：一组对前端表格的操作，经表格指令调用器发给表格控件。
 * 多条指令可首尾相连成指令链，执行时按链上顺序依次生成指令，一次发给表格控件。
 */
public interface ISpreadCommand {

    /**
     * 执行指令：依次执行本指令及链上其后的指令
     */
    void execCommand();

    /**
     * 在指令链尾部追加一条指令（连同它后面已连接的指令）
     *
     * @param command 追加的指令
     */
    void appendTailCommand(AbsSpreadCommand command);
}
