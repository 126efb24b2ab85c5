/*
 * Enumerates the field kinds available on detail plan lines: ten fixed business fields plus eight
 * numbered custom slots. Each constant's stored code equals its name, and getName() loads its
 * localized label through the bridge. The static getName(String) finds a constant by exact code
 * and returns its label, or null for null or unknown codes.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DetailDimTypeEnum {

	CONNTERPARTY_TYPE(new MultiLangEnumBridge("对手方类型","DetailPlanFieldEdit_4","tmc-fpm-common"),"CONNTERPARTY_TYPE"),
	COUNTERPARTY_NAME(new MultiLangEnumBridge("对手方名称","DetailPlanFieldEdit_5","tmc-fpm-common"),"COUNTERPARTY_NAME"),
	INVEST_FIN_CATE(new MultiLangEnumBridge("投融资品类","DetailPlanFieldEdit_8","tmc-fpm-common"),"INVEST_FIN_CATE"),
	BANK_CATE(new MultiLangEnumBridge("银行类别","DetailPlanFieldEdit_9","tmc-fpm-common"),"BANK_CATE"),
	CONTRACT_NO(new MultiLangEnumBridge("合同编号","DetailPlanFieldEdit_10","tmc-fpm-common"),"CONTRACT_NO"),
	CONTRACT_NAME(new MultiLangEnumBridge("合同名称","DetailPlanFieldEdit_11","tmc-fpm-common"),"CONTRACT_NAME"),
	PLAN_DATE(new MultiLangEnumBridge("计划日期","DetailPlanFieldEdit_12","tmc-fpm-common"),"PLAN_DATE"),
	PLAN_AMOUNT(new MultiLangEnumBridge("计划金额","DetailPlanFieldEdit_13","tmc-fpm-common"),"PLAN_AMOUNT"),
	BANK_ACCOUNT(new MultiLangEnumBridge("本方账号","DetailPlanFieldEdit_14","tmc-fpm-common"),"BANK_ACCOUNT"),
	BUSINESS_PARTNER(new MultiLangEnumBridge("商务伙伴","DetailPlanFieldEdit_19","tmc-fpm-common"),"BUSINESS_PARTNER"),
	//8个自定义字段
	EXTRA_1(new MultiLangEnumBridge(String.format("自定义字段%s",1),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_1"),
	EXTRA_2(new MultiLangEnumBridge(String.format("自定义字段%s",2),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_2"),
	EXTRA_3(new MultiLangEnumBridge(String.format("自定义字段%s",3),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_3"),
	EXTRA_4(new MultiLangEnumBridge(String.format("自定义字段%s",4),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_4"),
	EXTRA_5(new MultiLangEnumBridge(String.format("自定义字段%s",5),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_5"),
	EXTRA_6(new MultiLangEnumBridge(String.format("自定义字段%s",6),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_6"),
	EXTRA_7(new MultiLangEnumBridge(String.format("自定义字段%s",7),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_7"),
	EXTRA_8(new MultiLangEnumBridge(String.format("自定义字段%s",8),"DetailPlanFieldEdit_15","tmc-fpm-common"),"EXTRA_8");

	private MultiLangEnumBridge bridge=null;
	private String value ;

	DetailDimTypeEnum(MultiLangEnumBridge bridge , String value) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Loads the label from the bridge on each call; nothing is cached in the enum.
	 */
	public String getName() {
		return bridge.loadKDString();
	}
	/**
	 * Matching is case-sensitive: "EXTRA_1" yields the first custom label, while "extra_1" yields
	 * null.
	 */
	public static String getName(String value) {
		if(value == null ){
			return null;
		}
		for (DetailDimTypeEnum se : DetailDimTypeEnum.values()) {
			if(value.equals(se.getValue())){
				return se.getName();
			}
		}
		return null;
	}

}
