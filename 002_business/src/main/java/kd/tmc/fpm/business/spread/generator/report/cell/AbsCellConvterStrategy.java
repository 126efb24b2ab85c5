/*
 * Turns one report calculation value into a spreadsheet cell with position, span, lock, formula,
 * display value and style. A subclass supplies setFeatureVal and may override dealValue. convter
 * copies the shared fields, calls those hooks, and then styles the cell through setCellStyle,
 * which ends by applying a border style chosen by display type from ICellDisplayTypeStyleDeal.
 * Each instance keeps one style object and the last converted cell in fields, so setCellStyle
 * relies on convter having set the cell first.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/**
 * @Description 单元格转换抽象类
 */
public abstract class AbsCellConvterStrategy implements ICellDisplayTypeStyleDeal {

	/**
	 * 报表计算值
	 */
	private ReportCalcVal calcVal;
	/**
	 * 单元格区域
	 */
	private CellDimTypeEnum cellDimType;
	/**
	 * 单元格样式
	 */
	private CellStyleInfo styleInfo;
	
	/**
	 * Holds the cell built by the latest convter call, and setSpecialStyle reads it for the
	 * must-record case.
	 */
	private Cell cell;

	/**
	 * 将报表计算值转换为单元格
	 * @return 单元格
	 */
	public Cell convter() {
		cell = new Cell();
		cell.setRow(calcVal.getRow());
		cell.setCol(calcVal.getCol());
		cell.setRowSpan(calcVal.getRowSpan());
		cell.setColSpan(calcVal.getColSpan());
		cell.setLevel(calcVal.getLevel());
		// Disabled calc values become locked cells. The lock flag later drives the background
		// colour, the style's lock setting and the padding of extension-dimension values.
		cell.setLock(!calcVal.isEnable());
		cell.setFormula(calcVal.getExcelFormula());
		cell.setDisplayType(calcVal.getDisplayType());
		cell.setSummary(calcVal.isSummary());
		cell.setCellDimType(cellDimType);
		// 特有属性赋值
		setFeatureVal(cell, calcVal);
		
		Object displayVal = dealValue(calcVal.getDisplayVal());
		// 行、列维度值及锁定的扩展维度值两侧统一补空格
		if (cellDimType == CellDimTypeEnum.COLDIMS || cellDimType == CellDimTypeEnum.ROWDIMS || (cellDimType == CellDimTypeEnum.EXTDIMS && cell.isLock())) {
			// Padding is applied before styling, so a must-record cell has it trimmed again: "
			// Cash   " ends as "Cash *".
			displayVal = String.format("   %s   ", displayVal);
		}
		cell.setDisplayValue(displayVal);
		cell.setValue(calcVal.getValue());
		setCellStyle(cell,styleInfo,cellDimType);
		// The same style object is reused by every convter call on this instance, because the
		// constructor creates it only once.
		cell.setStyleInfo(styleInfo);
		return cell;
	}

	/**
	 * 特有属性赋值
	 * @param cell
	 * @param reportCalcVal
	 */
	protected abstract void setFeatureVal(Cell cell, ReportCalcVal reportCalcVal);
	
	/**
	 * 对单元格显示值进行处理
	 */

	protected Object dealValue(Object value) {
		return value;
	}

	/**
	 * 设置单元格样式
	 */
	protected void setCellStyle(Cell cell, CellStyleInfo cellStyle,CellDimTypeEnum cellDimType) {
		// 设置垂直居中Center
		cellStyle.setVa(VerticalAlignEnum.Center);
		// 设置锁定
		cellStyle.setL(cell.isLock());
		// 设置列缩进
		int level = cell.getLevel();
		// 若为合计行则缩进级别统一为1
		if (cell.isSummary()) {
			level = 1;
		}
		// For example, level 3 gives indent 3, level 0 or a negative level gives 0, and a summary
		// cell at level 5 gives 1.
		cellStyle.setTi(level >= 1 ? level : 0);
		// 按单元格区域设置样式
		 if (cellDimType == CellDimTypeEnum.ROWDIMS) {
			 cellStyle.setBkc("#EDF1F4");
			 if (cell.getColSpan() > 1) {
				 cellStyle.setHa(HorizontalAlignEnum.Center);
			 }else {
				 cellStyle.setHa(HorizontalAlignEnum.LEFT);
			 }
		} else if (cellDimType == CellDimTypeEnum.COLDIMS) {
			cellStyle.setBkc("#D0D5DC");
			cellStyle.setHa(HorizontalAlignEnum.Center);
		} else if (cellDimType == CellDimTypeEnum.DATADIMS) {
			cellStyle.setHa(HorizontalAlignEnum.LEFT);
			if (cell.isLock() || EmptyUtil.isNotEmpty(cell.getFormula())) {
				cellStyle.setBkc("#F5F5F5");
			}
		} else if (cellDimType == CellDimTypeEnum.EXTDIMS) {
			cellStyle.setHa(HorizontalAlignEnum.LEFT);
			if (cell.isLock()) {
				cellStyle.setBkc("#FCE4D6");
			}
			if (cell.getCellType() == CellTypeEnum.TEXT && cell.getDisplayValue().equals("==")) {
				cellStyle.setHa(HorizontalAlignEnum.Center);
			}
		}
		// This is checked after the region colours, so a reference cell's background overrides
		// them in every region except column dimensions.
		if(calcVal.isReferenceCell() && cellDimType != CellDimTypeEnum.COLDIMS){
			cellStyle.setBkc("#EAF9FF");
		}
		// 设置提示类型样式
		setSpecialStyle(cellStyle, cell.getDisplayType());
	}
	
	/**
	 * 设置特殊单元格提示样式
	 * @param cellStyle
	 * @param displayType
	 */
	private void setSpecialStyle(CellStyleInfo cellStyle, DisplayTypeEnum displayType) {
		// A null display type is treated as normal. Any type not listed here leaves the border
		// unchanged.
		if (displayType == null || DisplayTypeEnum.NORMAR == displayType) {
			normal(cellStyle);
		} else if (null != displayType && DisplayTypeEnum.WARNING == displayType) {
			warning(cellStyle);
		} else if (null != displayType && DisplayTypeEnum.ERROR == displayType) {
			error(cellStyle);
		} else if (null != displayType && DisplayTypeEnum.MUSTRECORD == displayType) {
			mustRecord(cell, cellStyle);
		}
	}
		
	public AbsCellConvterStrategy(ReportCalcVal baseVal, CellDimTypeEnum cellDimType) {
		this.calcVal = baseVal;
		this.cellDimType = cellDimType;
		styleInfo = new CellStyleInfo();
	}

	private AbsCellConvterStrategy() {
	};
}
