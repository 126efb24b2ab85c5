package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * 执行时点
 */
public interface IExecuteTimeService {

    /**
     * 是否有执行配置
     * @param systemId 预算体系Id
     * @param opType  业务体 operationKey/formId
     * @param opStage 阶段
     * @return 是否有当前业务体插件的执行时点
     */
    boolean hasConfig(Long systemId, String opType, String opStage, PlanExecuteOpType opStatus);

}
