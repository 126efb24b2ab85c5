/*
 * 平台工作流错误码 WFErrorCode 的替身：一个工作流错误给用户看的消息。
 * Stand-in for the platform's workflow error codes: the message of one workflow error for the user.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;

public class WFErrorCode {

    private final String message;

    private WFErrorCode(String message) {
        this.message = message;
    }

    /**
     * 工作流引擎未配置。
     */
    public static WFErrorCode workflowEngineNotConfiguration() {
        return new WFErrorCode(ResManager.loadKDString("工作流引擎未配置，无法查看流程图。", "WFErrorCode_0", "bos-wf-engine"));
    }

    public String getMessage() {
        return message;
    }
}
