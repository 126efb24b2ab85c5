/*
 * Audits reporting bills by loading their Report models in one batch and passing each to the
 * report business service with the OP type. When the operation variable holds the SERVICE type,
 * process returns at once and no bill is audited or changed. A bill that fails gets an error entry
 * of its bill number and the service messages. The whole operation is then marked failed and that
 * bill's status is put back to submitted.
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
 * @Description: 上报维度模型单据审核服务
 */
public class ReportPlanAuditService extends AbstractTmcBizOppService {

    private ReportBizService reportBizService = new ReportBizService();
    private ReportRepository repository = new ReportRepository();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 获取当前操作的op字段值
        String reportOpType = (String) getOperationVariable().get("ReportOpType");
        // A missing variable reads as null here, which does not match, so a plain operation goes
        // on to the audit.
        if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
            return;
        }
        // 获取界面选中数据的reportId集合
        Set<Long> idSet = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toSet());
        List<Report> reports = repository.loadReport(idSet);
        // The id set already drops duplicate ids, but toMap would still throw
        // IllegalStateException if two loaded reports shared one id.
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (DynamicObject dynamicObject : dataEntities) {
            // Yields null when loadReport returned no report for this bill's id, and that null is
            // passed on unchanged.
            Report report = reportMap.get(dynamicObject.getLong("id"));
            FpmOperateResult audit = reportBizService.auditReport(report, ReportOpType.OP);
            if (!audit.isSuccess()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", audit.getMessageList()));
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
                // 恢复单据状态
                dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }
        }
    }
}
