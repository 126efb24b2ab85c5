/*
 * Gives the two outcomes of report preparation, success and failure, stored as the letters A and
 * B.
 */
package kd.tmc.fpm.common.enums;

/**
 * 编报准备生成编制表的执行结果（execresult）枚举
 */
public enum ReportPrepareExecResultEnum {

    /**
     * 成功
     */
    SUCCESS("A"),
    /**
     * 失败
     */
    FAIL("B");

    private String value;

    ReportPrepareExecResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
