/*
 * Holds only BILL_HEAD and keeps no stored code, so the constant name is its only key; getName
 * resolves the display text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编制规则关联的业务单据实体（单据头或分录）枚举
 */
public enum MatchRuleLinkEntityEnum {

    /**
     * 单据头
     */
    BILL_HEAD(new MultiLangEnumBridge("单据头", "MatchRuleLinkEntityEnum_2", "tmc-fpm-common"));

    private MultiLangEnumBridge name;

    MatchRuleLinkEntityEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.getDescription();
    }
}
