/*
 * 财资公共库操作服务帮助类 TmcOperateServiceHelper 的替身：经 OperationServiceHelper 执行实体的操作（走绑定的操作插件），
 * 原样返回操作结果，不因失败抛错。
 * Stand-in for the treasury library's operation helper: runs an entity operation through
 * OperationServiceHelper and returns its result as it is.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 财资操作服务帮助类。
 */
public class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    /**
     * 对给定对象执行实体 entityName 的操作 operationKey。
     */
    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }

    /**
     * 对给定主键的已存对象执行实体 entityName 的操作 operationKey。
     */
    public static OperationResult execOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, pks, option);
    }
}
