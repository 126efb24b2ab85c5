/*
 * Checks plan reports on submit. Operations whose ReportOpType option is the service type skip the
 * check entirely. Otherwise the reports are loaded as domain objects in one batch. Each
 * fixed-template report not yet compiled gets an error on its entity, while the other entities
 * continue.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
 *
 * @Description 计划编制表提交校验器
 *
 */
public class ReportPlanSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Used once per call to batch-load the submitted reports.
     */
    private ReportRepository repository = new ReportRepository();

    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("informant");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 服务调用发起的操作跳过提交校验
        boolean containOpType = getOption().containsVariable("ReportOpType");
        if (containOpType) {
            String reportOpType = getOption().getVariableValue("ReportOpType");
            // Any other value, or no variable at all, falls through to the check.
            if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
                return;
            }
        }

        // 已编制的单据才支持提交。浮动表模版直接提交 不论是否编制
        Set<Long> idSet = Arrays.stream(extendedDataEntities)
                .map(dataEntityItem -> dataEntityItem.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());
        // Ids come from each entity's id field and are deduplicated before the single load.
        List<Report> reports = repository.loadReport(idSet);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            Report report = reportMap.get(dy.getLong("id"));
            // A false init flag means the report was never compiled; only FIXED templates require
            // it, so floating templates submit either way.
            if (!report.getInitFlag() && report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                // The error is added per entity instead of thrown, so the other reports in the
                // batch are still checked.
                addErrorMessage(dataEntity, ResManager.loadKDString("当前计划编制表尚未进行编制，请先编制后提交。", "ReportPlanSubmitValidator_0", "tmc-fpm-bussines", new Object[0]));
            }
        }

    }
}
