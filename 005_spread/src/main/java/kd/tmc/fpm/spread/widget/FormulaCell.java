/*
 * Carries one formula cell as zero-based row, column and formula text, set once by the constructor
 * and afterwards only read through getters and toString.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 公式单元格：前端表格中录入或修改了公式的单元格的位置与公式文本。
 */
public class FormulaCell implements Serializable {

    private static final long serialVersionUID = 1L;

    // 行号，从 0 开始
    private int row;
    // 列号，从 0 开始
    private int col;
    // 公式文本，例如 "=A1+B2"
    private String formula;

    /**
     * Values are stored as given, with no check for negative indices or a null formula.
     */
    public FormulaCell(int row, int col, String formula) {
        this.row = row;
        this.col = col;
        this.formula = formula;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getFormula() {
        return formula;
    }

    @Override
    public String toString() {
        return "FormulaCell{row=" + row + ", col=" + col + ", formula=" + formula + '}';
    }
}
