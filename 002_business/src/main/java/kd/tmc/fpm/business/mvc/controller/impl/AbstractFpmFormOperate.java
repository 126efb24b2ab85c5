/*
 * Base class for one form operation. A subclass supplies doOperate, and a controller's dispatcher
 * then calls onOperateSuccess, onOperateError or onOperateWarn depending on the result, followed
 * by afterDoThings. Success and default error texts are built from the operation name plus
 * localized "成功"/"失败" suffixes. The success text is shown only while showSuccessMessage is true.
 * Error display prefers the result's own message list and otherwise falls back to the default
 * text.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.view.IFpmFormView;

/**
 * description: 抽象的表单操作的实现接口
 */
public abstract class AbstractFpmFormOperate<T> implements IFpmFormOperate<T> {

    private IFpmFormView view;

    private String operateName;
    private String successMessage;
    /**
     * 默认错误信息提示内容
     */
    private String defaultErrMessage;
    private String warnMessage;
    private boolean showSuccessMessage;

    /**
     * Without an operation name, the success and default error messages stay null. Success then
     * shows nothing, and an error with no messages shows nothing either.
     */
    public AbstractFpmFormOperate(IFpmFormView view) {
        this.view = view;
        this.showSuccessMessage = false;
    }

    public AbstractFpmFormOperate(IFpmFormView view, String operateName) {
        this.view = view;
        this.operateName = operateName;
        this.successMessage = operateName + ResManager.loadKDString("成功", "AbstractFpmFormOperate_0", "tmc-fpm-business");
        this.defaultErrMessage = operateName + ResManager.loadKDString("失败", "AbstractFpmFormOperate_1", "tmc-fpm-business");
        this.showSuccessMessage = true;
    }

    public AbstractFpmFormOperate(IFpmFormView view, String operateName, Boolean showSuccessMessage) {
        this.view = view;
        this.operateName = operateName;
        this.successMessage = operateName + ResManager.loadKDString("成功", "AbstractFpmFormOperate_0", "tmc-fpm-business");
        this.defaultErrMessage = operateName + ResManager.loadKDString("失败", "AbstractFpmFormOperate_1", "tmc-fpm-business");
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        this.showSuccessMessage = showSuccessMessage;
    }

    public boolean isShowSuccessMessage() {
        return showSuccessMessage;
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    public String getOperateName() {
        return operateName;
    }

    /**
     * Only the name changes. The success and default error texts built in the constructor keep the
     * old name.
     */
    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    /**
     * Setting a success text also switches its display on.
     */
    public void setSuccessMessage(String successMessage) {
        this.showSuccessMessage = Boolean.TRUE;
        this.successMessage = successMessage;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    /**
     * Setting a warning switches success display off, so a later onOperateSuccess stays silent.
     */
    public void setWarnMessage(String warnMessage) {
        this.showSuccessMessage = Boolean.FALSE;
        this.warnMessage = warnMessage;
    }

    @Override
    public void onOperateSuccess(FpmOperateResult<T> result) {
        // A non-empty message from the result replaces the stored one and is kept for later calls
        // on this instance.
        this.successMessage = EmptyUtil.isNoEmpty(result.getSuccessMessage()) ? result.getSuccessMessage() : this.successMessage;
        if (this.successMessage != null && showSuccessMessage) {
            view.showSuccessMessage(successMessage);
        }
    }

    @Override
    public void onOperateError(FpmOperateResult<T> result) {
        List<String> messageList = result.getMessageList();
        if (messageList != null && messageList.size() > 0) {
            view.showErrMessage(result.getMessageList());
        } else {
            if (defaultErrMessage != null) {
                view.showErrMessage(Collections.singletonList(this.defaultErrMessage));
            }
        }
    }

    @Override
    public void onOperateWarn(FpmOperateResult<T> result) {
        // The warning shown comes only from the result, not from the warnMessage field.
        String warnMessage = result.getWarnMessage();
        if (EmptyUtil.isNoEmpty(warnMessage)) {
            view.showWarnMessage(warnMessage);
        }
    }

    /**
     * Empty hook that the dispatcher runs after every outcome; subclasses override it.
     */
    @Override
    public void afterDoThings(FpmOperateResult<T> result) {
    }
}
