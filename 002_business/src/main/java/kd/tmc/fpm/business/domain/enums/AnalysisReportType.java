/*
 * Special report kinds keyed by numbers equal to their names; getByNumber matches
 * case-insensitively, returning null if nothing matches.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 分析报表 特殊报表（非分析报表）类型：多维 持仓 计划分析
 */
public enum  AnalysisReportType {

	/**
	 * 多维
	 */
	MULTI("MULTI"),
	/**
	 *持仓
	 */
	POSITION("POSITION"),
	/**
	 * 计划分析
	 */
	PLANEXECANALYS("PLANEXECANALYS");

	private String number;

	AnalysisReportType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public static AnalysisReportType getByNumber(String number) {
		for (AnalysisReportType mt : values()) {
			if (number.equalsIgnoreCase(mt.getNumber())) {
				return mt;
			}
		}
		return null;
	}

}
