/*
 * Holds one configured field mapping of a gather scheme: which target-bill field is filled, which
 * source-bill field or expression supplies it, how the value is obtained, and whether the field
 * takes part in duplicate checks. It is a plain Serializable bean with no logic of its own, and
 * IGatherService.getValue reads it to produce a target value.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class FieldMapRelation implements Serializable {

	/**
	 * 目标单据字段实体
	 */
	private String targetFieldName;
	
	/**
	 * 目标字段标识
	 */
	private String targetFieldTag;
	
	/**
	 * 来源单据字段实体
	 */
	private String sourceFieldName;
	
	/**
	 * 来源字段标识
	 */
	private String sourceFieldTag;
	
	/**
	 * 取值类型（枚举）
	 */
	private GetValueTypeEnum getValueType;
	
	/**
	 * 取值表达式（描述）
	 */
	private String getValExpressDesc;
	
	/**
	 * 取值表达式（具体、序列化）
	 */
	private String getValExpress;

	/**
	 * 是否判断重复
	 */
	private boolean isJudgeUniqe;
	
	
	public String getTargetFieldName() {
		return targetFieldName;
	}

	public void setTargetFieldName(String targetFieldName) {
		this.targetFieldName = targetFieldName;
	}

	public String getTargetFieldTag() {
		return targetFieldTag;
	}

	public void setTargetFieldTag(String targetFieldTag) {
		this.targetFieldTag = targetFieldTag;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getSourceFieldTag() {
		return sourceFieldTag;
	}

	public void setSourceFieldTag(String sourceFieldTag) {
		this.sourceFieldTag = sourceFieldTag;
	}

	public GetValueTypeEnum getGetValueType() {
		return getValueType;
	}

	public void setGetValueType(GetValueTypeEnum getValueType) {
		this.getValueType = getValueType;
	}

	public String getGetValExpressDesc() {
		return getValExpressDesc;
	}

	public void setGetValExpressDesc(String getValExpressDesc) {
		this.getValExpressDesc = getValExpressDesc;
	}

	/**
	 * For CONSTANT this string is the value itself, and for CALC_FORMULA it is a serialized
	 * CRCondition; for SOURCE_FIELD getValue ignores it and uses sourceFieldTag instead.
	 */
	public String getGetValExpress() {
		return getValExpress;
	}

	public void setGetValExpress(String getValExpress) {
		this.getValExpress = getValExpress;
	}

	/**
	 * Stays false when the setter is never called.
	 */
	public boolean isJudgeUniqe() {
		return isJudgeUniqe;
	}
	
	public void setJudgeUniqe(boolean isJudgeUniqe) {
		this.isJudgeUniqe = isJudgeUniqe;
	}


}
