/*
 * Immutable outcome of a balance query, created only through static factories. There are two
 * forms: success with or without info, or failure with a message and no info.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.util.Collections;
import java.util.List;

/**
 * 余额查询结果：是否成功、失败原因及各匹配结果的余额信息
 */
public class BalanceResult {

    /**
     * 是否成功
     */
    private final boolean success;
    /**
     * 失败原因
     */
    private final String errMsg;
    /**
     * 余额信息
     */
    private final List<BalanceResultInfo> balanceResultInfoList;

    private BalanceResult(boolean success, String errMsg, List<BalanceResultInfo> balanceResultInfoList) {
        this.success = success;
        this.errMsg = errMsg;
        this.balanceResultInfoList = balanceResultInfoList;
    }

    /**
     * 成功且没有余额信息
     */
    public static BalanceResult success() {
        // Collections.emptyList() is immutable, so adding to this result's list throws.
        return new BalanceResult(true, null, Collections.emptyList());
    }

    /**
     * The list is stored as given, so null passes through and later changes to the caller's list
     * show up here.
     */
    public static BalanceResult success(List<BalanceResultInfo> balanceResultInfoList) {
        return new BalanceResult(true, null, balanceResultInfoList);
    }

    public static BalanceResult fail(String errMsg) {
        // errMsg is stored as given; null is allowed.
        return new BalanceResult(false, errMsg, Collections.emptyList());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<BalanceResultInfo> getBalanceResultInfoList() {
        return balanceResultInfoList;
    }
}
