/*
 * Sets a row outline on the sheet from the levels of its row-dimension cells. It keeps the ROWDIMS
 * cells that span exactly one row and one column and groups them by column. For the first column
 * found that has a cell of level 1 or more, it passes the column index and the highest level in
 * that column to setOutlineColumn.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 行维度和分组行的单元格创建好了之后，根据层次，设置分组
 */

public class SetRowOutlineCmdChain extends AbsSpreadCommand {

    private Book book;

    public SetRowOutlineCmdChain(SpreadCommandInvoker invoker, Book book) {
        super(invoker);
        this.book = book;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {

        List<Cell> cells =book.getSheet().getCellList();
        if (EmptyUtil.isEmpty(cells))
            return;

        List<Cell> rowDims = cells.stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.ROWDIMS).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(rowDims))
            return;

        // 分组
        Map<Integer, List<Cell>> colInxByCells = rowDims.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getRowSpan() == 1 && cell.getColSpan() == 1)
                .collect(Collectors.groupingBy(Cell::getCol));
        if (colInxByCells.size() > 1) {
        }
        // Only one column ever gets an outline, because the loop breaks after the first match.
        // Columns whose cells are all level 0 are skipped.
        for (Map.Entry<Integer, List<Cell>> entry : colInxByCells.entrySet()) {
            List<Cell> rowDimCells = entry.getValue();
            Optional<Cell> any = rowDimCells.stream().filter(cell -> cell.getLevel() >= 1).findAny();
            //没有分组,不处理
            if (any.isPresent()){
                // Example: levels 0, 1 and 2 in column 3 give setOutlineColumn(3, false, 2,
                // false).
                Integer max = rowDimCells.stream()
                        .max((a, b) -> a.getLevel() - b.getLevel()).map(Cell::getLevel).orElseGet(() -> 20);
                invoker.setOutlineColumn(entry.getKey(), false, max, false);
                break;
            }
        }
    }
}
