/*
 * Lists the reporting period types, each with a short code stored as its value and a multilingual
 * name. getName(String) turns a stored code into localized text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 周期类型枚举
 *
 */
public enum OrgReportTypeEnum {

    DAY(new MultiLangEnumBridge("日", "OrgReportTypeEnum_0","tmc-fpm-common"), "D"),
    WEEK(new MultiLangEnumBridge("周", "OrgReportTypeEnum_1","tmc-fpm-common"), "MW"),
    TEN(new MultiLangEnumBridge("旬", "OrgReportTypeEnum_2","tmc-fpm-common"), "TD"),
    MONTH(new MultiLangEnumBridge("月", "OrgReportTypeEnum_3","tmc-fpm-common"), "M"),
    QUARTER(new MultiLangEnumBridge("季", "OrgReportTypeEnum_4","tmc-fpm-common"), "Q"),
    HALFYEAR(new MultiLangEnumBridge("半年", "OrgReportTypeEnum_5","tmc-fpm-common"), "HY"),
    YEAR(new MultiLangEnumBridge("年", "OrgReportTypeCycleEnum_6","tmc-fpm-common"), "Y");

    private MultiLangEnumBridge bridge = null;
    private String value;

    private OrgReportTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Exact, case-sensitive comparison with the codes, so "mw" does not match WEEK. A null or
     * unknown code returns null, not an exception.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (OrgReportTypeEnum se : OrgReportTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

}
