/*
 * Holds one pasted text with its cell position; row and col are fixed at construction, while
 * setVal can replace the text.
 */
package kd.tmc.fpm.business.spread.datamanager;

/**
 * 粘贴（复制）数据信息：粘贴或录入到 F7、下拉、多类别基础资料单元格中的显示文本及其位置，
 * 由服务按文本匹配出对应的基础资料。
 */
public class CopyDataInfo {

    // 行号，从 0 开始
    private int row;
    // 列号，从 0 开始
    private int col;
    // 粘贴的值（单元格的显示文本）
    private Object val;

    public CopyDataInfo(int row, int col, Object val) {
        this.row = row;
        this.col = col;
        this.val = val;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
