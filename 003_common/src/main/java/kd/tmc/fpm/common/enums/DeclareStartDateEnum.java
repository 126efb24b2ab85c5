/*
 * Provides one option, PERIOD_START_BEFORE, whose stored code equals its constant name, with a
 * label loaded from the bridge on each getName() call. Both static lookups compare codes exactly
 * and return null for null or unknown input; with one constant, only "PERIOD_START_BEFORE"
 * matches.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DeclareStartDateEnum {
	
	PERIOD_START_BEFORE(new MultiLangEnumBridge("期间开始日前","DeclareStartDateEnum_0","tmc-fpm-common"),"PERIOD_START_BEFORE");

	private MultiLangEnumBridge bridge=null;
	private String value ;
	
	
	DeclareStartDateEnum( MultiLangEnumBridge bridge ,String value) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public static String getName(String value) {
		if(value == null ){
			return null;
		}
		for (DeclareStartDateEnum se : DeclareStartDateEnum.values()) {
			if(value.equals(se.getValue())){
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Returns the constant rather than its label, using the same exact-match scan.
	 */
	public static DeclareStartDateEnum get(String value) {
		if(value == null ){
			return null;
		}
		for (DeclareStartDateEnum se : DeclareStartDateEnum.values()) {
			if(value.equals(se.getValue())){
				return se;
			}
		}
		return null;
	}
}
