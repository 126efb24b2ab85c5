/*
 * Built-in dimension kinds with mixed-case numbers, one containing a space ("Settlement Method").
 * getDimsionByNumber compares case-insensitively, so "org" finds ORG and "settlement method" finds
 * SETTLEMENT_TYPE. Unknown numbers return null.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 内置维度类型
 */
public enum  DimensionType {

	/**
	 * 组织
	 */
	ORG("Org"),
	/**
	 * 期间
	 */
	PERIOD("Period"),
	/**
	 * 币别
	 */
	CURRENCY("Currency"),
	/**
	 * 会计科目
	 */
	SUBJECTS("Subjects"),
	/**
	 * 结算方式
	 */
	SETTLEMENT_TYPE("Settlement Method"),
	/**
	 * 公司
	 */
	COMPANY("Company"),
	/**
	 * 明细维度
	 */
    DETAILDIM("Detaildim"),
	/**
	 * 账户类型
	 */
	ACCOUNTTYPE("AccountType"),
	/**
	 * 金额类型
	 */
	AMTTYPE("AmtType"),
	/**
	 * 调整类型
	 */
	ADJUSTDATATYPE("AdjustDataType");

	private String number;

	DimensionType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public static DimensionType getDimsionByNumber(String number) {
		for (DimensionType dt : values()) {
			if (number.equalsIgnoreCase(dt.getNumber())) {
				return dt;
			}
		}
		return null;
	}



}
