/*
 * Submits reporting bills through the report business service after loading their Report models in
 * one batch keyed by id. Each bill first gets the current user as informant and is then submitted
 * with the OP type. On failure an error entry of bill number and service messages is added, the
 * whole operation becomes failed, and the bill's status returns to saved, while the informant
 * stays changed. When the operation variable holds the SERVICE type, nothing here runs.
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
 * @Description: 上报维度模型单据提交操作
 */
public class ReportPlanSubmitService extends AbstractTmcBizOppService {

    private ReportBizService reportBizService = new ReportBizService();
    private ReportRepository repository = new ReportRepository();

    @Override
    public List<String> getSelector() {
        // Adds informant to the loaded fields, since process overwrites it for every bill.
        List<String> selector = super.getSelector();
        selector.add("informant");
        return selector;
    }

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
        // A bill whose id has no loaded report gets null from this map, and that null goes to
        // submitReport.
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (DynamicObject dynamicObject : dataEntities) {
            Report report = reportMap.get(dynamicObject.getLong("id"));
            // 重置报送人
            dynamicObject.set("informant", RequestContext.get().getCurrUserId());
            // 提交报送数据
            FpmOperateResult submit = reportBizService.submitReport(report, ReportOpType.OP);
            // A failure does not stop the loop: later bills are still submitted, yet
            // operationResult stays failed for the whole batch.
            if (!submit.isSuccess()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", submit.getMessageList()));
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
                // 恢复单据状态
                dynamicObject.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
        }
    }
}
