/*
 * Holds the outcome of a control step: an overall code that starts as SUCCESS and turns to ERROR
 * once an error message is set, the list of ids that passed, and per-id error messages. Adding any
 * per-id message raises the item error flag.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlResult implements Serializable {
    private ResultCode code;
    private String errMsg;
    private List<Long> successIdList;
    private boolean itemErrFlag;
    // 错误行处理
    private Map<Long, String> errIdMsgInfo = new HashMap<>();

    public ControlResult(){
        this.code = ResultCode.SUCCESS;
    }

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        // Setting a message also marks the whole result as ERROR, so callers need not call setCode
        // as well.
        this.code = ResultCode.ERROR;
        this.errMsg = errMsg;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public Map<Long, String> getErrIdMsgInfo() {
        return errIdMsgInfo;
    }

    public void setErrIdMsgInfo(Map<Long, String> errIdMsgInfo) {
        this.errIdMsgInfo = errIdMsgInfo;
    }

    public void addErrMsg(Long errId, String errMsg){
        // The flag is raised but the overall code is left as it is. A repeated errId replaces its
        // earlier message.
        this.itemErrFlag = true;
        errIdMsgInfo.put(errId, errMsg);
    }

    public boolean isItemErrFlag() {
        return itemErrFlag;
    }

    public void setItemErrFlag(boolean itemErrFlag) {
        this.itemErrFlag = itemErrFlag;
    }
}
