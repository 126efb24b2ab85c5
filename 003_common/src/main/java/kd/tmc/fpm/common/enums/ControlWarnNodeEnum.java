/*
 * Holds a single constant, PREEMPTED, pairing the stored code "Preempted" with a localized label
 * bridge; getName returns the bridge unresolved, so the text must be loaded from it.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ControlWarnNodeEnum {
	
	PREEMPTED("Preempted", new MultiLangEnumBridge("预占","ControlIntensityEnum_0","tmc-fpm-common"));
	
	private String value;
	private MultiLangEnumBridge name;
	
	ControlWarnNodeEnum(String value, MultiLangEnumBridge name) {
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
