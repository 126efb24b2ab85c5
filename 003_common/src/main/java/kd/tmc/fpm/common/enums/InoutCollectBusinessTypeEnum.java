/*
 * A single business type whose stored code is "InOutPlanApply", paired with a localized label
 * bridge that getName returns without loading it.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * description: 业务类型
 */
public enum InoutCollectBusinessTypeEnum {

	INOUT_PLAN_APPLY("InOutPlanApply", new MultiLangEnumBridge("收支计划申报","MatchRuleBusinessBillEnum_0","tmc-fpm-common"));

	private String code;
	private MultiLangEnumBridge name;

	InoutCollectBusinessTypeEnum(String code, MultiLangEnumBridge name) {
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
