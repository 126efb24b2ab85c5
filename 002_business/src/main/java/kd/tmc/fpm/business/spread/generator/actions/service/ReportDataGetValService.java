/*
 * Chooses which amount of a ReportData goes into an amount cell for the column's metric type;
 * ReportDataSmartValVerService overrides getVal to change that choice.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 报表数据取值服务：按模板指标取报表数据中对应的金额，供数据填充步骤（ReportDataProcessAction）写入金额单元格
 */
public class ReportDataGetValService {

    /**
     * 取报表数据在指定指标下的金额
     * <p>
     * 计划数取计划金额，预占数取预占金额，实占数取实占金额，计划参考值取计划参考金额；
     * 未指定指标（列上没有指标维度）时取计划金额。
     *
     * @param reportData 报表数据
     * @param metricType 指标类型，可为空
     * @return 金额，报表数据未记录该金额时为空
     */
    public BigDecimal getVal(ReportData reportData, TemplateMetricType metricType) {
        // reportData is dereferenced in every branch, so it must not be null.
        if (metricType == null) {
            return reportData.getPlanAmt();
        }
        switch (metricType) {
            case LOCKAMT:
                return reportData.getLockAmt();
            case ACTMAT:
                return reportData.getActAmt();
            case PLANREFERENCEAMT:
                return reportData.getPlanReferenceAmt();
            case PLANAMT:
            // Any constant without its own case falls through to the plan amount.
            default:
                return reportData.getPlanAmt();
        }
    }
}
