/*
 * Carries a selected block of cells as zero-based start row and column plus the number of rows and
 * columns selected, fixed by the constructor and then only read.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 表格选择区域：前端点击或选中单元格时的起始行列与所选行数、列数。
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    // 起始行号，从 0 开始
    private int row;
    // 起始列号，从 0 开始
    private int col;
    // 选中行数
    private int rowCount;
    // 选中列数
    private int colCount;

    /**
     * Nothing is validated: negative positions or zero counts are kept as passed.
     */
    public SpreadSelector(int row, int col, int rowCount, int colCount) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    @Override
    public String toString() {
        return "SpreadSelector{row=" + row + ", col=" + col + ", rowCount=" + rowCount + ", colCount=" + colCount + '}';
    }
}
