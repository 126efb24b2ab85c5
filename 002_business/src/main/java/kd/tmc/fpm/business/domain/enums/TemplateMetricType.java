/*
 * Metric kinds in a template, each with a code equal to its constant name and a multilingual
 * label. The label comes from the bridge's description instead of loaded localized text. It has no
 * lookup by code.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 指标类型
 *
 */
public enum TemplateMetricType {

    /**
     * 计划数
     */
    PLANAMT("PLANAMT",new MultiLangEnumBridge("计划数","TemplateMetricTypeEnum_0","tmc-fpm-common")),
    /**
     * 预占数
     */
    LOCKAMT("LOCKAMT",new MultiLangEnumBridge("预占数",  "TemplateMetricTypeEnum_1","tmc-fpm-common")),
    /**
     * 实占数
     */
    ACTMAT("ACTMAT",new MultiLangEnumBridge("实占数",  "TemplateMetricTypeEnum_02","tmc-fpm-common")),
    /**
     * 计划参考值
     */
    PLANREFERENCEAMT("PLANREFERENCEAMT",new MultiLangEnumBridge("计划参考值",  "TemplateMetricTypeEnum_3","tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    TemplateMetricType(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns getDescription, unlike the loadKDString used by ReportStatus and AmountUnit.
     */
    public String getName() {
        return name.getDescription();
    }


}
