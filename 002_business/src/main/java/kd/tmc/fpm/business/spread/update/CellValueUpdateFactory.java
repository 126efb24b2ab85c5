/*
 * Picks the update strategy for an edited cell from the cached original cell's type: AMOUNT cells
 * get AmountCellValueUpdate and everything else gets TextCellValueUpdate.
 */
package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.strategy.AmountCellValueUpdate;
import kd.tmc.fpm.business.spread.update.strategy.TextCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 单元格值更新工厂：按原单元格的类型选择更新策略
 */
public final class CellValueUpdateFactory {

    private CellValueUpdateFactory() {
    }

    /**
     * 创建单元格值更新实例。
     * 金额单元格按金额校验与处理；其余单元格（文本、日期、默认类型等）按文本处理。
     * F7、下拉、多类别基础资料单元格由调用方另行按粘贴处理，不经过这里。
     *
     * @param event 单元格值变更事件
     * @param originCell 缓存中的原单元格
     * @return 单元格更新实例
     */
    public static ICellUpdate createCellValueUpdateInstance(CellValueEvent event, Cell originCell) {
        // A null original cell gives a null type, so it falls through to the text strategy, which
        // receives the null cell.
        CellTypeEnum cellType = originCell == null ? null : originCell.getCellType();
        if (cellType == CellTypeEnum.AMOUNT) {
            return new AmountCellValueUpdate(event, originCell);
        }
        return new TextCellValueUpdate(event, originCell);
    }
}
