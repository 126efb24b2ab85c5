/*
 * 平台校验器基类 AbstractValidator 的替身：操作把待校验的数据包和操作选项交给它，调 validate()，
 * 再取它记下的信息；错误级别的信息使该数据包不再往下执行。
 * Stand-in for the platform's validator base: the operation hands it the objects to check and the
 * option, calls validate() and collects the messages it recorded; an error stops that object.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 校验器基类。
 */
public abstract class AbstractValidator {

    /**
     * 待校验的数据包。
     */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private OperateOption option = OperateOption.create();

    private ValidateResult validateResult = new ValidateResult();

    /**
     * 校验 dataEntities，把问题经 addErrorMessage 等记下。
     */
    public abstract void validate();

    /**
     * 操作交来待校验的数据包（同时清掉上一轮的结果）。
     */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
        this.validateResult = new ValidateResult();
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /**
     * 本校验器记下的信息。
     */
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /**
     * 信息前是否加上单据编号（“编号:信息”）；信息里已带编号的校验器改为 false。
     */
    public boolean isAddBillNoForContent() {
        return true;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        String content = message;
        if (isAddBillNoForContent()) {
            String billNo = dataEntity.getBillNo();
            if (billNo != null && !billNo.isEmpty()) {
                content = billNo + ":" + message;
            }
        }
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(dataEntity.getBillPkId());
        info.setLevel(level);
        info.setMessage(content);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }
}
