/*
 * Maps amount-unit codes stored as lowercase strings to enum constants and their localized labels.
 * getValue returns the code, and getName() loads the label from the bridge on each call, so
 * nothing is cached in the enum. The static getName(String) and get(String) scan values() in
 * declaration order and return null for a null or unmatched code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AmountUnitEnum {

	ONE(new MultiLangEnumBridge("元","AmountUnitEnum_0","tmc-fpm-common"),"one"),
	THOUSAND(new MultiLangEnumBridge("千元","AmountUnitEnum_2","tmc-fpm-common"),"thousand"),
	TEN_THOUSAND(new MultiLangEnumBridge("万元","AmountUnitEnum_3","tmc-fpm-common"),"ten_thousand"),
	MILLION(new MultiLangEnumBridge("百万元","AmountUnitEnum_4","tmc-fpm-common"),"million"),
	HUNDRED_MILLION(new MultiLangEnumBridge("亿元","AmountUnitEnum_1","tmc-fpm-common"),"hundred_million"),
	//沿用主表
	FROMPARENT(new MultiLangEnumBridge("沿用主表","AmountUnitEnum_5","tmc-fpm-common"), "fromparent");
	
	private MultiLangEnumBridge bridge=null;
	private String value ;
	
	
	AmountUnitEnum( MultiLangEnumBridge bridge ,String value) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Matching is exact and case-sensitive: "thousand" yields the THOUSAND label, while "Thousand"
	 * finds nothing and returns null.
	 */
	public static String getName(String value) {
		if(value == null ){
			return null;
		}
		for (AmountUnitEnum se : AmountUnitEnum.values()) {
			if(value.equals(se.getValue())){
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getName(String) but returns the constant, e.g. get("million") gives MILLION.
	 */
	public static AmountUnitEnum get(String value) {
		if(value == null ){
			return null;
		}
		for (AmountUnitEnum se : AmountUnitEnum.values()) {
			if(value.equals(se.getValue())){
				return se;
			}
		}
		return null;
	}

}
