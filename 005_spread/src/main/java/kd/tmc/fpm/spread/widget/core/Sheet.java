/*
 * Keeps all cells of one sheet and builds lookup structures from them when setCellList is called:
 * a map from content type to cells, a jagged row-by-column array, and the lists rows and cols
 * holding every index from 0 to the highest used row or column. findCellByCoord and
 * getTopCellInRange read that state, so setCellList must run first; before it rows is null and a
 * lookup throws NullPointerException. The setters for rows, cols and the array replace derived
 * state on their own without rebuilding the rest, and rowEndInx and colEndInx are only stored,
 * never derived here.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.spread.widget.CellTypeEnum;

/**
 * Sheet信息
 */
public class Sheet implements Serializable {
    //一维集合，包含sheet中所有的单元格
    private List<Cell> cellList;
    //Sheet名称
    private String name;
    //二维坐标：行+列的坐标形式访问单元格
    private Cell[][] twoDimCoord;
    //终止行索引
    private int rowEndInx;
    //终止列索引
    private int colEndInx;
    //行位置，应对合并情况
    private List<Integer> rows;
    //列位置，应对合并情况
    private List<Integer> cols;

    /**
     * Built only by setCellList; null before that.
     */
    private Map<CellTypeEnum, List<Cell>> cellMapByType;

    public List<Cell> getCellList() {
        return cellList;
    }

    /**
     * rows and cols are recreated before initRowsAndCols appends to them, so calling this again
     * replaces the old indices instead of adding duplicates.
     */
    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
        //init
        this.rows = new ArrayList<>(10);
        this.cols = new ArrayList<>(10);
        // Null entries are skipped, but Collectors.groupingBy rejects a null key, so any non-null
        // cell without a cell type makes this throw NullPointerException.
        this.cellMapByType = this.cellList.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(cell -> cell.getCellType()));
        // An empty list, or one holding only nulls, leaves no maximum row, and the get() inside
        // init2DimCoord then throws NoSuchElementException.
        init2DimCoord(this.cellList);
        initRowsAndCols(this.cellList);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Cell[][] getTwoDimCoord() {
        return twoDimCoord;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public List<Integer> getCols() {
        return cols;
    }

    public void setTwoDimCoord(Cell[][] twoDimCoord) {
        this.twoDimCoord = twoDimCoord;
    }

    public void setRows(List<Integer> rows) {
        this.rows = rows;
    }

    public void setCols(List<Integer> cols) {
        this.cols = cols;
    }

    public int getRowEndInx() {
        return rowEndInx;
    }

    public void setRowEndInx(int rowEndInx) {
        this.rowEndInx = rowEndInx;
    }

    public int getColEndInx() {
        return colEndInx;
    }

    public void setColEndInx(int colEndInx) {
        this.colEndInx = colEndInx;
    }

    /**
     * 初始化二维TwoDimCoord
     */
    private void init2DimCoord(List<Cell> cellList) {
        Map<Integer, List<Cell>> rowGroupCellMap = cellList.stream()
                .filter(Objects::nonNull).collect(Collectors.groupingBy(cell -> cell.getRow()));
        Optional<Map.Entry<Integer, List<Cell>>> maxRowMap = rowGroupCellMap.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getKey));
        // Outer length is highest row + 1; with cells only in rows 0 and 3 the array has length 4
        // and slots 1 and 2 stay null.
        twoDimCoord = new Cell[maxRowMap.get().getKey() + 1][];
        Set<Map.Entry<Integer, List<Cell>>> rowEntries = rowGroupCellMap.entrySet();
        for (Map.Entry<Integer, List<Cell>> rowEntry : rowEntries) {
            Integer rowIndex = rowEntry.getKey();
            List<Cell> cells = rowEntry.getValue();
            Optional<Cell> maxCell = cells.stream().max(Comparator.comparingInt(Cell::getCol));
            // Each row is sized to its own highest column + 1, so rows differ in length: a row
            // with cells in columns 0 and 5 gets length 6 with slots 1 to 4 null. Two cells on the
            // same coordinate leave the one later in the list.
            Cell[] cellArr = new Cell[maxCell.get().getCol() + 1];
            for (Cell cell : cells) {
                cellArr[cell.getCol()] = cell;
            }
            twoDimCoord[rowIndex] = cellArr;
        }
    }

    /**
     * 通过二维坐标查找单元格
     *
     * @param row 行位置
     * @param col 列位置
     * @return Cell
     */
    public Cell findCellByCoord(int row, int col) {
        // rows and cols hold 0..max, so these checks are range tests; a column inside the
        // sheet-wide maximum can still lie past this row's shorter array, hence the second check.
        if (!rows.contains(row) || !cols.contains(col)) {
            return null;
        } else {
            // 各行长度不一，且没有单元格的行为空
            Cell[] rowCells = twoDimCoord[row];
            if (rowCells == null || col >= rowCells.length) {
                return null;
            }
            return rowCells[col];
        }
    }

    /**
     * 初始化行，列集合
     *
     * @param cellList
     */
    private void initRowsAndCols(List<Cell> cellList) {
        // With a highest row of 3, rows becomes [0, 1, 2, 3].
        int maxRow = cellList.stream().filter(Objects::nonNull)
                .map(Cell::getRow).max(Integer::compareTo).orElse(0);
        int maxCol = cellList.stream().filter(Objects::nonNull)
                .map(Cell::getCol).max(Integer::compareTo).orElse(0);
        rows.addAll(generateIntegerNumByScope(maxRow));
        cols.addAll(generateIntegerNumByScope(maxCol));
    }

    /**
     * Returns 0 through scope inclusive, e.g. 2 gives [0, 1, 2]; a negative scope gives an empty
     * list and a null scope throws when unboxed.
     */
    public static List<Integer> generateIntegerNumByScope(Integer scope) {
        List<Integer> indexs = new ArrayList<>(scope + 1);
        Integer num = 0;
        while (num <= scope) {
            indexs.add(num);
            num++;
        }
        return indexs;
    }

    /**
     * Gives an empty list only when the map is missing or empty; for a type with no cells in a
     * non-empty map it returns null.
     */
    public List<Cell> getCellsByType(CellTypeEnum cellType) {
        if (cellMapByType == null || cellMapByType.size() == 0) {
            return new ArrayList<>(0);
        }
        return cellMapByType.get(cellType);
    }

    /**
     * 查找单元格，坐标处无单元格时取同列中行跨度覆盖该行的单元格
     *
     * @param row 行位置
     * @param col 列位置
     * @return Cell
     */
    public Cell getTopCellInRange(int row, int col) {
        if (!cols.contains(col) || !rows.contains(row)) {
            return null;
        }
        Cell cellByCoord = findCellByCoord(row, col);
        // When nothing sits at the coordinate, every cell in the same column is collected, and
        // those whose row .. row + rowSpan range includes the target row are kept. A cell at (2,
        // 1) with rowSpan 2 is returned for (4, 1), but only if it is the single match; no match
        // or several matches yield null.
        if (cellByCoord == null){
            List<Cell> cells = rows.stream().filter(Objects::nonNull)
                    .map(o -> findCellByCoord(o, col))
                    .filter(Objects::nonNull).collect(Collectors.toList());
            cells = cells.stream().filter(Objects::nonNull)
                    .filter(o -> row >= o.getRow() && row <= o.getRow() + o.getRowSpan()).collect(Collectors.toList());
            if (cells != null && cells.size() == 1){
                cellByCoord = cells.get(0);
            }
        }
        return cellByCoord;
    }
}
