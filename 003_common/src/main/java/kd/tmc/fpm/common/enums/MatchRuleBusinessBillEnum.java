/*
 * Maps three cash bill entity numbers to constants, with getEnumByCode as the reverse lookup.
 */
package kd.tmc.fpm.common.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行时机设置中有默认操作的业务单据枚举，编码为业务单据的实体编码
 */
public enum MatchRuleBusinessBillEnum {

    /**
     * 付款单
     */
    PAYMENT_ORDER("cas_paybill"),
    /**
     * 代发单
     */
    GENERATION_ORDER("cas_agentpaybill"),
    /**
     * 收款单
     */
    COLLECTION_ORDER("cas_recbill");

    private String code;

    MatchRuleBusinessBillEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按实体编码取枚举，编码为空或未匹配时返回 null
     */
    public static MatchRuleBusinessBillEnum getEnumByCode(String code) {
        // This is a linear scan over three values. StringUtils.equals is null-safe, so a null code
        // returns null without throwing. The match is case-sensitive: "CAS_PAYBILL" returns null.
        for (MatchRuleBusinessBillEnum billEnum : values()) {
            if (StringUtils.equals(billEnum.getCode(), code)) {
                return billEnum;
            }
        }
        return null;
    }
}
