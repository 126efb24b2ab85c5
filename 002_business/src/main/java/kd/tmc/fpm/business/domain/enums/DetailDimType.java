/*
 * Detail dimension kinds, each with a lowercase number and an optional extra value. extVal is left
 * null by the one-argument constructor, or holds a string. For CONNTERPARTY_TYPE that string is a
 * JSON array of key/value options for four entity keys; for BANK_CATE, BANK_ACCOUNT and
 * BUSINESS_PARTNER it is one entity key. Callers must check which form they hold.
 * getDimsionByNumber maps a number back to its constant.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度类型 注意部分内置属性枚举不提供：period  org  scenario  entrustscenario  audittrial  currency version aotype acctype amttype
 */
public enum  DetailDimType {
	/**
	 * 外部类型
	 */
	CONNTERPARTY_TYPE("connterparty_type","[{\"key\":\"bd_customer\",\"value\":\"客户\"},{\"key\":\"bd_supplier\",\"value\":\"供应商\"},{\"key\":\"bos_user\",\"value\":\"职员\"},{\"key\":\"bos_org\",\"value\":\"公司\"}]"),
	/**
	 * 外部名称
	 */
	COUNTERPARTY_NAME("counterparty_name"),
	/**
	 * 投资融资品种
	 */
	INVEST_FIN_CATE("invest_fin_cate"),
	/**
	 * 银行类别
	 */
	BANK_CATE("bank_cate","bd_bankcgsetting"),
	/**
	 * 合同编号
	 */
	CONTRACT_NO("contract_no"),
	/**
	 * 合同名称
	 */
	CONTRACT_NAME("contract_name"),
	/**
	 * 计划日期
	 */
	PLAN_DATE("plan_date"),
	/**
	 * 原币金额
	 */
	PLAN_AMOUNT("plan_amount"),
	/**
	 * 银行账号
	 */
	BANK_ACCOUNT("bank_account","bd_accountbanks"),
	/**
	 * 业务伙伴
	 */
	BUSINESS_PARTNER("business_partner","bd_bizpartner"),
	/**
	 * 扩展1
	 */
	EXTRA_1("extra_1"),
	/**
	 * 扩展2
	 */
	EXTRA_2("extra_2"),
	/**
	 * 扩展3
	 */
	EXTRA_3("extra_3"),
        /**
         * 扩展4
         */
        EXTRA_4("extra_4"),
        /**
         * 扩展5
         */
        EXTRA_5("extra_5"),
        /**
         * 扩展6
         */
        EXTRA_6("extra_6"),
        /**
         * 扩展7
         */
        EXTRA_7("extra_7"),
        /**
         * 扩展8
         */
        EXTRA_8("extra_8"),
	/**
	 * 备注
	 */
	REMARK("remark");

	private String number;

	/**
	 * Typed as Object, so callers cast it and must allow for null.
	 */
	private Object extVal;

	DetailDimType(String number){
		this.number = number;
	}

	DetailDimType(String number,Object extVal){
		this.number = number;
		this.extVal = extVal;
	}

	public String getNumber() {
		return number;
	}

	public Object getExtVal() {
		return extVal;
	}

	/**
	 * Case-insensitive match; for example "Bank_Cate" returns BANK_CATE. Unknown numbers return
	 * null and a null number throws NullPointerException.
	 */
	public static DetailDimType getDimsionByNumber(String number) {
		for(DetailDimType mt : values()){
			if(number.equalsIgnoreCase(mt.getNumber())){
				return mt;
			}
		}
		return null;
	}
}
