/*
 * Pairs one CellStyleInfo with the CellArea blocks it applies to; both start null and are filled
 * by setters.
 */
package kd.tmc.fpm.spread.widget.style;

import java.util.List;

import kd.tmc.fpm.spread.widget.CellArea;

/**
 * 区域样式：同一份单元格样式作用于若干区域，用于设置单元格样式指令。
 */
public class AreasStyle {

    // 样式作用的区域
    private List<CellArea> range;
    // 单元格样式
    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    /**
     * The list is kept by reference, so later changes by the caller show through.
     */
    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
