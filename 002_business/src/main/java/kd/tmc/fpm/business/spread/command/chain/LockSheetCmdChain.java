/*
 * Locks or unlocks the named sheets in one invoker call, with the flag choosing which.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 锁定或解锁工作表：已提交、已审核的报表及分析类报表锁定整张表，不允许编辑
 */
public class LockSheetCmdChain extends AbsSpreadCommand {

    // 工作表名称，如 Sheet1
    private List<String> sheetNames;
    // true 锁定，false 解锁
    private boolean lock;

    public LockSheetCmdChain(SpreadCommandInvoker invoker, List<String> sheetNames, boolean lock) {
        super(invoker);
        this.sheetNames = sheetNames;
        this.lock = lock;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // A null or empty name list sends nothing, whichever way the flag is set.
        if (EmptyUtil.isEmpty(sheetNames)) {
            return;
        }
        if (lock) {
            invoker.lockSheets(sheetNames);
        } else {
            invoker.unlockSheets(sheetNames);
        }
    }
}
