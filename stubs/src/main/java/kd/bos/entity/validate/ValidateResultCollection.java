/*
 * 平台校验结果集 ValidateResultCollection 的替身：一次操作里各校验器留下了信息的校验结果。
 * Stand-in for the platform's validate result collection: the results of the validators of one
 * operation that recorded any message.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 一次操作的校验结果。
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /**
     * 留下了信息的各校验器的结果。
     */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult validateResult) {
        validateErrors.add(validateResult);
    }

    /**
     * 没有错误级别的信息时为 true（警告不算）。
     */
    public boolean isSuccess() {
        for (ValidateResult result : validateErrors) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.Error) {
                    return false;
                }
            }
        }
        return true;
    }
}
