/*
 * 平台校验结果 ValidateResult 的替身：一个校验器记下的全部信息。
 * Stand-in for the platform's validate result: every message one validator recorded.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 一个校验器的校验结果。
 */
public class ValidateResult {

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    /**
     * 全部信息（错误和警告），按记下的先后。
     */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }
}
