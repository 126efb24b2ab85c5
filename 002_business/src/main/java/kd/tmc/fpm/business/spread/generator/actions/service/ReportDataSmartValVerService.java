/*
 * Reads plan-reference amounts in place of plan amounts, so a smart-version report shows the
 * collected figures where the plan number would be.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 智能版本取值服务：按智能取值的结果显示报表
 * <p>
 * 智能取值把业务单据汇总出的金额记为报表数据的计划参考值（取值设置为填入计划数时同时写入计划金额），
 * 智能版本的报表只保留计划数指标，计划数位置显示的就是这份计划参考值；
 * 没有经过智能取值的报表数据没有计划参考值，单元格为空。
 */
public class ReportDataSmartValVerService extends ReportDataGetValService {

    /**
     * 未指定指标或指标为计划数时取计划参考金额，其余指标同普通取值
     *
     * @param reportData 报表数据
     * @param metricType 指标类型，可为空
     * @return 金额
     */
    @Override
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        // Only a null or PLANAMT metric is redirected; LOCKAMT, ACTMAT and the rest go through the
        // parent's switch unchanged.
        if (metricType == null || metricType == TemplateMetricType.PLANAMT) {
            return reportData.getPlanReferenceAmt();
        }
        return super.getVal(reportData, metricType);
    }
}
