/*
 * Starts a plan change for the selected reports by passing all of their ids in one create call to
 * the plan change business service. On success the new adjustment bill id reaches the interface
 * under "planchangeid". On failure every selected report gets an error carrying its bill number
 * and all returned messages, and the operation is marked failed.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;

/**
 * 报表发起变更服务：按所选计划编制表创建一张计划调整单，
 * 新调整单的 id 以 planchangeid 交给界面（列表据此打开调整单）
 */
public class ReportPlanChangeService extends AbstractTmcBizOppService {

    /**
     * Each service instance holds its own business service object.
     */
    private IPlanChangeBizService changeBizService = new PlanChangeBizServiceImpl();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 所选报表（主表和同一套的子表）共同生成一张调整单
        Set<Long> reportIdS = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toSet());
        FpmOperateResult<Long> result = changeBizService.create(reportIdS);
        if (result.isSuccess()) {
            // The id is passed as text.
            operationResult.getInteractionContext().getCustShowParameter().put("planchangeid", String.valueOf(result.getData()));
            return;
        }
        // 创建失败时每张所选报表都记一条错误
        for (DynamicObject dataEntity : dataEntities) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            // Messages are joined with ";", for example "R001:msg1;msg2".
            operateErrorInfo.setMessage(dataEntity.get("billno") + ":" + String.join(";", result.getMessageList()));
            operateErrorInfo.setPkValue(dataEntity.getPkValue());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        operationResult.setSuccess(false);
    }
}
