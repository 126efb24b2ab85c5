/*
 * Carries the outcome of one ICellUpdate.update call: the rebuilt cell, whether to clear it, the
 * error text and a success flag.
 */
package kd.tmc.fpm.business.spread.update.bean;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 单元格更新结果
 */
public class CellUpdateResult {

    /**
     * 更新后的单元格
     */
    private Cell cell;
    /**
     * 录入值校验不通过时清空单元格
     */
    private boolean clear;
    /**
     * 校验不通过的提示信息，通过时为空
     */
    private String errMsg;
    /**
     * 是否更新成功（无提示信息）
     */
    private boolean success;

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * success has only a setter, so outside this class it is seen only through toString.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 更新日志按此输出
     */
    @Override
    public String toString() {
        // An unset errMsg prints as null, and the cell prints through its own toString.
        return "CellUpdateResult{" +
                "cell=" + cell +
                ", clear=" + clear +
                ", success=" + success +
                ", errMsg=" + errMsg +
                '}';
    }
}
