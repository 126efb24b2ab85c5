/*
 * Amount units for report figures, each with a stored lowercase number and a localized display
 * name. The last constant means the unit is taken from the main table rather than set directly.
 * getByNumber maps a stored number back to its constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AmountUnit {
    /**
     * 金额单位
     */
    ONE("one",new MultiLangEnumBridge("元","AmountUnit_0","tmc-fpm-business")),
    THOUSAND("thousand",new MultiLangEnumBridge("千元","AmountUnit_1","tmc-fpm-business")),
    TEN_THOUSAND("ten_thousand",new MultiLangEnumBridge("万元","AmountUnit_2","tmc-fpm-business")),
    MILLION("million",new MultiLangEnumBridge("百万元","AmountUnit_3","tmc-fpm-business")),
    HUNDRED_MILLION("hundred_million",new MultiLangEnumBridge("亿元","AmountUnit_4","tmc-fpm-business")),
    FROMPARENT("fromparent",new MultiLangEnumBridge("沿用主表","AmountUnit_5","tmc-fpm-business"));

    private String number;

    private MultiLangEnumBridge name;

    AmountUnit(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the localized text on each call rather than caching it.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Case-insensitive, so "Thousand" finds THOUSAND; unknown numbers return null and a null
     * number throws NullPointerException.
     */
    public static AmountUnit getByNumber(String number) {
        for (AmountUnit mt : values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

}
