/*
 * Audits report-change bills one by one through the plan change service, using each bill's id. A
 * bill whose audit fails gets an error entry built from its bill number and the service messages.
 * The whole operation is then marked failed and that bill's status is set back to submitted, while
 * the loop goes on with the other bills.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;

/**
 * @Description: 上报变更业务单据审核
 */
public class ReportChangeAuditService extends AbstractTmcBizOppService {

    private IPlanChangeBizService changeBizService = new PlanChangeBizServiceImpl();

    @Override
    public List<String> getSelector() {
        // Adds billno and billstatus to the loaded fields, because process reads the first for the
        // error text and writes the second on failure.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");

            // 变更服务处理上报变更数据
            FpmOperateResult<Void> audit = changeBizService.audit(id);
            if (!audit.isSuccess()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                // For bill "B01" with messages ["x","y"] this gives "B01:x;y"; an empty message
                // list gives "B01:".
                operateErrorInfo.setMessage(dataEntity.get("billno") + ":" + String.join(";", audit.getMessageList()));
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
                // 恢复单据状态
                dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }
        }
    }
}
