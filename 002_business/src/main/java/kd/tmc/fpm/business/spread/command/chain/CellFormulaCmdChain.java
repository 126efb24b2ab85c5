/*
 * Gathers formulas from report cells and from explicit formula cells into one list, and sends them
 * in a single setFormula call when the chain runs.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 设置单元格公式：报表单元格上带的公式（如合计单元格的 SUM 公式），以及前端表格中录入、修改的公式
 */
public class CellFormulaCmdChain extends AbsSpreadCommand {

    // 带公式的报表单元格，可为空
    private List<Cell> cells;
    // 公式单元格，可为空
    private List<FormulaCell> formulaCells;

    /**
     * @param invoker 表格指令调用器
     * @param cells 报表单元格，只处理公式不为空的单元格
     * @param formulaCells 公式单元格
     */
    public CellFormulaCmdChain(SpreadCommandInvoker invoker, List<Cell> cells, List<FormulaCell> formulaCells) {
        super(invoker);
        this.cells = cells;
        this.formulaCells = formulaCells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        List<FormulaCell> formulas = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(cells)) {
            // Each report cell with a formula becomes a FormulaCell at the same row and column,
            // e.g. a cell at row 5, column 2 holding a SUM formula gives FormulaCell(5, 2, that
            // formula).
            cells.stream().filter(Objects::nonNull).filter(cell -> EmptyUtil.isNoEmpty(cell.getFormula()))
                    .forEach(cell -> formulas.add(new FormulaCell(cell.getRow(), cell.getCol(), cell.getFormula())));
        }
        if (EmptyUtil.isNoEmpty(formulaCells)) {
            // Explicit formula cells follow the report-cell formulas in the list.
            formulaCells.stream().filter(Objects::nonNull).forEach(formulas::add);
        }
        // 没有公式时不发指令
        if (formulas.isEmpty()) {
            return;
        }
        invoker.setFormula(formulas);
    }
}
