/*
 * Lists four ways a value can be obtained, each with a code equal to its name and a localized
 * title. getName and getValueTypeEnum scan values() and return the title or the constant for an
 * exact code, or null; compare checks whether a code string denotes a given constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 取值类型枚举
 */
public enum GetValueTypeEnum {


	SOURCE_FIELD(new MultiLangEnumBridge("源单字段", "GetValueEnum_0", "tmc-fpm-common"), "SOURCE_FIELD"),

	CALC_FORMULA(new MultiLangEnumBridge("计算公式", "GetValueEnum_1", "tmc-fpm-common"), "CALC_FORMULA"),

	UNIQUE(new MultiLangEnumBridge("唯一值", "GetValueEnum_2", "tmc-fpm-common"), "UNIQUE"),

	CONSTANT(new MultiLangEnumBridge("常量", "GetValueEnum_3", "tmc-fpm-common"), "CONSTANT");

	private MultiLangEnumBridge title;

	private String value;

	GetValueTypeEnum(MultiLangEnumBridge title, String value){
		this.title = title;
		this.value = value;
	}

	public String getTitle(){
		return title.loadKDString();
	}

	public String getValue(){
		return value;
	}

	public static String getName(String val){
		GetValueTypeEnum[] values = GetValueTypeEnum.values();
		for (GetValueTypeEnum value : values) {
			// Calls equals on the constant's code, so a null argument matches nothing and returns
			// null.
			if (value.getValue().equals(val)){
				return value.getTitle();
			}
		}
		return null;
	}

	public static GetValueTypeEnum getValueTypeEnum(String val){
		GetValueTypeEnum[] values = GetValueTypeEnum.values();
		for (GetValueTypeEnum value : values) {
			if (value.getValue().equals(val)){
				return value;
			}
		}
		return null;
	}

	public static boolean compare(GetValueTypeEnum standardValType, String val){
		// A null or empty code, or a null constant, returns false before any lookup; an unknown
		// code maps to null and also compares false, while compare(CONSTANT, "CONSTANT") is true.
		if (EmptyUtil.isEmpty(val) || standardValType == null){
			return  false;
		}
		GetValueTypeEnum compareValType = getValueTypeEnum(val);
		return standardValType == compareValType;
	}
}
