/*
 * 平台校验信息级别 ErrorLevel 的替身：错误（Error）挡住该数据包，警告（Warning）只提示。
 * Stand-in for the platform's message level: an Error stops the object, a Warning only reports.
 */
package kd.bos.entity.validate;

/**
 * 校验信息级别。
 */
public enum ErrorLevel {
    /**
     * 错误：该数据包不再往下执行操作。
     */
    Error,
    /**
     * 警告：只记入结果，数据包照常执行。
     */
    Warning
}
