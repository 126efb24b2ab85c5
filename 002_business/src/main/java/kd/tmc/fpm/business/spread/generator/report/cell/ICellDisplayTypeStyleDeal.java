/*
 * Gives default border styles for each display type. Each method replaces the border style and
 * colour lists with a single entry. The must-record case also sets a font colour and appends " *"
 * to the trimmed display value, so it needs a non-null display value.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import java.util.Collections;

import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * @Description 单元格提示类型样式定义接口
 */
public interface ICellDisplayTypeStyleDeal {

	default void normal(CellStyleInfo cellStyle) {
		cellStyle.setBls(Collections.singletonList("thin"));
		cellStyle.setBlc(Collections.singletonList("#b2b2b2"));;
	}
	
	default void warning(CellStyleInfo cellStyle) {
		cellStyle.setBls(Collections.singletonList("medium"));
		cellStyle.setBlc(Collections.singletonList("#ffea00"));;
	}
	
	default void error(CellStyleInfo cellStyle) {
		cellStyle.setBls(Collections.singletonList("medium"));
		cellStyle.setBlc(Collections.singletonList("#ef4136"));;
	}
	
	default void mustRecord(Cell cell, CellStyleInfo cellStyle) {
		cellStyle.setBls(Collections.singletonList("thin"));
		cellStyle.setFrc("#000000");
		cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
		cell.setDisplayValue(String.format("%s *", cell.getDisplayValue().toString().trim()));
	}
}
