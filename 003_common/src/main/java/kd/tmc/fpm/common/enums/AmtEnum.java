/*
 * Lists twelve analysis indicators: five base amounts, three derived amounts and four rates. The
 * stored value of each constant equals its constant name. The display name comes from a
 * MultiLangEnumBridge and is resolved each time getName is called.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 执行分析的金额类型（分析指标）枚举
 * 取值即分析指标多选框（analysisindex）的选项值，也是虚拟金额类型维度成员的编码
 */
public enum AmtEnum {

    /**
     * 申报计划数：编制时申报的原始计划数
     */
    DECLAREPLANAMT("DECLAREPLANAMT", new MultiLangEnumBridge("申报计划数", "AmtEnum_0", "tmc-fpm-common")),
    /**
     * 本期调整数：计划数 - 申报计划数
     */
    CURRENTADJUSTAMT("CURRENTADJUSTAMT", new MultiLangEnumBridge("本期调整数", "AmtEnum_1", "tmc-fpm-common")),
    /**
     * 计划数
     */
    PLANAMT("PLANAMT", new MultiLangEnumBridge("计划数", "AmtEnum_2", "tmc-fpm-common")),
    /**
     * 预占数
     */
    LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占数", "AmtEnum_3", "tmc-fpm-common")),
    /**
     * 实占数
     */
    ACTAMT("ACTAMT", new MultiLangEnumBridge("实占数", "AmtEnum_4", "tmc-fpm-common")),
    /**
     * 可用余额：计划数 - 预占数 - 实占数
     */
    USEAMT("USEAMT", new MultiLangEnumBridge("可用余额", "AmtEnum_5", "tmc-fpm-common")),
    /**
     * 执行差额：计划数 - 实占数
     */
    ACTBALANCEAMT("ACTBALANCEAMT", new MultiLangEnumBridge("执行差额", "AmtEnum_6", "tmc-fpm-common")),
    /**
     * 执行率：实占数 / 计划数
     */
    IMPLEMENTATIONRATE("IMPLEMENTATIONRATE", new MultiLangEnumBridge("执行率", "AmtEnum_7", "tmc-fpm-common")),
    /**
     * 执行差额率：(计划数 - 实占数) / 计划数
     */
    ACTBALANCERATE("ACTBALANCERATE", new MultiLangEnumBridge("执行差额率", "AmtEnum_8", "tmc-fpm-common")),
    /**
     * 申报执行差额：申报计划数 - 实占数
     */
    DECLAREEXEDIFFAMT("DECLAREEXEDIFFAMT", new MultiLangEnumBridge("申报执行差额", "AmtEnum_9", "tmc-fpm-common")),
    /**
     * 申报执行率：实占数 / 申报计划数
     */
    DECLAREIMPLRATE("DECLAREIMPLRATE", new MultiLangEnumBridge("申报执行率", "AmtEnum_10", "tmc-fpm-common")),
    /**
     * 申报偏差率：(申报计划数 - 实占数) / 申报计划数
     */
    DECLAREDEVIATIONRATE("DECLAREDEVIATIONRATE", new MultiLangEnumBridge("申报偏差率", "AmtEnum_11", "tmc-fpm-common"));

    /**
     * Because each value equals its constant name, name() and getValue() give the same string
     * here.
     */
    private String value;
    private MultiLangEnumBridge name;

    /**
     * Both fields are set only in the constructor and have no setters.
     */
    AmtEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * This returns the bridge's resolved description, not the bridge itself, unlike
     * ControlIntensityEnum.getName.
     */
    public String getName() {
        return name.getDescription();
    }
}
