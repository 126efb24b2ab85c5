/*
 * Builds a streamed Excel sheet from a title array and a list of row maps, saves the workbook as a
 * temporary file, and makes file names for it. createExcelFile writes the titles into row 0 and
 * each map into the next row. Cells are placed by the map's entry order rather than by title, and
 * each cell is styled by its value type. While filling cells it tracks the widest content per
 * column, then sets the column widths at the end. writeFile serializes the whole workbook, so it
 * follows createExcelFile.
 */
package kd.tmc.fpm.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel工具类.
 */
public class ExcelUtil {
    private static final Log logger = LogFactory.getLog(ExcelUtil.class);
    /**
     * Column width limit in characters; a column measured wider than this gets a fixed width
     * instead.
     */
    private static final int maxLength = 50;

    /**
     * 创建excel文件.
     *
     * @param wb           输出wb.
     * @param sheetName    sheetName名.
     * @param exportTitle  标题.
     * @param exportEntity 表格体.
     */
    public static void createExcelFile(SXSSFWorkbook wb, String sheetName,
                                       String[] exportTitle,
                                       List<Map<String, Object>> exportEntity) {

        // With no workbook or no titles, no sheet is created and the workbook is left unchanged.
        if (wb == null || (exportTitle.length == 0)) {
            return;
        }

        int count = 1;
        DataFormat decimalDataFormat = wb.createDataFormat();

        CellStyle styleYellow1 = wb.createCellStyle();
        CellStyle styleYellow2 = wb.createCellStyle();
        styleYellow1.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        styleYellow1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleYellow1.setAlignment(HorizontalAlignment.RIGHT);
        styleYellow1.setDataFormat(decimalDataFormat.getFormat("#,##0.0000"));
        styleYellow2.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        styleYellow2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleYellow2.setAlignment(HorizontalAlignment.RIGHT);
        styleYellow2.setDataFormat(decimalDataFormat.getFormat("#,##0.00"));

        CellStyle dateStyle = wb.createCellStyle();
        DataFormat createDataFormat = wb.createDataFormat();
        dateStyle.setDataFormat(createDataFormat.getFormat("yyyy/MM/dd"));

        // Right-aligned amount styles with thousands separators: rowDataStyle1 shows four decimals
        // and rowDataStyle2 shows two.
        CellStyle rowDataStyle1 = wb.createCellStyle();
        rowDataStyle1.setAlignment(HorizontalAlignment.RIGHT);
        rowDataStyle1.setDataFormat(decimalDataFormat.getFormat("#,##0.0000"));

        CellStyle rowDataStyle2 = wb.createCellStyle();
        rowDataStyle2.setAlignment(HorizontalAlignment.RIGHT);
        rowDataStyle2.setDataFormat(decimalDataFormat.getFormat("#,##0.00"));

        //sheet对应一个工作页
        SXSSFSheet sheet;
        if (StringUtils.isNotEmpty(sheetName)) {
            sheet = wb.createSheet(sheetName);
        } else {
            sheet = wb.createSheet("sheet1");
        }
        //创建行row（0,1,2,3...）
        SXSSFRow createRow = sheet.createRow(0);
        SXSSFCell createCell;
        List<Integer> columnLength = new ArrayList<>();
        //列头的处理
        for (int i = 0; i < exportTitle.length; i++) {
            createCell = createRow.createCell(i);
            createCell.setCellValue(exportTitle[i]);
            try {
                // POI measures widths in 1/256 of a character, so a title of four ASCII letters
                // gets (4 + 2) * 256 = 1536.
                columnLength.add(getCellLength(exportTitle[i]) * 256);
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
                // If the GBK encoding is unavailable, the title column starts at 12 characters.
                columnLength.add(12 * 256);
            }
        }
        int colnums;
        int curLength = 8;
        StringBuilder amountAccuracy = new StringBuilder();
        //导出数字默认保留4位小数
        int amtprecision = 4;
        //导出日期宽度
        int dateLength = 12;
        //内容
        for (Map<String, Object> dynObj : exportEntity) {
            //创建下一行row
            createRow = sheet.createRow(count);
            String cellValue = "";
            DynamicObject[] currencyS = null;
            // Precision is reset for each row so one row's currency does not carry over to the
            // next.
            amtprecision = 4;
            if (dynObj.get("currency") != null) {
                // The currency is looked up by name in bd_currency, from the plain currency entry
                // if present, otherwise from the localized currency.name entry; one query runs for
                // each row that has either key.
                currencyS = BusinessDataServiceHelper.load("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("name", "=", dynObj.get("currency"))});
            } else if (dynObj.get("currency.name") != null) {
                currencyS = BusinessDataServiceHelper.load("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("name", "=", ((OrmLocaleValue) dynObj.get("currency.name")).getLocaleValue())});
            }
            if (currencyS != null && currencyS.length > 0) {
                // Only the first matching currency record supplies the precision; with no match
                // the default of 4 stays.
                amtprecision = (int) currencyS[0].getInt("amtprecision");
            }
            //表格
            List<Map.Entry<String, Object>> indexedList = new ArrayList<>(dynObj.entrySet());
            // Column i of the row takes the i-th map entry, so the map's entry order decides the
            // columns, and a row may hold at most as many entries as there are titles because
            // columnLength has one slot per title.
            for (int i = 0; i < dynObj.size(); i++) {
                amountAccuracy = new StringBuilder();
                amountAccuracy.append("0.");
                Object fieldValue = indexedList.get(i).getValue();
                createCell = createRow.createCell(i);
                // Default measured width for cells not measured below, such as null, Boolean or
                // other object types.
                curLength = 8;
                try {
                    if (fieldValue != null) {
                        if (fieldValue instanceof String) {
                            cellValue = fieldValue.toString();
                            createCell.setCellValue(cellValue);
                            curLength = getCellLength(cellValue);
                        } else if (fieldValue instanceof BigDecimal) {
                            cellValue = fieldValue.toString();
                            StringBuilder tempString = new StringBuilder();
                            //有币别的情况
                            if (!(dynObj.get("currency") == null && dynObj.get("currency.name") == null)) {
                                //按币别的精度控制格式
                                if (amtprecision == 4) {
                                    createCell.setCellStyle(rowDataStyle1);
                                } else {
                                    createCell.setCellStyle(rowDataStyle2);
                                }
                                tempString.append("0000");
                            } else {
                                createCell.setCellStyle(rowDataStyle2);
                                tempString.append("00");
                            }
                            BigDecimal tempAmount = (BigDecimal) fieldValue;
                            createCell.setCellValue(tempAmount.doubleValue());
                            tempString.append(tempAmount.intValue());
                            tempString.append("000000");
                            // Width comes from a text of padding, the integer part and six zeros:
                            // 12345.67 in a currency row gives "0000" + "12345" + "000000", 15
                            // characters, so 17 with the extra 2.
                            curLength = getCellLength(tempString.toString());
                        } else if (fieldValue instanceof Date) {
                            Date date = (Date) fieldValue;
                            createCell.setCellValue(date);
                            createCell.setCellStyle(dateStyle);
                            curLength = dateLength;
                        } else if (fieldValue instanceof Boolean) {
                            Boolean isCellCheck = (Boolean) fieldValue;
                            // Only true is written, as a check mark; false leaves the cell empty.
                            if (isCellCheck) {
                                createCell.setCellValue("√");
                            }
                        } else if (fieldValue instanceof OrmLocaleValue) {
                            cellValue = ((OrmLocaleValue) fieldValue).getLocaleValue();
                            createCell.setCellValue(cellValue);
                            curLength = getCellLength(cellValue);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    logger.error(e);
                } catch (Exception e) {
                    logger.error(e);
                }

                // Column width only grows, keeping the largest of the title width and every cell
                // width seen in that column.
                columnLength.set(i, Math.max(columnLength.get(i), curLength * 256));
            }
            count++;
        }
        //列尺寸的处理
        for (int i = 0; i < exportTitle.length; i++) {
            colnums = columnLength.get(i) / 256;
            // 200 * 64 = 12800 units, which is 50 characters, so an overlong column is set to the
            // limit width.
            if (colnums > maxLength) {
                //超长列统一设置为指定的列尺寸
                sheet.setColumnWidth(i, 200 * 64);
            } else {
                sheet.setColumnWidth(i, columnLength.get(i));
            }
        }
    }

    //获取列尺寸（按GBK字节数计算，中文和中文标点当成两个长度）
    public static int getCellLength(String str) throws UnsupportedEncodingException {
        final int extra = 2;
        // Example: "金额" is 4 GBK bytes, giving 6; "abc" gives 5; null or empty gives 2.
        return EmptyUtil.isEmpty(str) ? extra : str.getBytes("GBK").length + extra;
    }

    /**
     * 创建临时文件.
     *
     * @param wb       输出wb.
     * @param formName 文件名.
     * @return 临时文件.
     */
    public static String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is first written into memory, then passed to the temp file cache
            // as an input stream; the returned string is the URL of the saved file.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(formName, inStream, 10000);// 写成文件
        } finally {
            // Both streams are closed in finally even when writing fails, and closing errors are
            // only logged.
            closeStream(outStream);
            closeStream(inStream);
        }

    }

    private static void closeStream(Closeable outStream) {
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * 生成临时文件名.
     *
     * @param formName 窗体名.
     * @return 临时文件名.
     */
    public static String getTempFilename(String formName) {
        // The name is the form name, then a 17-digit timestamp down to milliseconds using hh (the
        // 12-hour hour), then the current user name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        return formName + "-" + currDateTime + "-" + userName + ".xlsx";
    }

    /**
     * 生成临时文件名.
     *
     * @param formName 窗体名.
     * @return 临时文件名.
     */
    public static String getTempFilename1(String formName) {
        // The name is the form name and a 24-hour timestamp to the second, joined by an
        // underscore, with no user name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String currDateTime = dateFormat.format(new Date());
        return formName + "_" + currDateTime + ".xlsx";
    }

}
