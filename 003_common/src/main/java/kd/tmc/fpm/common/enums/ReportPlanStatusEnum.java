/*
 * Lists the two plan states, stored as "A" and "B", and turns a stored value into its localized
 * name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划状态枚举
 *
 */
public enum ReportPlanStatusEnum {

    INEFFECTIVE(new MultiLangEnumBridge("未生效", "ReportPlanStatusEnum_0","tmc-fpm-common"), "A"),
    EFFECTIVE(new MultiLangEnumBridge("已生效", "ReportPlanStatusEnum_1","tmc-fpm-common"), "B");

    private MultiLangEnumBridge bridge = null;
    private String value;

    private ReportPlanStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns null for a null or unknown value. The match is exact, so "a" finds nothing.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (ReportPlanStatusEnum se : ReportPlanStatusEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

}
