/*
 * Gives cell update strategies a shared way to style a cell: custom is left to each implementer,
 * while normal and error replace the border style and color lists on the given style object.
 */
package kd.tmc.fpm.business.spread.update;

import java.util.Collections;

import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * @Description 单元格更新时的特效样式：各类单元格的自定义样式，以及更新成功（正常）和校验失败（错误）时的提示样式
 */
public interface ICellSpecialStyle {

    /**
     * 各类单元格的自定义样式，如对齐方式、数字格式
     *
     * @param cellStyle 单元格样式
     */
    void custom(CellStyleInfo cellStyle);

    /**
     * 正常样式：单元格恢复正常提示类型，四周加灰色细边框
     *
     * @param cell 更新后的单元格
     * @param cellStyle 单元格样式
     */
    default void normal(Cell cell, CellStyleInfo cellStyle) {
        cell.setDisplayType(DisplayTypeEnum.NORMAR);
        cellStyle.setBls(Collections.singletonList("thin"));
        cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
    }

    /**
     * 错误样式：四周加红色中等边框
     *
     * @param cellStyle 单元格样式
     */
    default void error(CellStyleInfo cellStyle) {
        // error takes no Cell, so it leaves the cell's display type as it was and changes only the
        // borders.
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#ef4136"));
    }
}
