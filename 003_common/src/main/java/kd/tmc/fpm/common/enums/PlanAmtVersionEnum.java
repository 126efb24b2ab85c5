/*
 * Lists plan amount versions, each stored as a single letter A to E in declaration order, and
 * resolves the localized label for a stored letter.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 *  计划金额版本枚举类
 *
 */
public enum PlanAmtVersionEnum {

    EFFECTIVEVERSION(new MultiLangEnumBridge("生效版", "PlanAmtVersionEnum_01", "tmc-fpm-common"), "A"),
    VERSION_01(new MultiLangEnumBridge("01版", "PlanAmtVersionEnum_02", "tmc-fpm-common"), "B"),
    VERSION_02(new MultiLangEnumBridge("02版", "PlanAmtVersionEnum_03", "tmc-fpm-common"), "C"),
    VERSION_03(new MultiLangEnumBridge("03版", "PlanAmtVersionEnum_04", "tmc-fpm-common"), "D"),
    VERSION_04(new MultiLangEnumBridge("04版", "PlanAmtVersionEnum_05", "tmc-fpm-common"), "E");

    private MultiLangEnumBridge name;
    private String value;

    PlanAmtVersionEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * val must not be null, since equals is called on it. The loop stops at the first match and
     * returns null when no letter matches.
     */
    public static String getNameByVal(String val){
        PlanAmtVersionEnum[] values = PlanAmtVersionEnum.values();
        String name = null;
        for(PlanAmtVersionEnum planAmtVersionEnum:values){
            if(val.equals(planAmtVersionEnum.getValue())){
                name = planAmtVersionEnum.getName();
                break;
            }
        }
        return name;

    }

}
