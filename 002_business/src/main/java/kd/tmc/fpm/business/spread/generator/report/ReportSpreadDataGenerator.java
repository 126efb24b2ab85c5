/*
 * Turns one page's calculation model into a one-sheet Book for the spreadsheet widget, or turns
 * recalculated data values into cells for an incremental update. Both paths go through convert,
 * which builds a new ReportCellConvterStrategy for each value. The strategy fixes the widget cell
 * type once, from the area and the value's ReportCellType, and then uses it to set the widget
 * value, the displayed value and the style. generate(ReportCalcModel) concatenates the four areas
 * and sizes the sheet to the furthest row and column that any cell covers, counting spans.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

/**
 * <h3> ReportSpreadDataGenerator </h3> 报表表格数据生成器
 * <p>
 * 计算模型的列维、行维、数据、扩展区域逐个转换为单元格（页面维度由页面上的维度控件显示，不进入表格），
 * 单元格类型按区域和计算值的类型确定：列维、行维为文本；数据和扩展区域中金额、百分比为金额单元格，
 * 日期为日期单元格，基础资料为 F7，多类别基础资料为多类别控件，枚举为下拉框，其余为文本。
 */
public class ReportSpreadDataGenerator implements IReportSpreadDataGenerator {

    /**
     * 工作表名称，表格锁定等指令按此名称定位工作表
     */
    private static final String SHEET_NAME = "Sheet1";

    /**
     * 金额显示格式，与金额单元格编辑后的格式一致
     */
    private static final String AMOUNT_FORMAT = "#,##0.00";

    /**
     * 百分比显示格式
     */
    private static final String PERCENT_FORMAT = "0.00%";

    /**
     * 文本格式：按输入的原样显示
     */
    private static final String TEXT_FORMAT = "@";

    /**
     * 日期显示格式
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public Book generate(ReportCalcModel reportCalcModel) {
        // A null model yields no Book at all rather than an empty sheet.
        if (reportCalcModel == null) {
            return null;
        }
        List<Cell> cells = new ArrayList<>(16);
        // Areas are appended in this fixed order; a null or empty area contributes nothing,
        // because convert returns an empty list for it.
        cells.addAll(convert(reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS));
        cells.addAll(convert(reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS));
        cells.addAll(convert(reportCalcModel.getDataValList(), CellDimTypeEnum.DATADIMS));
        cells.addAll(convert(reportCalcModel.getExtValList(), CellDimTypeEnum.EXTDIMS));
        // 工作表至少需要一个单元格才能建立行列索引
        if (cells.isEmpty()) {
            return null;
        }
        Sheet sheet = new Sheet();
        sheet.setName(SHEET_NAME);
        sheet.setCellList(cells);
        // 终止行列按合并后覆盖到的最后一行、一列计算，例如第 3 行跨 2 行的单元格终止于第 4 行
        sheet.setRowEndInx(cells.stream().mapToInt(cell -> cell.getRow() + Math.max(cell.getRowSpan(), 1) - 1).max().orElse(0));
        // The same rule applies to columns: a cell at column 2 spanning 3 columns ends at column
        // 4.
        sheet.setColEndInx(cells.stream().mapToInt(cell -> cell.getCol() + Math.max(cell.getColSpan(), 1) - 1).max().orElse(0));
        Book book = new Book();
        book.setSheet(sheet);
        return book;
    }

    @Override
    public List<Cell> generate(List<ReportCalcVal> reportCalcValList) {
        // Every value is typed as a data-area cell, so its own value type decides the cell type.
        return convert(reportCalcValList, CellDimTypeEnum.DATADIMS);
    }

    /**
     * 把一个区域的计算值转换为单元格，空列表得到空结果
     */
    private List<Cell> convert(List<ReportCalcVal> calcValList, CellDimTypeEnum cellDimType) {
        if (calcValList == null || calcValList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Null entries are dropped, so the result holds one cell per non-null value; each value
        // gets its own strategy because the cell type depends on that value.
        return calcValList.stream().filter(Objects::nonNull)
                .map(calcVal -> new ReportCellConvterStrategy(calcVal, cellDimType).convter())
                .collect(Collectors.toList());
    }

    /**
     * 报表单元格转换策略：按区域与计算值类型设置单元格类型、控件取值与显示格式
     */
    private static class ReportCellConvterStrategy extends AbsCellConvterStrategy {

        private final CellTypeEnum cellType;

        /**
         * 是否百分比：百分比按金额单元格处理，仅显示格式不同
         */
        private final boolean percent;

        ReportCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
            super(calcVal, cellDimType);
            ReportCellType reportCellType = getReportCellType(calcVal);
            // A PERCENT value outside the data and extension areas is not treated as a percent, so
            // a row dimension cell never gets the percent format.
            this.percent = isValueArea(cellDimType) && reportCellType == ReportCellType.PERCENT;
            this.cellType = getCellType(calcVal, cellDimType, reportCellType);
        }

        @Override
        protected void setFeatureVal(Cell cell, ReportCalcVal reportCalcVal) {
            cell.setCellType(cellType);
            // F7 的控件取值为基础资料实体标识，下拉框、多类别基础资料的控件取值为 显示值 -> 存储值 的映射
            if (cellType == CellTypeEnum.F7WIDGET || cellType == CellTypeEnum.DOWNBOXWIDGET
                    || cellType == CellTypeEnum.MUTITYPEWIDGET) {
                // Cells of any other type get no widget value.
                cell.setWidgetValue(reportCalcVal.getValueType().getValue());
            }
        }

        @Override
        protected Object dealValue(Object value) {
            // 空值显示为空串
            if (value == null) {
                return "";
            }
            // 日期的显示值为毫秒数，按短日期显示，例如 0 显示为 1970-01-01（按服务器时区）
            if (cellType == CellTypeEnum.DATE && value.toString().matches("^-?[0-9]+$")) {
                // Only a whole, optionally negative digit string is treated as milliseconds;
                // formatted date text or a decimal passes through unchanged, and a digit string
                // beyond the long range makes parseLong throw NumberFormatException.
                return new SimpleDateFormat(DATE_FORMAT).format(new Date(Long.parseLong(value.toString())));
            }
            return value;
        }

        @Override
        protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
            super.setCellStyle(cell, cellStyle, cellDimType);
            if (!isValueArea(cellDimType)) {
                return;
            }
            if (cellType == CellTypeEnum.AMOUNT) {
                // 金额右对齐，显示值按数字解析后套用格式
                cellStyle.setHa(HorizontalAlignEnum.RIGHT);
                cellStyle.setStf(Boolean.TRUE);
                // For example, 1234.5 shows as 1,234.50 with the amount format, and 0.125 shows as
                // 12.50% with the percent format.
                cellStyle.setFm(percent ? PERCENT_FORMAT : AMOUNT_FORMAT);
            } else if (cellType == CellTypeEnum.TEXT) {
                // The text format keeps entries such as 007 as typed instead of turning them into
                // numbers; date and widget cells get no format here.
                cellStyle.setFm(TEXT_FORMAT);
            }
        }

        /**
         * 数据与扩展区域按值的类型显示，列维、行维区域只显示维度成员
         */
        private static boolean isValueArea(CellDimTypeEnum cellDimType) {
            return cellDimType == CellDimTypeEnum.DATADIMS || cellDimType == CellDimTypeEnum.EXTDIMS;
        }

        private static ReportCellType getReportCellType(ReportCalcVal calcVal) {
            ReportValueType valueType = calcVal.getValueType();
            // A missing value type gives a null ReportCellType, which getCellType treats as
            // untyped.
            return valueType == null ? null : valueType.getReportCellType();
        }

        private static CellTypeEnum getCellType(ReportCalcVal calcVal, CellDimTypeEnum cellDimType, ReportCellType reportCellType) {
            if (!isValueArea(cellDimType)) {
                return CellTypeEnum.TEXT;
            }
            // 未设置类型时，数据单元格为金额，其余为文本
            if (reportCellType == null) {
                // For example, an untyped data cell becomes AMOUNT, while a remark cell, or an
                // untyped extension cell that is not a data cell, becomes TEXT.
                return calcVal.isDataCell() && !calcVal.isRemarkCell() ? CellTypeEnum.AMOUNT : CellTypeEnum.TEXT;
            }
            switch (reportCellType) {
                case AMOUNT:
                case PERCENT:
                    return CellTypeEnum.AMOUNT;
                case DATE:
                    return CellTypeEnum.DATE;
                case BASE_DATA:
                    return CellTypeEnum.F7WIDGET;
                case MUTI_BASE_DATA:
                    return CellTypeEnum.MUTITYPEWIDGET;
                case ENUM:
                    return CellTypeEnum.DOWNBOXWIDGET;
                case TEXT:
                // TEXT and any constant without its own case become plain text.
                default:
                    return CellTypeEnum.TEXT;
            }
        }
    }
}
