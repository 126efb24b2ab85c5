/*
 * Lists what a template reference column can be compared against, each stored as a lowercase
 * value. It offers lookups by value for both the constant and its localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划模板参考数设置的对标类型枚举
 *
 */
public enum TemplateReferencePosEnum {

    PLANAMT(new MultiLangEnumBridge("计划数", "TemplateReferencePosEnum_0","tmc-fpm-common"), "planamt"),
    ACTMAT(new MultiLangEnumBridge("执行数", "TemplateReferencePosEnum_1","tmc-fpm-common"), "actmat"),
    BANLANCE(new MultiLangEnumBridge("执行差额", "TemplateReferencePosEnum_2","tmc-fpm-common"), "banlance"),
    AVLIABLEBANLANCE(new MultiLangEnumBridge("可用余额", "TemplateReferencePosEnum_3","tmc-fpm-common"), "avliablebanlance");
    private MultiLangEnumBridge bridge = null;
    private String value;

    private TemplateReferencePosEnum(MultiLangEnumBridge bridge, String value) {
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
     * Exact, case-sensitive match, so "PLANAMT" does not match; null or unknown input gives null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateReferencePosEnum se : TemplateReferencePosEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Returns the constant for a stored value, or null for a null or unknown value.
     */
    public static TemplateReferencePosEnum get(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateReferencePosEnum se : TemplateReferencePosEnum.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }
        return null;
    }

}
