/*
 * Two constants whose stored codes, "Rigid" and "Soft", are in mixed case and differ from the
 * constant names. Records must therefore be parsed by getValue and not by valueOf. getName returns
 * the MultiLangEnumBridge unresolved.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 控制强度（控制方式配置分录的 entry_controlintensity）枚举
 * 常量名与 kd.tmc.fpm.business.domain.enums.ControlIntensityType 一一对应（按名称互转），取值与其编码一致
 */
public enum ControlIntensityEnum {

    /**
     * 刚性控制
     */
    RIGID("Rigid", new MultiLangEnumBridge("刚性控制", "ControlIntensityEnum_1", "tmc-fpm-common")),
    /**
     * 柔性控制
     */
    SOFT("Soft", new MultiLangEnumBridge("柔性控制", "ControlIntensityEnum_2", "tmc-fpm-common"));

    private String value;
    private MultiLangEnumBridge name;

    ControlIntensityEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Callers get the bridge itself and must call getDescription for the display text.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}
