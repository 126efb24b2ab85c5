/*
 * Caches the cells of a report grid as ReportCalcVal lists grouped by where they sit: page, column
 * and row dimensions, data cells and extra computed columns. Cells are located by column and row
 * index. The private lookup first narrows the row, then the column, by matching dimension values,
 * and then asks getReportCalcVal for that cell. getAllFirstSubNode uses the row-dimension cells to
 * keep only the inputs on the smallest subject level.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportCalcModel implements Serializable {

    private List<ReportCalcVal> pageDimValList;
    private List<ReportCalcVal> colDimValList;
    private List<ReportCalcVal> rowDimValList;
    /**
     * 用于缓存全维度定位数据 一般维度在行：行-列
     */
    private List<ReportCalcVal> dataValList;

    /**
     * 扩展的特殊计算列的缓存
     */
    private List<ReportCalcVal> extValList;

    /**
     * targetDimIdList and targetDimValList are parallel, with the value for a dimension at the
     * same index. Row dimensions are matched in list order, each search starting at the row the
     * previous one found. For example, org matched at row 3 and subject then found at row 5 or
     * later gives row 5. A miss stops the loop and keeps the last row found, so a partial match
     * still yields a position. Columns follow the same steps.
     */
    private ReportCalcVal getReportCalcValByDimInfo(List<TemplateDim> targetDimIdList, List<Object> targetDimValList) {
        List<TemplateDim> rowDimList = targetDimIdList.stream().filter(item -> DimLocation.ROW == item.getLocation()).collect(Collectors.toList());
        List<TemplateDim> colDimList = targetDimIdList.stream().filter(item -> DimLocation.COL == item.getLocation()).collect(Collectors.toList());

        int row = 0;
        int col = 0;
        List<ReportCalcVal> rowDimValList = this.getRowDimValList();
        for (TemplateDim templateDim : rowDimList) {
            // indexOf uses equals, so if two TemplateDim entries are equal both read the value at
            // the first one's index.
            int index = targetDimIdList.indexOf(templateDim);
            int finalRow = row;
            Object dimVal = targetDimValList.get(index);
            Optional<ReportCalcVal> first = rowDimValList
                    .stream()
                    .filter(item -> item.getDimensionId().equals(templateDim.getDimensionId()) && dimVal.equals(item.getValue()) && item.getRow() >= finalRow)
                    .findFirst();
            if (!first.isPresent()) {
                break;
            }
            ReportCalcVal reportCalcVal = first.get();
            row = reportCalcVal.getRow();
        }
        List<ReportCalcVal> colDimValList = this.getColDimValList();
        for (TemplateDim templateDim : colDimList) {
            int index = targetDimIdList.indexOf(templateDim);
            int finalCol = col;
            Object dimVal = targetDimValList.get(index);
            Optional<ReportCalcVal> first = colDimValList
                    .stream()
                    .filter(item -> item.getDimensionId().equals(templateDim.getDimensionId()) && dimVal.equals(item.getValue()) && item.getCol() >= finalCol)
                    .findFirst();
            if (!first.isPresent()) {
                break;
            }
            ReportCalcVal reportCalcVal = first.get();
            col = reportCalcVal.getCol();
        }
        // If no row or column dimension matched, that index stays 0, so for example the cell at
        // (0, 0) is returned, if one exists.
        ReportCalcVal reportCalcVal = this.getReportCalcVal(col, row);

        return reportCalcVal;
    }

    /**
     * Returns the first cell whose both indexes match, or null. Null lists are skipped and
     * extValList is never searched. When lists overlap, the page list wins, then column, row and
     * data.
     */
    public ReportCalcVal getReportCalcVal(int col, int row) {
        List<ReportCalcVal> reportCalcValList = new ArrayList<>(10);
        if(this.getPageDimValList() != null){
            reportCalcValList.addAll(this.getPageDimValList());
        }
        if(this.getColDimValList() != null){
            reportCalcValList.addAll(this.getColDimValList());
        }
        if(this.getRowDimValList() != null){
            reportCalcValList.addAll(this.getRowDimValList());
        }
        if(this.getDataValList() != null){
            reportCalcValList.addAll(this.getDataValList());
        }


        return Optional.ofNullable(reportCalcValList.stream()
                        .filter(item -> item.getRow() == row && item.getCol() == col).findFirst())
                .get()
                .orElse(null);
    }

    /**
     * Finds the last column used by row-dimension cells, then the first column-dimension column to
     * its right (1 if there is none), and takes the row-dimension cells one column left of it on
     * the input rows. Only those with the smallest level value are kept, and the inputs on their
     * rows are returned. For example, row dimensions in columns 0 and 1 with column dimensions
     * from column 2 give column 1. rowDimValList must be non-empty and colDimValList non-null, or
     * this throws.
     */
    public List<ReportCalcVal> getAllFirstSubNode(List<ReportCalcVal> calcValList) {
        List<ReportCalcVal> rowDimValList = this.getRowDimValList();
        List<Integer> rowList = calcValList.stream().map(ReportCalcVal::getRow).collect(Collectors.toList());
        Integer colMax = this.getRowDimValList().stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();
        int minCol = this.getColDimValList().stream().filter(item -> item.getCol() > colMax.intValue()).map(ReportCalcVal::getCol).min(Integer::compareTo).orElse(1);
        List<ReportCalcVal> subjectList = rowDimValList.stream().filter(item -> item.getCol() == minCol - 1 && rowList.contains(item.getRow())).collect(Collectors.toList());
        Integer maxLevel = subjectList.stream().map(ReportCalcVal::getLevel).min(Integer::compareTo).orElse(0);
        subjectList = subjectList.stream().filter(item -> item.getLevel() == maxLevel.intValue()).collect(Collectors.toList());
        List<Integer> finalRowList = subjectList.stream().map(ReportCalcVal::getRow).collect(Collectors.toList());
        return calcValList.stream().filter(item -> finalRowList.contains(item.getRow())).collect(Collectors.toList());
    }

    public List<ReportCalcVal> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<ReportCalcVal> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public List<ReportCalcVal> getColDimValList() {
        return colDimValList;
    }

    public void setColDimValList(List<ReportCalcVal> colDimValList) {
        this.colDimValList = colDimValList;
    }

    public List<ReportCalcVal> getRowDimValList() {
        return rowDimValList;
    }

    public void setRowDimValList(List<ReportCalcVal> rowDimValList) {
        this.rowDimValList = rowDimValList;
    }

    public List<ReportCalcVal> getDataValList() {
        return dataValList;
    }

    public void setDataValList(List<ReportCalcVal> dataValList) {
        this.dataValList = dataValList;
    }

    public List<ReportCalcVal> getExtValList() {
        return extValList;
    }

    public void setExtValList(List<ReportCalcVal> extValList) {
        this.extValList = extValList;
    }
}
