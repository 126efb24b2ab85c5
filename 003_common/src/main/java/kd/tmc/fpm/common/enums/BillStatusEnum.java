/*
 * Lists three document states, each with a one-letter code (A, B, C) and a localized label; the
 * enum offers no code-to-constant lookup, and getName returns the bridge itself, not loaded text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * description: 单据状态
 */
public enum BillStatusEnum {

	STAGE("A", new MultiLangEnumBridge("暂存","BillStatusEnum_0","tmc-fpm-common")),
	COMMITTED("B", new MultiLangEnumBridge("已提交","BillStatusEnum_1","tmc-fpm-common")),
	AUDITED("C", new MultiLangEnumBridge("已审核","BillStatusEnum_2","tmc-fpm-common"));

	private String code;
	private MultiLangEnumBridge name;

	BillStatusEnum(String code, MultiLangEnumBridge name) {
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
