/*
 * Serializable holder for one spreadsheet cell: its coordinates and spans, nesting level, the
 * shown, real and newly entered values, content type, style, widget data, lock flag, formula,
 * dimension class, display type and summary flag. Identity is positional: equals and hashCode look
 * only at row and col, so two cells at the same coordinate compare equal whatever they contain.
 * The no-argument constructor leaves row and col at -1 until setRowAndCol or the single setters
 * place the cell.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.Objects;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 单元格实体
 */
public class Cell implements Serializable {
    //单元格位置信息
    private int row = -1;
    /**
     * Row and col must be set to non-negative values before the cell is handed to Sheet, which
     * uses them directly as array indices.
     */
    private int col = -1;
    //单元格跨度信息
    private int rowSpan;
    /**
     * Spans default to 0; Sheet.getTopCellInRange treats a cell as covering rows row through row +
     * rowSpan inclusive, so a span of 0 still covers its own row.
     */
    private int colSpan;
    //单元格所在层级
    private int level;
    //单元格显示的内容
    private Object displayValue;
    //单元格真实的值
    private Object value;
    //单元格更新的内容(表格输入时)
    private Object newValue;
    //单元格的内容类型
    private CellTypeEnum cellType;
    //单元格样式信息
    private CellStyleInfo styleInfo;
    //单元格Widget信息
    private Object widgetValue;
    //是否锁定
    private Boolean lock;
    //单元格公式
    private String formula;
    // 一行的维度分类
    private CellDimTypeEnum cellDimType;
    //单元格的显示类型
    private DisplayTypeEnum displayType;
    //是否汇总单元格
    private boolean summary;
    
    /**
     * Spans and level stay 0 here, and every object-typed field stays null until its setter is
     * called.
     */
    public Cell(int row, int col, Object displayValue) {
        this.row = row;
        this.col = col;
        this.displayValue = displayValue;
    }

    public Cell() {

    }

    /**
     * Changing row or col changes equals and hashCode, so a cell should not be moved while it sits
     * in a hash-based set or map key.
     */
    public void setRowAndCol(int row,int col){
        this.row = row;
        this.col = col;
    }

    /**
     * Only coordinates are compared: new Cell(1, 2, "a") equals new Cell(1, 2, "b"), and the
     * getClass check keeps a subclass instance from ever equalling a plain Cell.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cell cell = (Cell) o;
        return row == cell.row &&
                col == cell.col;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals uses, keeping the two consistent.
        return Objects.hash(row, col);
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

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    /**
     * Returns the boxed flag, so it is null when setLock was never called, and unboxing it in a
     * boolean test then throws NullPointerException.
     */
    public Boolean isLock() {
        return lock;
    }
    
    public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Primitive flag, so false unless setSummary(true) was called.
     */
    public boolean isSummary() {
        return summary;
    }
    
    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }
    
    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    /**
     * Prints only row, col and displayValue; the other fields are left out.
     */
    @Override
    public String toString() {
        return "Cell{" +
                "row=" + row +
                ", col=" + col +
                ", displayValue=" + displayValue +
                '}';
    }
}
