/*
 * Builds a chain that pushes changed cells to a sheet that is already drawn. Cells are first
 * shifted by the row and column offsets into sheet positions. The head command then either
 * rebuilds widget cells or only writes values, and optional style and auto-fit commands follow in
 * that order, all reading the same shifted list. The private InvokerCmd wraps plain invoker calls
 * so they can join the chain.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 更新单元格信息指令链：把已绘制表格中若干单元格的新值（以及样式）写到前端表格。
 */
public class UpdateCellInfoGenerator {

    // 是否按更新的单元格所在行列自适应列宽、行高
    private final boolean autoFit;
    // 是否更新单元格样式
    private final boolean updateStyle;
    // 行偏移：单元格行号加上此值为表格中的行号
    private final int rowOffset;
    // 列偏移：单元格列号加上此值为表格中的列号
    private final int colOffset;
    // 是否重建 F7、下拉、多类别基础资料单元格（其取值范围可能随联动更新而变化）
    private final boolean rebuildWidget;

    /**
     * @param autoFit 是否自适应列宽、行高
     * @param updateStyle 是否更新单元格样式
     * @param rowOffset 行偏移
     * @param colOffset 列偏移
     * @param rebuildWidget 是否重建控件单元格；否则只写入显示值
     */
    public UpdateCellInfoGenerator(boolean autoFit, boolean updateStyle, int rowOffset, int colOffset, boolean rebuildWidget) {
        this.autoFit = autoFit;
        this.updateStyle = updateStyle;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
        this.rebuildWidget = rebuildWidget;
    }

    /**
     * 生成指令链
     *
     * @param invoker 表格指令调用器
     * @param cells 更新的单元格，可为空
     * @return 指令链
     */
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        // A null list becomes empty, so the commands still build and run over nothing; null
        // entries are dropped before offsetting.
        List<Cell> targetCells = cells == null ? Collections.emptyList()
                : cells.stream().filter(Objects::nonNull).map(this::offset).collect(Collectors.toList());
        AbsSpreadCommand head;
        // The flag picks the head command, so rebuilding widgets replaces value writing rather
        // than adding to it.
        if (rebuildWidget) {
            head = new MultiTypeCellUpdateValCmdChain(invoker, targetCells);
        } else {
            head = new InvokerCmd(invoker, spreadInvoker -> spreadInvoker.updateCellValue2(targetCells));
        }
        if (updateStyle) {
            // Style areas come from the shifted cells, so styles land at sheet positions rather
            // than model positions.
            head.appendTailCommand(new InvokerCmd(invoker, spreadInvoker -> spreadInvoker.setCellStyle(areasStyles(targetCells))));
        }
        if (autoFit) {
            head.appendTailCommand(new InvokerCmd(invoker, spreadInvoker -> {
                // Columns and rows are deduplicated and sorted, e.g. shifted cells at (3,1), (3,2)
                // and (5,1) auto-fit columns [1, 2] and rows [3, 5].
                spreadInvoker.setColsAutoFit(targetCells.stream().map(Cell::getCol).distinct().sorted().collect(Collectors.toList()));
                spreadInvoker.setRowsAutoFit(targetCells.stream().map(Cell::getRow).distinct().sorted().collect(Collectors.toList()));
            }));
        }
        return head;
    }

    /**
     * 每个带样式的单元格一项区域样式，合并单元格的样式作用于整个合并区域
     */
    private static List<AreasStyle> areasStyles(List<Cell> cells) {
        return cells.stream().filter(cell -> cell.getStyleInfo() != null).map(cell -> {
            AreasStyle areasStyle = new AreasStyle();
            // The area spans the cell's extra rows and columns (span minus one), as in report
            // initialization.
            areasStyle.setRange(Collections.singletonList(new CellArea(ExcelUtils.converCoord(cell.getCol(), cell.getRow(),
                    cell.getRowSpan() - 1, cell.getColSpan() - 1))));
            areasStyle.setStyle(cell.getStyleInfo());
            return areasStyle;
        }).collect(Collectors.toList());
    }

    /**
     * 有偏移时返回移到表格位置的副本，调用方的单元格（常为页面缓存中的单元格）不变
     */
    private Cell offset(Cell cell) {
        // With both offsets zero the caller's cell is reused, and no copy is made.
        if (rowOffset == 0 && colOffset == 0) {
            return cell;
        }
        // With rowOffset 2 and colOffset 1, a cell at (0, 0) is copied to (2, 1). Every other
        // property listed below is carried over, so later commands treat the copy like the source;
        // a Cell field not copied here would be missing whenever an offset is set.
        Cell target = new Cell(cell.getRow() + rowOffset, cell.getCol() + colOffset, cell.getDisplayValue());
        target.setRowSpan(cell.getRowSpan());
        target.setColSpan(cell.getColSpan());
        target.setLevel(cell.getLevel());
        target.setValue(cell.getValue());
        target.setNewValue(cell.getNewValue());
        target.setCellType(cell.getCellType());
        target.setStyleInfo(cell.getStyleInfo());
        target.setWidgetValue(cell.getWidgetValue());
        target.setLock(cell.isLock());
        target.setFormula(cell.getFormula());
        target.setCellDimType(cell.getCellDimType());
        target.setDisplayType(cell.getDisplayType());
        target.setSummary(cell.isSummary());
        return target;
    }

    /**
     * 直接调用表格指令调用器的指令
     */
    private static class InvokerCmd extends AbsSpreadCommand {

        private final Consumer<SpreadCommandInvoker> action;

        InvokerCmd(SpreadCommandInvoker invoker, Consumer<SpreadCommandInvoker> action) {
            super(invoker);
            this.action = action;
        }

        @Override
        protected void command(SpreadCommandInvoker invoker) {
            action.accept(invoker);
        }
    }
}
