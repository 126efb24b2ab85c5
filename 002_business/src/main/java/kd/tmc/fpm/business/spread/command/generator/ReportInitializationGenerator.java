/*
 * Builds the chain that redraws a whole report sheet from a Book. Steps are appended to one head
 * command in the order they must run, so values exist before formulas are set and layout steps see
 * the final content. The private InvokerCmd lets plain invoker calls sit in the chain beside the
 * dedicated command classes. spanAreas and areasStyles turn each cell's position and span into a
 * CellArea through ExcelUtils.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 报表初始化（绘制）指令链：
 * 删除上一次绘制的行列 → 追加本次的行列 → 写入单元格的值并创建 F7、下拉等控件单元格 → 设置单元格公式 → 合并单元格 → 设置样式 →
 * 按行维度层级设置分组 → 列宽、行高自适应。
 * 锁定工作表等收尾指令由调用方追加到链尾。
 */
public class ReportInitializationGenerator {

    // 上一次绘制的行号，由这些行组成的区域在绘制前删除
    private final List<Integer> maxRows;
    // 上一次绘制的列号
    private final List<Integer> maxCols;

    /**
     * @param maxRows 上一次绘制的行号（0 至上一次的最大行）
     * @param maxCols 上一次绘制的列号（0 至上一次的最大列）
     */
    public ReportInitializationGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxRows = maxRows;
        this.maxCols = maxCols;
    }

    /**
     * 生成指令链
     *
     * @param invoker 表格指令调用器
     * @param book 要绘制的报表，须带工作表
     * @return 指令链
     */
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        Sheet sheet = book.getSheet();
        // Null cells are dropped once here, so spanAreas and areasStyles can read every cell
        // without a check.
        List<Cell> cells = sheet.getCellList().stream().filter(Objects::nonNull).collect(Collectors.toList());
        // The row and column lists serve twice: their sizes give how many rows and columns to
        // append, and their values say which ones to auto-fit.
        List<Integer> rows = sheet.getRows();
        List<Integer> cols = sheet.getCols();

        // 清除上一次绘制的表格，再按本次的行列数追加
        AbsSpreadCommand head = new InvokerCmd(invoker, spreadInvoker -> {
            spreadInvoker.deleteRowCol(maxRows, maxCols);
            spreadInvoker.appendRowCols(rows.size(), cols.size());
        });
        // 单元格的值，以及 F7、下拉、多类别基础资料单元格
        head.appendTailCommand(new MultiTypeCellUpdateValCmdChain(invoker, cells));
        // 单元格公式（如合计行的 SUM 公式），写在值之后
        head.appendTailCommand(new CellFormulaCmdChain(invoker, cells, null));
        // 合并与样式
        head.appendTailCommand(new InvokerCmd(invoker, spreadInvoker -> {
            spreadInvoker.setSpan(spanAreas(cells));
            spreadInvoker.setCellStyle(areasStyles(cells));
        }));
        // 行维度分组
        head.appendTailCommand(new SetRowOutlineCmdChain(invoker, book));
        // 列宽行高自适应
        head.appendTailCommand(new InvokerCmd(invoker, spreadInvoker -> {
            spreadInvoker.setColsAutoFit(cols);
            spreadInvoker.setRowsAutoFit(rows);
        }));
        return head;
    }

    /**
     * 跨多行或多列的单元格合并为一个区域，例如第 2 行第 1 列跨 2 行 3 列的单元格合并 B3:D4
     */
    private static List<CellArea> spanAreas(List<Cell> cells) {
        // Only cells spanning more than one row or column produce a merge area; a 1x1 cell gives
        // none.
        return cells.stream().filter(cell -> cell.getRowSpan() > 1 || cell.getColSpan() > 1)
                .map(ReportInitializationGenerator::area).collect(Collectors.toList());
    }

    /**
     * 每个带样式的单元格一项区域样式，合并单元格的样式作用于整个合并区域
     */
    private static List<AreasStyle> areasStyles(List<Cell> cells) {
        return cells.stream().filter(cell -> cell.getStyleInfo() != null).map(cell -> {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Collections.singletonList(area(cell)));
            areasStyle.setStyle(cell.getStyleInfo());
            return areasStyle;
        }).collect(Collectors.toList());
    }

    private static CellArea area(Cell cell) {
        // converCoord gets the column, the row, then the extra rows and extra columns beyond the
        // first. So the cell at row 2, column 1 spanning 2 rows and 3 columns passes (1, 2, 1, 2),
        // and a 1x1 cell passes 0 and 0.
        return new CellArea(ExcelUtils.converCoord(cell.getCol(), cell.getRow(), cell.getRowSpan() - 1, cell.getColSpan() - 1));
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
