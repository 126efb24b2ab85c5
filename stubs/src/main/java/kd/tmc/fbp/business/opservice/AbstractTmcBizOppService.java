/*
 * 财资公共库操作服务基类 AbstractTmcBizOppService 的替身：保存交来的操作结果和操作变量，
 * 子类在 process 里做业务处理，出错时往 operationResult 里记错误。
 * Stand-in for the treasury library's operation service base: keeps the result and variables the
 * plug-in hands over; subclasses do their work in process and record errors in operationResult.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * 财资操作服务基类。
 */
public abstract class AbstractTmcBizOppService implements ITmcBizOppService {

    /**
     * 本次操作的结果。
     */
    protected OperationResult operationResult = new OperationResult();

    private Map<String, String> operationVariable = new HashMap<>();

    /**
     * 基本字段（id）；子类在返回的新列表上追加。
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    /**
     * 基类在提交前不做处理。
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public OperationResult getOperationResult() {
        return operationResult;
    }

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    @Override
    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }
}
