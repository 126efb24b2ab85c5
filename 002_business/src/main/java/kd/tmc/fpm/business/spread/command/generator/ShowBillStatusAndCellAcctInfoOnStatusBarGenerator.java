/*
 * Returns a one-node anonymous command. It sets the status bar to show sum, count and average for
 * the selection, plus a centre text naming the bill status and plan status.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 在表格状态栏显示报表的单据状态与计划状态（是否生效），并显示选中单元格的统计信息（求和、计数、平均值）
 */
public class ShowBillStatusAndCellAcctInfoOnStatusBarGenerator {

    // 状态栏中显示的选中单元格统计区域
    private static final List<String> CELL_ACCT_ITEMS = Collections.unmodifiableList(Arrays.asList("sum", "count", "average"));

    /**
     * 生成指令链
     *
     * @param invoker 表格指令调用器
     * @param billStatus 单据状态名称
     * @param planStatus 计划状态名称
     * @return 指令链
     */
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, String billStatus, String planStatus) {
        // The text is formatted once here and captured by the command, so it shows the statuses
        // passed at generation time; billStatus fills the first placeholder and planStatus the
        // second.
        String text = ResManager.loadKDString("单据状态：%1$s    计划状态：%2$s",
                "ShowBillStatusAndCellAcctInfoOnStatusBarGenerator_0", "tmc-fpm-business", billStatus, planStatus);
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void command(SpreadCommandInvoker spreadInvoker) {
                spreadInvoker.setDisplayContent(CELL_ACCT_ITEMS);
                spreadInvoker.setDisplayCenterText(text);
            }
        };
    }
}
