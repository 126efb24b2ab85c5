/*
 * 平台操作结果 OperationResult 的替身：一次操作是否成功、成功的数据包主键和单据编号、
 * 校验留下的信息、执行中记下的错误，以及交给界面的交互参数。
 * Stand-in for the platform's operation result: whether the operation succeeded, the keys and bill
 * numbers of the objects that went through, the validators' messages, the errors recorded while
 * executing, and the parameters handed back to the form.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * 操作结果。
 */
public class OperationResult {

    private boolean success = true;

    private final List<Object> successPkIds = new ArrayList<>();

    private final Map<String, String> billNos = new LinkedHashMap<>();

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private final InteractionContext interactionContext = new InteractionContext();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 走完操作的数据包主键（可改的列表）。
     */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /**
     * 走完操作的数据包的单据编号，按主键的文本。
     */
    public Map<String, String> getBillNos() {
        return billNos;
    }

    /**
     * 校验器留下的信息。
     */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /**
     * 记下执行中的一条错误。
     */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    /**
     * 全部错误信息：执行中记下的在前，校验器留下的在后。
     */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(errorInfos);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    /**
     * 与 getAllErrorInfo 相同的信息，按信息接口给出。
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(getAllErrorInfo());
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    /**
     * 结果说明：成功时为“执行成功”，失败时为各条错误信息（以分号连接），没有错误信息时为“执行失败”。
     */
    public String getMessage() {
        if (success) {
            return "执行成功";
        }
        List<OperateErrorInfo> all = getAllErrorInfo();
        if (all.isEmpty()) {
            return "执行失败";
        }
        return all.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("；"));
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", errors=" + getAllErrorInfo() + "}";
    }
}
