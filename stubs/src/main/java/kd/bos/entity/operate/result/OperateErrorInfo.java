/*
 * 平台操作错误信息 OperateErrorInfo 的替身：一条错误或警告，带数据包主键、在本批中的序号、级别和内容。
 * Stand-in for the platform's operate error info: one error or warning with the object's key, its
 * index in the batch, its level and its text.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 操作错误信息。
 */
public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;

    private ErrorLevel level = ErrorLevel.Error;

    private String message;

    private int dataEntityIndex;

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 数据包在本次操作的数据包中的序号（从 0 起）。
     */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return level + "[" + pkValue + "]: " + message;
    }
}
