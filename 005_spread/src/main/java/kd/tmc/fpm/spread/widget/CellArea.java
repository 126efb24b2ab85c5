/*
 * Stores a cell block as top-left row and column plus row and column counts, parsed once from an
 * A1-style reference via RangeModel and afterwards only read.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

import kd.tmc.fpm.spread.utils.RangeModel;

/**
 * 表格区域：起始行列与所占行数、列数，即表格指令中区域参数的 r、c、rc、cc。
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    // 起始行号，从 0 开始
    private int r;
    // 起始列号，从 0 开始
    private int c;
    // 所占行数
    private int rc;
    // 所占列数
    private int cc;

    /**
     * 由 A1 形式的区域坐标构建，例如 "B3:D4" 为第 2 行第 1 列起 2 行 3 列。
     *
     * @param area 区域坐标，单个单元格或 "起:止"
     */
    public CellArea(String area) {
        RangeModel range = new RangeModel(area);
        // min keeps the top-left corner when a reference is written end-first, e.g. row indices 3
        // and 2 give r = 2.
        this.r = Math.min(range.getYStart(), range.getYEnd());
        this.c = Math.min(range.getXStart(), range.getXEnd());
        // Ends are inclusive, hence the +1: those rows give rc = |2 - 3| + 1 = 2.
        this.rc = Math.abs(range.getYEnd() - range.getYStart()) + 1;
        this.cc = Math.abs(range.getXEnd() - range.getXStart()) + 1;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String toString() {
        return "CellArea{r=" + r + ", c=" + c + ", rc=" + rc + ", cc=" + cc + '}';
    }
}
