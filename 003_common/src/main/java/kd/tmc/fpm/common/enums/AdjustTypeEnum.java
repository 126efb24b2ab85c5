/*
 * Defines two adjustment kinds, each pairing a stored string code identical to the constant name
 * with a multi-language label held in a MultiLangEnumBridge; getName returns the bridge itself
 * rather than loaded text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AdjustTypeEnum {

	AMOUNT_WITHIN("AMOUNT_WITHIN", new MultiLangEnumBridge("额度内调剂","AdjustType_0","tmc-fpm-common")),
	AMOUNT_ADDITIONAL("AMOUNT_ADDITIONAL", new MultiLangEnumBridge("额度追加","AdjustType_0","tmc-fpm-common"));
	
	private String value;
	private MultiLangEnumBridge name;
	
	AdjustTypeEnum(String value, MultiLangEnumBridge name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}
	

}
