/*
 * Lists the positions a template dimension can occupy: row, column or page. Each is stored as a
 * lowercase value. Callers can resolve either the constant or its localized name from that value.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 行列维度类型枚举类
 *
 */
public enum RowColType {

    ROW(new MultiLangEnumBridge("行维", "TemplateTypeEnum_0","tmc-fpm-common"), "row"),
    COL(new MultiLangEnumBridge("列维", "TemplateTypeEnum_1","tmc-fpm-common"), "col"),
    PAGE(new MultiLangEnumBridge("页面维", "TemplateTypeEnum_2","tmc-fpm-common"), "page");
    private MultiLangEnumBridge bridge = null;
    private String value;

    private RowColType(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (RowColType se : RowColType.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Same matching as getName but returns the constant. A null or unknown value gives null, so
     * callers must check before switching on the result.
     */
    public static RowColType get(String value) {
        if (value == null) {
            return null;
        }
        for (RowColType se : RowColType.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }
        return null;
    }
}
