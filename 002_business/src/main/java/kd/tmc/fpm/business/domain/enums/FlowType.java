/*
 * Amount flow kinds coded by single letters A to D. getByNumber matches case-insensitively, so "b"
 * finds IN, and returns null for unknown codes.
 */
package kd.tmc.fpm.business.domain.enums;

public enum  FlowType {

	/**
	 * 余额
	 */
	BALANCE("A"),	//余额

	/**
	 * 流入量
	 */
	IN("B"),	//本期增加

	/**
	 * 流出量
	 */
	OUT("C"),	//本期使用

	/**
	 * 不受时间限制限制
	 */
	NONLIMIT("D");

	private String number;

	FlowType(String number){
		this.number = number;
	}
	public String getNumber() {
		return number;
	}

	public static FlowType getByNumber(String number) {
		for(FlowType mt : values()){
			if(number.equalsIgnoreCase(mt.getNumber())){
				return mt;
			}
		}
		return null;
	}
}
