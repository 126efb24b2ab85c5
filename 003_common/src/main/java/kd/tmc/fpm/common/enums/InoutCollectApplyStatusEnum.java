/*
 * Three declaration states coded A, B and C, each with a label bridge that getName returns
 * unresolved; the enum has no lookup by code, so matching a stored code means comparing getCode()
 * values.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * description: 申报状态
 */
public enum InoutCollectApplyStatusEnum {

	NOT_APPLY("A", new MultiLangEnumBridge("未申报","MatchRuleBusinessBillEnum_0","tmc-fpm-common")),
	APPLYING("B", new MultiLangEnumBridge("申报中","MatchRuleBusinessBillEnum_0","tmc-fpm-common")),
	APPLIED("C", new MultiLangEnumBridge("已申报","MatchRuleBusinessBillEnum_0","tmc-fpm-common"));

	private String code;
	private MultiLangEnumBridge name;

	InoutCollectApplyStatusEnum(String code, MultiLangEnumBridge name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}
}
