/*
 * 财资公共库操作服务接口 ITmcBizOppService 的替身：操作插件 TmcOperationServicePlugIn 在事务里
 * 调用的业务处理；结果和操作变量由插件交来。
 * Stand-in for the treasury library's operation service: the business step that
 * TmcOperationServicePlugIn runs inside the operation's transaction; the plug-in hands it the
 * result and the operation's variables.
 */
package kd.tmc.fbp.business.opservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * 财资操作服务。
 */
public interface ITmcBizOppService {

    /**
     * 处理要读的字段。
     */
    List<String> getSelector();

    /**
     * 事务开始时处理数据包（在操作写库之前）。
     */
    void process(DynamicObject[] dataEntities) throws KDException;

    /**
     * 操作写库之后、事务提交之前。
     */
    void beforeCommit(DynamicObject[] dataEntities) throws KDException;

    void setOperationResult(OperationResult operationResult);

    OperationResult getOperationResult();

    /**
     * 操作变量（操作选项里的变量，名字到文本值）。
     */
    void setOperationVariable(Map<String, String> operationVariable);

    Map<String, String> getOperationVariable();
}
