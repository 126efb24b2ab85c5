/*
 * Builds an XLSX workbook from the spreadsheet sheets a subclass supplies, passes its bytes to
 * createTmpfile, and returns a flag with either the resulting string or a localized error message.
 * export runs a fixed order of steps: getOriginalData loads the report, exportParamsPrepare fills
 * a sheet map and names the file, and generateWorkBook writes the cells, merges spanned regions
 * and sizes the columns. Subclasses must therefore keep whatever getOriginalData loads in their
 * own fields for exportParamsPrepare to read. Cell styles are shared through styleCache, which is
 * reset for each new workbook.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.export.utils.ColorUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 抽象导出Excel 公共
 */
public abstract class AbsReportFormsExportExcel implements IReportFormsExport, IExcelExportBasicOp {

    private static Log logger = LogFactory.getLog(AbsReportFormsExportExcel.class);

    /**
     * Holds one POI style per distinct combination of background color, font color, lock flag,
     * horizontal alignment and amount flag, so cells that look alike share one style instead of
     * each creating its own; styles belong to one workbook, hence the clear at the start of
     * generateWorkBook.
     */
    private final Map<String, XSSFCellStyle> styleCache = new HashMap<>(16);

    /**
     * 获取原始数据
     */
    protected abstract void getOriginalData();

    /**
     * 准备导出参数 excelName - 表单名称, sheetMap - key sheetName, value sheet
     * @param sheetMap sheet
     * @return 表单名称
     */
    protected abstract String exportParamsPrepare(Map<String, Sheet> sheetMap);


    /**
     * Returns (false, message) when no sheet was prepared or writing fails, and (true,
     * createTmpfile result) otherwise; exceptions thrown by getOriginalData or exportParamsPrepare
     * are not caught here and leave this method.
     */
    @Override
    public Tuple<Boolean, String> export() {
        String url = null;
        // 获取原始数据
        getOriginalData();

        Map<String, Sheet> sheetMap = new HashMap<>(16);
        String excelName = exportParamsPrepare(sheetMap);

        // A subclass signals "nothing to export" by leaving the map empty; the file name it
        // returned is then ignored.
        if (EmptyUtil.isEmpty(sheetMap)) {
            return Tuple.create(false, ResManager.loadKDString("导出失败，没有导出的数据。", "AbsReportFormsExportExcel_01", "tmc-fpm-business", new Object[0]));
        }

        // 创建工作簿
        XSSFWorkbook xssfWB = generateWorkBook(sheetMap, excelName);
        if (EmptyUtil.isEmpty(xssfWB)) {
            return Tuple.create(false, String.format(ResManager.loadKDString("当前 %s 没有任何内容导出。", "AbsReportFormsExportExcel_02", "tmc-fpm-business", new Object[0]), excelName));
        }
        //创建输出流
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        // The workbook is written fully to memory and its bytes are wrapped in an input stream,
        // because createTmpfile takes a stream rather than the workbook.
        try {
            outStream = new ByteArrayOutputStream();
            xssfWB.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // 附件管理流程
            url = createTmpfile(inStream, excelName);
        } catch (IOException e) {
            // On a write failure the finally block below still runs, so the streams and the
            // workbook are closed before the failure tuple is returned.
            logger.error(e);
            return Tuple.create(false, String.format(ResManager.loadKDString("导出失败: %s", "AbsReportFormsExportExcel_03", "tmc-fpm-business", new Object[0]), e.getMessage()));
        } finally {
            // 输出流回收
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // 输入流回收
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // The workbook is closed on success as well, after its bytes have been copied out,
            // since only the byte copy is handed on.
            if (xssfWB != null) {
                // 工作簿回收
                try {
                    xssfWB.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        return Tuple.create(true, url);
    }

    /**
     * Returns null only for an empty map; otherwise each map entry becomes one POI sheet named by
     * its key.
     */
    private XSSFWorkbook generateWorkBook(Map<String, Sheet> sheetMap, String name) {
        logger.info(String.format("开始导出 %s 报表: 共 %s Sheet页。", name, sheetMap.size()));
        if (EmptyUtil.isEmpty(sheetMap)) {
            logger.info(String.format("当前 %s 没有任何内容导出。", name));
            return null;
        }
        XSSFWorkbook xssfWB = new XSSFWorkbook();
        // Styles cached for an earlier workbook cannot be applied to this one, so the cache starts
        // empty.
        styleCache.clear();
        Set<Map.Entry<String, Sheet>> entries = sheetMap.entrySet();
        // 不同Sheet单独导
        for (Map.Entry<String, Sheet> entry : entries) {
            String sheetName = entry.getKey();
            // Null cells are dropped and the rest are grouped by row index, so each POI row is
            // created exactly once with all its cells.
            List<Cell> dataSource = entry.getValue().getCellList();
            XSSFSheet sheet = createSheet(xssfWB, sheetName);
            // 行分组 KEY Row
            Map<Integer, List<Cell>> cellsByRowMap = dataSource.stream()
                    .filter(Objects::nonNull).sorted((a, b) -> a.getRow() - b.getRow())
                    .collect(Collectors.groupingBy(o -> o.getRow()));

            Set<Map.Entry<Integer, List<Cell>>> rowEntrys = cellsByRowMap.entrySet();
            List<Cell> needMergeCells = new ArrayList<>(10);
            Set<Integer> cols = new HashSet<>(10);
            // 设置行列
            for (Map.Entry<Integer, List<Cell>> rowEntry : rowEntrys) {
                XSSFRow sxssfRow = sheet.createRow(rowEntry.getKey());
                // Every written row gets a fixed 22-point height, whatever its content.
                sxssfRow.setHeightInPoints(22);
                List<Cell> cells = rowEntry.getValue();
                for (Cell cell : cells) {
                    cols.add(cell.getCol());
                    // 设置列
                    XSSFCell xssfCell = sxssfRow.createCell(cell.getCol());
                    Object value = cell.getDisplayValue();
                    // A null display value becomes the empty string, so the checks below never see
                    // null.
                    String displayVal = Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "");
                    // Amount cells are stored as numbers so the "#,##0.00" format from
                    // setCellStyle applies, e.g. display "1234.5" becomes 1234.5 and shows as
                    // 1,234.50; a non-numeric string makes BigDecimal throw NumberFormatException,
                    // which export does not catch.
                    if (cell.getCellType() == CellTypeEnum.AMOUNT) {
                        if (EmptyUtil.isNoEmpty(displayVal)) {
                            xssfCell.setCellValue(new BigDecimal(displayVal).doubleValue());
                        } else {
                            xssfCell.setCellValue("");
                        }
                    } else {
                        // Text cells keep their display value with leading and trailing spaces
                        // removed.
                        xssfCell.setCellValue(displayVal.trim());
                    }
                    // 设置样式
                    XSSFCellStyle xssfCellStyle = setCellStyle(xssfWB, cell);
                    // 自定义样式 - 子类扩展
                    customStyles(xssfCellStyle);
                    // customStyles receives the cached instance, so any change it makes applies to
                    // every cell that shares the same style key.
                    xssfCell.setCellStyle(xssfCellStyle);
                }
                // merge 坐标
                List<Cell> spanCells = cells.stream().filter(Objects::nonNull)
                        .filter(o -> (o.getColSpan() != 1) || (o.getRowSpan() != 1)).collect(Collectors.toList());
                needMergeCells.addAll(spanCells);
            }
            // 设置合并单元格
            for (Cell mergeCell : needMergeCells) {
                // Spans count cells, so the last index is start plus span minus one, e.g. row 2
                // with rowSpan 3 and col 1 with colSpan 2 merges rows 2 to 4 and cols 1 to 2.
                int firstRow = mergeCell.getRow();
                int lastRow = firstRow + mergeCell.getRowSpan() - 1;
                int firstCol = mergeCell.getCol();
                int lastCol = firstCol + mergeCell.getColSpan() - 1;
                mergeCellRegion(sheet, firstRow, lastRow, firstCol, lastCol);
            }
            // 调整 Excel 单元格宽度
            for (Integer col : cols) {
                // Auto-sizing also measures merged cells (the true flag), then widths above 8000
                // units (in 1/256 of a character, about 31 characters) are capped so long text
                // does not make a column very wide.
                sheet.autoSizeColumn(col, true);
                int width = sheet.getColumnWidth(col);
                if (width > 8000) {
                    sheet.setColumnWidth(col, 8000);
                }
            }
        }
        return xssfWB;
    }

    /**
     * Returns the cached style for an identical key; only the first cell with a new combination
     * creates a style and a font.
     */
    private XSSFCellStyle setCellStyle(XSSFWorkbook sxssfWB, Cell cell) {
        CellStyleInfo styleInfo = cell.getStyleInfo();
        // The key is the string form of each attribute joined by "|", e.g. background, font color,
        // "true", "1" and "false"; two cells differing in any of these get separate styles.
        String styleKey = String.valueOf(styleInfo.getBkc()) + "|" + styleInfo.getFrc() + "|" + cell.isLock()
                + "|" + styleInfo.getHa() + "|" + (cell.getCellType() == CellTypeEnum.AMOUNT);
        XSSFCellStyle cachedStyle = styleCache.get(styleKey);
        if (cachedStyle != null) {
            return cachedStyle;
        }
        XSSFCellStyle style = sxssfWB.createCellStyle();
        // 1.设置背景色
        // A color is applied only when ColorUtils yields exactly three components; otherwise the
        // default fill or font color stays.
        int[] bkcRGB = ColorUtils.toRGB(styleInfo.getBkc());
        if (bkcRGB != null && bkcRGB.length == 3) {
            // The RGB triple becomes an XSSFColor and a solid fill, since a fill color shows only
            // with a fill pattern set.
            XSSFColor color = new XSSFColor(new java.awt.Color(bkcRGB[0], bkcRGB[1], bkcRGB[2]), new DefaultIndexedColorMap());
            style.setFillForegroundColor(color);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // 2.设置字体颜色及名称
        int[] frcRGB = ColorUtils.toRGB(styleInfo.getFrc());
        // A new font is made for each new style and always carries the localized font name and a
        // 10-point size, whether or not a font color applies.
        XSSFFont font = sxssfWB.createFont();
        if (frcRGB != null && frcRGB.length == 3) {
            XSSFColor color = new XSSFColor(new java.awt.Color(frcRGB[0], frcRGB[1], frcRGB[2]), new DefaultIndexedColorMap());
            font.setColor(color);
        }
        font.setFontName(ResManager.loadKDString("宋体", "AbsReportFormsExportExcel_04", "tmc-fpm-business", new Object[0]));
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);
        // The lock flag only takes effect in Excel when the sheet is protected.
        style.setLocked(cell.isLock());
        // 3.设置水平对齐方式
        int va = styleInfo.getHa();
        // POI's HorizontalAlignment codes start with GENERAL at 0, so adding 1 maps ha 0, 1 and 2
        // to LEFT, CENTER and RIGHT; a value outside the enum's range makes forInt throw
        // IllegalArgumentException.
        style.setAlignment(HorizontalAlignment.forInt(va + 1));
        // 4.设置垂直对齐方式
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // 5.金额格式
        DataFormat dataFormat = sxssfWB.createDataFormat();
        // Amounts always get two decimals with thousands separators and right alignment,
        // overriding the alignment set from ha above.
        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            style.setDataFormat(dataFormat.getFormat("#,##0.00"));
            style.setAlignment(HorizontalAlignment.RIGHT);
        }
        // Stored only after every attribute is set, so later hits get a complete style.
        styleCache.put(styleKey, style);
        return style;
    }
}
