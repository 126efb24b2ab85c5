/*
 * 平台调度任务基类 AbstractTask 的替身：调度计划到点时，宿主（这里是运行器）以当前请求上下文和计划的参数调用 execute。
 * Stand-in for the platform's scheduled task base: when a schedule fires, the host (here the runner)
 * calls execute with the current request context and the schedule's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /**
     * 执行任务。
     *
     * @param requestContext 当前请求上下文
     * @param params         调度计划配置的参数
     */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
