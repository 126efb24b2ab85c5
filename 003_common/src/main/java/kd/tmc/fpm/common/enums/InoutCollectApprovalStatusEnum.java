/*
 * Three approval states coded A, B and C, the same letters as the declaration-state enum, so a
 * code alone does not tell which status it is; getName returns the bridge, not loaded text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * description: 报批状态
 */
public enum InoutCollectApprovalStatusEnum {

	NOT_APPROVAL("A", new MultiLangEnumBridge("未报批","MatchRuleBusinessBillEnum_0","tmc-fpm-common")),
	APPROVING("B", new MultiLangEnumBridge("报批中","MatchRuleBusinessBillEnum_0","tmc-fpm-common")),
	APPROVED("C", new MultiLangEnumBridge("已报批","MatchRuleBusinessBillEnum_0","tmc-fpm-common"));

	private String code;
	private MultiLangEnumBridge name;

	InoutCollectApprovalStatusEnum(String code, MultiLangEnumBridge name) {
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
