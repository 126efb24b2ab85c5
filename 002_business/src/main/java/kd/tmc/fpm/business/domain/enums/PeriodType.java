/*
 * Period granularities coded by one or two letters. getByNumber compares the whole code
 * case-insensitively, so "hy" finds HALF_YEAR and "M" finds MONTH, never MONTH_WEEK. Unknown codes
 * return null.
 */
package kd.tmc.fpm.business.domain.enums;

/**
* 存放维度类型---期间维度
*/
public enum PeriodType {

    YEAR("Y"),
    HALF_YEAR("HY"),
	QUARTER("Q"),
	MONTH("M"),
    TEN_DAY("TD"),
    YEAR_WEEK("YW"),
    MONTH_WEEK("MW"),
    DAY("D");

	private String number;

	PeriodType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public static PeriodType getByNumber(String number) {
		for (PeriodType periodType : values()) {
			if (number.equalsIgnoreCase(periodType.getNumber())) {
				return periodType;
			}
		}
		return null;
	}
}
