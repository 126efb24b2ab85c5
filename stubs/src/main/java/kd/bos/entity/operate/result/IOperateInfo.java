/*
 * 平台操作信息接口 IOperateInfo 的替身：操作结果里一条信息（校验或执行时记下的）。
 * Stand-in for the platform's operate info: one message in an operation result.
 */
package kd.bos.entity.operate.result;

/**
 * 操作结果中的一条信息。
 */
public interface IOperateInfo {

    /**
     * 信息所属数据包的主键。
     */
    Object getPkValue();

    /**
     * 信息内容。
     */
    String getMessage();
}
