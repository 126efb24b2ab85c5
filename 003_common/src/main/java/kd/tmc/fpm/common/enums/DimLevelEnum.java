/*
 * Two dimension levels with integer codes 1 and 2 and localized labels loaded on each getName()
 * call.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DimLevelEnum {

	ONE(new MultiLangEnumBridge("一级","DimLevelEnum_0","tmc-fpm-common"),1),
	TWO(new MultiLangEnumBridge("二级","DimLevelEnum_1","tmc-fpm-common"),2);

	private MultiLangEnumBridge bridge=null;
	private Integer value ;


	DimLevelEnum(MultiLangEnumBridge bridge , Integer value) {
		this.value = value;
		this.bridge = bridge;
	}

	public Integer getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Takes the code as text and parses it inside the loop with Integer.valueOf, so "2" yields
	 * TWO's label, "3" yields null, and non-numeric text such as "two" throws
	 * NumberFormatException.
	 */
	public static String getName(String value) {
		if(value == null ){
			return null;
		}
		for (DimLevelEnum se : DimLevelEnum.values()) {
			if(Integer.valueOf(value).equals(se.getValue())){
				return se.getName();
			}
		}
		return null;
	}

}
