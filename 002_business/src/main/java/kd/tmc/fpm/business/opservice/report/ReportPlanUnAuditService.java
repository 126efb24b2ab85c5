/*
 * Reverses the audit of reporting bills by loading their Report models in one batch and asking the
 * report business service to un-audit each with the OP type. If the operation variable carries the
 * SERVICE type, the method returns before touching any bill. A bill that fails gets an error entry
 * joining its bill number and the service messages, and the operation is marked failed. That
 * bill's status is set back to audited, the state an un-audit starts from.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;

/**
 * @Description: 上报维度模型反审核（取消审批）
 */
public class ReportPlanUnAuditService extends AbstractTmcBizOppService {

    private ReportBizService reportBizService = new ReportBizService();
    private ReportRepository repository = new ReportRepository();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 获取当前操作的op字段值
        String reportOpType = (String) getOperationVariable().get("ReportOpType");
        if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
            return;
        }
        // 获取界面选中数据的reportId集合
        Set<Long> idSet = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toSet());
        List<Report> reports = repository.loadReport(idSet);
        // Keys reports by id so each selected bill finds its own model; a bill with no loaded
        // report gets null.
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId,Function.identity()));
        for (DynamicObject dynamicObject : dataEntities) {
            Report report = reportMap.get(dynamicObject.getLong("id"));
            FpmOperateResult unAudit = reportBizService.unAuditReport(report, ReportOpType.OP);
            if (!unAudit.isSuccess()) {
                // For bill "B01" and messages ["x","y"] this builds "B01:x;y".
                String errMsg = dynamicObject.get("billno") + ":" + String.join(";", unAudit.getMessageList());
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(errMsg);
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                // Only this bill is marked back; bills handled earlier keep their outcome and the
                // loop goes on.
                operationResult.setSuccess(false);
                // 恢复单据状态
                dynamicObject.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
    }
}
