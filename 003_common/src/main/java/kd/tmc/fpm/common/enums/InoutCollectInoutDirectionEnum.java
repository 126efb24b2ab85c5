/*
 * Three flow directions with mixed-case codes "In", "Out" and "Other" and localized label bridges;
 * the enum offers no code lookup, so codes must be compared exactly as written.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * description: 收支方向
 */
public enum InoutCollectInoutDirectionEnum {

	IN("In", new MultiLangEnumBridge("流入","MatchRuleBusinessBillEnum_0","tmc-fpm-common")),
	OUT("Out", new MultiLangEnumBridge("流出","MatchRuleBusinessBillEnum_0","tmc-fpm-common")),
	OTHER("Other", new MultiLangEnumBridge("其他","MatchRuleBusinessBillEnum_0","tmc-fpm-common"));

	private String code;
	private MultiLangEnumBridge name;

	InoutCollectInoutDirectionEnum(String code, MultiLangEnumBridge name) {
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
