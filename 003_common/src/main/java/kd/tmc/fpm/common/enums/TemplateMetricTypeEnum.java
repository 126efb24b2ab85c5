/*
 * Lists the metric kinds recorded for template metric columns, each with a stored code equal to
 * its constant name and a multilingual name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 指标列持久化表记录的指标类型枚举
 * 
 *
 */
public enum TemplateMetricTypeEnum {

    /**
     * 计划数
     */
    PLANAMT("PLANAMT", new MultiLangEnumBridge("计划数", "TemplateMetricTypeEnum_0","tmc-fpm-common")),

    /**
     * 预占数
     */
    LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占数", "TemplateMetricTypeEnum_1","tmc-fpm-common")),
    
    /**
     * 实占数
     */
    ACTMAT("ACTMAT", new MultiLangEnumBridge("实占数", "TemplateMetricTypeEnum_02","tmc-fpm-common")),
    
    /**
     * 计划参考值
     */
    PLANREFERENCEAMT("PLANREFERENCEAMT", new MultiLangEnumBridge("计划参考值", "TemplateMetricTypeEnum_3","tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    private TemplateMetricTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge itself, so callers load the localized text; no lookup from code to
     * constant is offered here.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }

}
