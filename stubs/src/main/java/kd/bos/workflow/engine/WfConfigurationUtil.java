/*
 * 平台工作流配置工具 WfConfigurationUtil 的替身：回答工作流引擎能否运行。替身平台不带工作流引擎，所以不能运行，
 * 插件据此提示“工作流引擎未配置”而不去打开流程图。
 * Stand-in for the platform's workflow configuration utility: tells whether the workflow engine can run.
 * The stand-in platform has no workflow engine, so it cannot, and plug-ins report that instead of
 * opening a flowchart.
 */
package kd.bos.workflow.engine;

public final class WfConfigurationUtil {

    private WfConfigurationUtil() {
    }

    /**
     * 工作流引擎能否运行：替身平台没有工作流引擎。
     */
    public static boolean canRunWorkflow() {
        return false;
    }
}
