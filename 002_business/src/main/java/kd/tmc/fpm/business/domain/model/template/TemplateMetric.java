/*
 * Records one metric entry of a template: its entry id, metric type, a business field and two
 * flags. It is a serializable holder with plain accessors and no checks; the flags start false and
 * the other fields start null until set.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * 模板指标（计划数、预占数、实占数、计划参考值等）
 */
public class TemplateMetric implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 指标分录ID */
    private Long id;
    /** 指标类型 */
    private TemplateMetricType metricType;
    /** 业务字段 */
    private String bizFiled;
    /** 是否预置 */
    private boolean preSet;
    /** 是否返回值 */
    private boolean returnVal;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TemplateMetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(TemplateMetricType metricType) {
        this.metricType = metricType;
    }

    public String getBizFiled() {
        return bizFiled;
    }

    public void setBizFiled(String bizFiled) {
        this.bizFiled = bizFiled;
    }

    public boolean isPreSet() {
        return preSet;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    /**
     * False by default, so a metric reads as not returning a value unless setReturnVal(true) is
     * called.
     */
    public boolean isReturnVal() {
        return returnVal;
    }

    public void setReturnVal(boolean returnVal) {
        this.returnVal = returnVal;
    }
}
