/*
 * Withdraws the submission of reporting bills through the report business service, using Report
 * models loaded in one batch by id. For each bill the current user is written as informant before
 * the un-submit call with the OP type. A failure adds an error entry of bill number plus service
 * messages, marks the whole operation failed, and puts the bill's status back to submitted,
 * without undoing the informant change. The SERVICE type in the operation variable makes the
 * method return with no changes.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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
 * @Description: 上报单据取消提交
 */
public class ReportPlanUnSubmitService extends AbstractTmcBizOppService {

    private ReportBizService reportBizService = new ReportBizService();
    private ReportRepository repository = new ReportRepository();

    @Override
    public List<String> getSelector() {
        // Adds informant to the loaded fields because process rewrites it on every bill.
        List<String> selector = super.getSelector();
        selector.add("informant");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 获取当前操作的op字段值
        String reportOpType = (String) getOperationVariable().get("ReportOpType");
        // A missing variable gives null, which never equals the SERVICE number, so normal runs
        // continue.
        if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
            return;
        }
        // 获取界面选中数据的reportId集合
        Set<Long> idSet = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toSet());
        List<Report> reports = repository.loadReport(idSet);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (DynamicObject dynamicObject : dataEntities) {
            // 重置报送人
            dynamicObject.set("informant", RequestContext.get().getCurrUserId());
            Report report = reportMap.get(dynamicObject.getLong("id"));
            FpmOperateResult unSubmit = reportBizService.unSubmitReport(report, ReportOpType.OP);
            if (!unSubmit.isSuccess()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", unSubmit.getMessageList()));
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
                // 恢复单据状态
                dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }
        }
    }
}
