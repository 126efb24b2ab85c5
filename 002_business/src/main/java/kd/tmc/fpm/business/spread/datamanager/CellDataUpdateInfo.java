/*
 * Carries one cell's new value at a zero-based row and column, with a display type that is fixed
 * rather than stored.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 单元格数据更新信息：表格中一个单元格（行、列）更新后的值。
 * 编辑或联动更新后的单元格按正常状态显示，提示类型为 {@link DisplayTypeEnum#NORMAR}。
 */
public class CellDataUpdateInfo {

    // 行号，从 0 开始
    private int row;
    // 列号，从 0 开始
    private int col;
    // 更新后的值，为空表示清空
    private Object val;

    /**
     * Leaves row and col at 0 and val null until the setters run.
     */
    public CellDataUpdateInfo() {
    }

    public CellDataUpdateInfo(int row, int col, Object val) {
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    /**
     * 更新后单元格的提示类型：更新过的单元格都按正常状态显示，原先的必录、警告、错误提示随之去掉
     */
    public DisplayTypeEnum getDisplayType() {
        // No field backs this, so the setters can't change it and every instance reports NORMAR.
        return DisplayTypeEnum.NORMAR;
    }
}
