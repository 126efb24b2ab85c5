/*
 * Holds one computed cell of a report grid: its position and merge span, the indicator data key it
 * came from, its dimension, its formula, its raw and displayed value, and flags for the kind of
 * cell. The span getters turn the top-left position plus the spans into inclusive end indices, and
 * isCross uses them to test whether the cell covers a given row or column. Equality and hashing
 * look only at the data key and the top-left position. Two cells with different values or flags
 * but the same key and position therefore count as the same element in a set or as the same map
 * key.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 报表计算结果类 <br>
 *     主要用来记录计算结果,方便后续处理
 */
public class ReportCalcVal implements Serializable, Cloneable{

    /**
     * 报表指标数据主键 <br>
     *     主要用来标识哪条记录
     */
    private Long dataId;

    /**
     * 行列上维度id <br>
     *     用来标识对应的维度id
     */
    private Long dimensionId;
    /**
     * 行列上维度名称 <br>
     *     用来标识对应的维度名称
     */
    private String dimensionName;

    /**
     * 数据显示的值 <br>
     *     主要用来记录页面单元格中显示的值
     */
    private String displayVal;

    /**
     * excel 公式
     */
    private String excelFormula;

    /**
     * Parsed formula object held alongside the Excel formula text; clone shares this reference
     * with the copy rather than duplicating it.
     */
    private Formula formula;

    /**
     * ReportCalcVal所在列索引, 列索引与行索引为一个单元格在表格中的唯一标识
     */
    private int col;
    /**
     * 当前格子的值
     */
    private Object value;

    /**
     * ReportCalcVal所在行索引, 行索引与列索引为一个单元格在表格中的唯一标识
     */
    private int row;

    /**
     * 合并单元格跨越列数
     */
    private int colSpan;

    /**
     * 合并单元格跨越行数
     */
    private int rowSpan;

    /**
     * 等级
     */
    private int level;

    /**
     * 是否启用
     */
    private boolean enable;

    /**
     * 是否合计行
     */
    private boolean summary;

    /**
     * 指标值
     */
    private boolean dataCell;

    /**
     * 备注
     */
    private boolean remarkCell;

    /**
     * 计算指标
     */
    private boolean metric;

    /**
     * 是否参考金额
     */
    private boolean referenceCell;

    /**
     * 类型
     */
    private ReportValueType valueType;

    /**
     * 显示样式
     */
    private DisplayTypeEnum displayType;

    public int getStartRow(){
        return row;
    }

    /**
     * Inclusive last row covered by a merge: a cell at row 3 with rowSpan 2 ends at row 4. With
     * the default rowSpan of 0 the end falls one before the start, so no row lies in the range.
     */
    public int getEndRow(){
        return row + rowSpan - 1;
    }

    public int getStartCol(){
        return col;
    }

    /**
     * Inclusive last column, computed the same way as the end row: col 5 with colSpan 3 ends at
     * column 7, and a colSpan of 0 gives an empty range.
     */
    public int getEndCol(){
        return col + colSpan - 1;
    }

    /**
     * 当前节点是否跨越指定行/列 <br>
     *     按行时判断指定行是否在合并行范围内, 按列时判断指定列是否在合并列范围内
     *
     * @param col  列号
     * @param row  行号
     * @param location  行或列
     * @return  当前节点跨越行或列 {@linkplain Boolean#TRUE 跨越} {@linkplain Boolean#FALSE 不跨越}
     */
    public boolean isCross(int col, int row, DimLocation location){
        // Only the row argument is consulted for ROW and only the column argument for COL; the
        // other one is ignored.
        if (location == DimLocation.ROW) {
            return getStartRow() <= row && getEndRow() >= row;
        }
        if (location == DimLocation.COL) {
            return getStartCol() <= col && getEndCol() >= col;
        }
        // Any other location, including null, is rejected with an exception rather than treated as
        // a miss.
        throw new IllegalArgumentException();
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDisplayVal() {
        return displayVal;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isDataCell() {
        return dataCell;
    }

    public void setDataCell(boolean dataCell) {
        this.dataCell = dataCell;
    }

    public boolean isRemarkCell() {
        return remarkCell;
    }

    public void setRemarkCell(boolean remarkCell) {
        this.remarkCell = remarkCell;
    }

    public ReportValueType getValueType() {
        return valueType;
    }

    public void setValueType(ReportValueType valueType) {
        this.valueType = valueType;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public boolean isReferenceCell() {
        return referenceCell;
    }

    public void setReferenceCell(boolean referenceCell) {
        this.referenceCell = referenceCell;
    }

    @Override
    public ReportCalcVal clone() {
        // Object.clone makes a shallow field copy, so the copy shares formula, value and the other
        // object references with this cell. Because the class implements Cloneable the exception
        // is not expected; if it were thrown, null would be returned.
        ReportCalcVal reportCalcVal = null;
        try {
            reportCalcVal = (ReportCalcVal) super.clone();
        }catch (CloneNotSupportedException ignored){}
        return reportCalcVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ReportCalcVal that = (ReportCalcVal) o;
        // Only data key, column and row take part; dimension, value, span and flags are ignored.
        // For example, two cells with dataId 10 at column 2, row 4 are equal even if their display
        // values differ, and a null dataId equals only another null.
        return col == that.col && row == that.row && Objects.equals(dataId, that.dataId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals uses so the two stay consistent; changing row,
        // col or dataId of a cell held in a hash set changes its hash, and the set can no longer
        // find it.
        return Objects.hash(dataId, col, row);

    }

    public String getExcelFormula() {
        return excelFormula;
    }

    public void setExcelFormula(String excelFormula) {
        this.excelFormula = excelFormula;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    @Override
    public String toString() {
        // Lists every field except metric and referenceCell.
        return "ReportCalcVal{" +
                "dataId=" + dataId +
                ", dimensionId=" + dimensionId +
                ", dimensionName='" + dimensionName + '\'' +
                ", displayVal='" + displayVal + '\'' +
                ", excelFormula='" + excelFormula + '\'' +
                ", formula=" + formula +
                ", col=" + col +
                ", value=" + value +
                ", row=" + row +
                ", colSpan=" + colSpan +
                ", rowSpan=" + rowSpan +
                ", level=" + level +
                ", enable=" + enable +
                ", summary=" + summary +
                ", dataCell=" + dataCell +
                ", remarkCell=" + remarkCell +
                ", valueType=" + valueType +
                ", displayType=" + displayType +
                '}';
    }
}
