/*
 * Generic result for an operation. It carries a success flag, a warning flag and warning text,
 * error and tip messages, an optional success message and a payload of type T. Static factories
 * build error, warning and success results, and addErrMessage can later turn a result into a
 * failure. isSuccess reports success only when the flag is set and no error message is recorded,
 * so either condition alone makes the result fail.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FpmOperateResult<T> {
    private boolean warning;

    private boolean success;

    private List<String> messageList;
    private List<String> tipsInfoList;
    private String warnMessage;
    private String successMessage;

    private T data;

    public FpmOperateResult() {
        this.success = true;
        this.warning = false;
        tipsInfoList = new ArrayList<>();
        messageList = new ArrayList<>();
    }

    /**
     * Used by the error and success factories. The warning flag starts false and tips get a fresh
     * list.
     */
    public FpmOperateResult(boolean success, List<String> errMessage, T data) {
        this.success = success;
        this.warning = false;
        // The list is kept exactly as passed, and success() passes null. addErrMessage creates
        // the list when it is null.
        this.messageList = errMessage;
        this.tipsInfoList = new ArrayList<>();
        this.data = data;
    }

    public FpmOperateResult(boolean success, boolean warning, String warnMessage, T data) {
        this.warning = warning;
        this.success = success;
        this.messageList = new ArrayList<>();
        this.tipsInfoList = new ArrayList<>();
        this.warnMessage=warnMessage;
        this.data = data;
    }

    public static <T> FpmOperateResult<T> error(String errMessage){
        // The single message is copied into an ArrayList because a singleton list cannot be added
        // to, and addErrMessage may append to it later.
        return new FpmOperateResult<>(false, new ArrayList<>(Collections.singletonList(errMessage)), null);
    }

    public static <T> FpmOperateResult<T> error(List<String> errMessage){
        // The list is stored as given. Even a null or empty list yields a failed result, because
        // success is false.
        return new FpmOperateResult<>(false, errMessage,null);
    }

    public static <T> FpmOperateResult<T> warn(String warnMessage){
        // Warnings are built with success false, so isSuccess returns false for them even though
        // no error message is recorded.
        return new FpmOperateResult<>(false, true, warnMessage,null);
    }

    public static <T> FpmOperateResult<T> warn(){
        return new FpmOperateResult<>(false, true, null,null);
    }


    public static <T> FpmOperateResult<T> success(){
        return new FpmOperateResult<>(true, null,null);
    }

    public static <T> FpmOperateResult<T> success(T data){
        return new FpmOperateResult<>(true, null,data);
    }

    public void addErrMessage(String errMsg){
        success = false;
        if (this.messageList == null) {
            this.messageList = new ArrayList<>();
        }
        this.messageList.add(errMsg);
    }

    public boolean isSuccess() {
        // Both parts must hold. For example, success true with one message gives false, and
        // success false with an empty list also gives false.
        return (messageList == null || messageList.size() == 0) && success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getTipsInfoList() {
        return tipsInfoList;
    }

    public void setTipsInfoList(List<String> tipsInfoList) {
        this.tipsInfoList = tipsInfoList;
    }
    public void addTipsMessage(String tipInfo){
        // Unlike addErrMessage, this does not create the list when it is missing. It relies on the
        // list that every constructor sets up.
        this.tipsInfoList.add(tipInfo);
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
