package kd.tmc.fpm.business.spread.export.excel;

import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出reportData的基础操作集
 */
public interface IExcelExportBasicOp {

    /**
     * 创建工作表
     * @param wb 工作簿
     * @param name 工作表名称
     * @return 新建的工作表
     */
    default XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        XSSFSheet sheet;
        if (EmptyUtil.isNotEmpty(name)) {
            sheet = wb.createSheet(name);
        } else {
            // Unnamed sheets are numbered from the current count; with two sheets present the new
            // one is "sheet_3". A sheet already holding that name makes creation fail.
            int index = wb.getNumberOfSheets() + 1;
            sheet = wb.createSheet(String.format("sheet_%s", index));
        }
        return sheet;
    }

    /**
     * 合并单元格
     * @param sheet 当前工作表
     * @param firstRow 起始行
     * @param lastRow 终止行
     * @param firstCol 起始列
     * @param lastCol 终止列
     */
    default void mergeCellRegion(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        // Indexes are zero-based and inclusive on both ends.
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }

    /**
     * 冻结区域
     * @param sheet 当前工作表
     * @param fzColInx 冻结的列数
     * @param fzRowInx 冻结的行数
     */
    default void freezeRegion(XSSFSheet sheet, int fzColInx, int fzRowInx) {
        // The column count comes first, then the row count. A value of 0 freezes nothing on that
        // axis.
        sheet.createFreezePane(fzColInx, fzRowInx);
    }

    /**
     * 自定义单元格样式
     * @param sxssfCell 单元格样式
     */
    default void customStyles(XSSFCellStyle sxssfCell) {}

    /**
     * 自适应列宽度
     * @param sheet 当前工作表
     * @param colInx 设置列序号(从0开始计数)
     * @param width 设置列的宽度
     */
    default void adaptiveWideOfColumn(XSSFSheet sheet, int colInx, int... width) {
        // The auto-sized width feeds the default branch, which scales it by 1.6. For example, 2560
        // becomes 4096 in units of 1/256 character. An explicit width replaces it, and only the
        // first width passed is used.
        sheet.autoSizeColumn(colInx);
        if (width == null || width.length == 0) { // 默认
            sheet.setColumnWidth(colInx, (sheet.getColumnWidth(colInx) * 16) / 10);
        } else {
            sheet.setColumnWidth(colInx, width[0]);
        }
    }
}
