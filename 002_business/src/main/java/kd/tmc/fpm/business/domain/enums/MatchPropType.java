/*
 * Base data properties used for matching. Each constant pairs a capitalized number with the
 * lowercase property name to read. For example getByNumber("name") returns NAME, whose getProp
 * gives "name". Unknown numbers return null.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 基础资料 匹配属性类型
 */
public enum MatchPropType {
	/**
	 * 名称
	 */
	NAME("Name", "name"),
	/**
	 * 编码
	 */
	NUMBER("Number", "number");

	private String number;
	private String prop;

	MatchPropType(String number, String prop){
		this.number = number;
		this.prop = prop;
	}
	public String getNumber() {
		return number;
	}

    public String getProp() {
        return prop;
    }

    public static MatchPropType getByNumber(String number) {
		for(MatchPropType type : values()){
			if(number.equalsIgnoreCase(type.getNumber())){
				return type;
			}
		}
		return null;
	}
}
