/*
 * How a value is matched in control: exact equality or containment. getByNumber matches
 * case-insensitively, so "contain" finds CONTAIN; an unknown number returns null.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 要素值控制类型
 */
public enum  ControlMatchType {

	/**
	 * 等于
	 */
	EQUALS("EQUALS"),

	/**
	 * 包含
	 */
	CONTAIN("CONTAIN");

	private String number;

	ControlMatchType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public static ControlMatchType getByNumber(String number) {
		for (ControlMatchType type : values()) {
			if (number.equalsIgnoreCase(type.getNumber())) {
				return type;
			}
		}
		return null;
	}
}
