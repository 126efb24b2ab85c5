/*
 * Serializable pair of a cell and the raw value entered into it. AbstractSpreadPlugin creates one
 * per updataValue item, using a Cell that holds only its row and column.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单元格值变更事件：前端表格中一个单元格被录入了新值。
 * 单元格只带位置（行、列），新值为前端录入的原始值。
 */
public class CellValueEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    // 变更的单元格（位置）
    private Cell cell;
    // 录入的新值
    private Object newValue;

    public CellValueEvent() {
    }

    /**
     * The new value is kept exactly as received, with no parsing or conversion.
     */
    public CellValueEvent(Cell cell, Object newValue) {
        this.cell = cell;
        this.newValue = newValue;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @Override
    public String toString() {
        return "CellValueEvent{cell=" + cell + ", newValue=" + newValue + '}';
    }
}
