/*
 * Writes new values into a batch of cells, then rebuilds the widgets of those cells whose type
 * needs it. Values go in first through updateCellValue2. The cells are then grouped by cell type.
 * Dropdown and multi-type cells are rebuilt together in one setFListCells call, and F7 cells are
 * rebuilt in a second call whose last flag is false.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 设置单元格数据的时候如果是多类型的单元格（比如：枚举+F7），那么需要重新走一遍这种复杂单元格的创建
 */
public class MultiTypeCellUpdateValCmdChain extends AbsSpreadCommand {

    private List<Cell> cells;

    public MultiTypeCellUpdateValCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // A null or empty list does nothing, not even the value update.
        if (CollectionUtils.isEmpty(cells))
            return;
        invoker.updateCellValue2(cells);
        // Null cells and untyped cells are left out of the grouping, so they get only the value
        // update. For example, cells [A dropdown, B F7, C untyped] lead to setFListCells([A],
        // true, true) and setFListCells([B], true, false).
        Map<CellTypeEnum, List<Cell>> cellTypeEnumListMap = cells.stream().filter(Objects::nonNull)
                .filter(o -> o.getCellType() != null)
                .collect(Collectors.groupingBy(Cell::getCellType));
        if (cellTypeEnumListMap.isEmpty())
            return;
        // 先处理下拉和多类型
        if (cellTypeEnumListMap.containsKey(CellTypeEnum.DOWNBOXWIDGET) || cellTypeEnumListMap.containsKey(CellTypeEnum.MUTITYPEWIDGET)) {
            List<Cell> tempCell = new ArrayList<>();
            List<Cell> downBoxCells = cellTypeEnumListMap.get(CellTypeEnum.DOWNBOXWIDGET);
            if (downBoxCells != null) {
                tempCell.addAll(downBoxCells);
            }
            List<Cell> mutiCells = cellTypeEnumListMap.get(CellTypeEnum.MUTITYPEWIDGET);
            if (mutiCells != null) {
                tempCell.addAll(mutiCells);
            }
            invoker.setFListCells(tempCell, true, true);
        }
        if (cellTypeEnumListMap.containsKey(CellTypeEnum.F7WIDGET)) {
            List<Cell> f7Cells = cellTypeEnumListMap.get(CellTypeEnum.F7WIDGET);
            invoker.setFListCells(f7Cells, true, false);
        }
    }
}
