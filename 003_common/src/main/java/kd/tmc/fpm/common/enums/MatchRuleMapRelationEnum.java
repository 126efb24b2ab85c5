/*
 * Defines the two map relations of a match rule entry, equals and contains, each with the string
 * code stored for it.
 */
package kd.tmc.fpm.common.enums;

/**
 * 编制规则映射分录的映射关系（entry_maprelation）枚举
 * 编码与 kd.tmc.fpm.business.domain.enums.ControlMatchType 的编码一致
 */
public enum MatchRuleMapRelationEnum {

    /**
     * 等于
     */
    EQUALS("EQUALS"),
    /**
     * 包含
     */
    CONTAINS("CONTAIN");

    private String code;

    MatchRuleMapRelationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
