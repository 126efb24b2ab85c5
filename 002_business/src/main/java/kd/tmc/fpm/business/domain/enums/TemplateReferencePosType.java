/*
 * Reference positions in a template, each pairing a lowercase number with a multilingual label.
 * getByNumber returns the constant for a stored number. The static getName turns a stored number
 * straight into localized text. Both lookups check for null first and compare case-sensitively.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum  TemplateReferencePosType {

    PLANAMT(new MultiLangEnumBridge("计划数", "TemplateReferencePosEnum_0", "tmc-fpm-common"),"planamt"),	//计划数

    ACTMAT(new MultiLangEnumBridge("执行数", "TemplateReferencePosEnum_1", "tmc-fpm-common"),"actmat"),	//执行数

    BANLANCE(new MultiLangEnumBridge("执行差额", "TemplateReferencePosEnum_2", "tmc-fpm-common"),"banlance"),	//执行差额

    AVLIABLEBANLANCE(new MultiLangEnumBridge("可用余额", "TemplateReferencePosEnum_3", "tmc-fpm-common"),"avliablebanlance");//可用余额

    private MultiLangEnumBridge bridge = null;
    private String number;

    /**
     * The constructor parameter named value is stored as number.
     */
    TemplateReferencePosType(MultiLangEnumBridge bridge, String value){
        this.number = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Exact match only; for example "actmat" gives ACTMAT's localized name, while "ACTMAT" or null
     * gives null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateReferencePosType se : TemplateReferencePosType.values()) {
            if (value.equals(se.getNumber())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Case-sensitive, unlike the lookups of most enums here; "banlance" finds BANLANCE and an
     * unknown or null value returns null.
     */
    public static TemplateReferencePosType getByNumber(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateReferencePosType se : TemplateReferencePosType.values()) {
            if (value.equals(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

}
