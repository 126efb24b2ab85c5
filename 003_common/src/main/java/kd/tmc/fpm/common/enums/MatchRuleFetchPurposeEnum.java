/*
 * Names the two purposes for which a match rule fetches data, each with a stored code and a
 * multilingual label, and resolves a constant from its code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum MatchRuleFetchPurposeEnum {
    //执行与控制
    EXECUTE_CONTROL("ExecuteControl", new MultiLangEnumBridge("执行与控制取数", "MatchRuleLinkEntityEnum_0", "tmc-fpm-common")),
    //计划编制
    PLAN_REPORT("PlanReport", new MultiLangEnumBridge("计划编制取数", "MatchRuleLinkEntityEnum_1", "tmc-fpm-common"));
    private MultiLangEnumBridge name;
    private String code;

    MatchRuleFetchPurposeEnum(String code, MultiLangEnumBridge name) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge's description text, not the bridge itself.
     */
    public String getName() {
        return name.getDescription();
    }

    /**
     * Exact, case-sensitive match on the code; returns null when no constant matches.
     */
    public static MatchRuleFetchPurposeEnum getEnumByCode(String code) {
        MatchRuleFetchPurposeEnum[] fetchPurposeEnums = values();
        for (MatchRuleFetchPurposeEnum matchRuleFetchPurposeEnum : fetchPurposeEnums) {
            if (StringUtils.equals(matchRuleFetchPurposeEnum.getCode(), code)) {
                return matchRuleFetchPurposeEnum;
            }
        }
        return null;
    }
}
