/*
 * Names the five operations on plan execution and preemption records, coded A through E, with
 * localized labels loaded through the bridge on each getName() call. The static lookups match a
 * code exactly and return null for null or unknown input, e.g. get("C") gives PREEMPTED_WRITE and
 * get("c") gives null.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * description: 执行计划操作类型
 */
public enum ExecutePlanOpTypeEnum {
	//执行数录入
	WRITE(new MultiLangEnumBridge("执行数写人","ExecutePlanOpTypeEnum_0","tmc-fpm-common"), "A"),
	//执行数释放
	RELEASE(new MultiLangEnumBridge("执行数释放","ExecutePlanOpTypeEnum_1","tmc-fpm-common"), "B"),
	//预占记录写入
	PREEMPTED_WRITE(new MultiLangEnumBridge("预占数写入","ExecutePlanOpTypeEnum_2","tmc-fpm-common"), "C"),
	//预占释放
	PREEMPTED_RELEASE(new MultiLangEnumBridge("预占释放","ExecutePlanOpTypeEnum_3","tmc-fpm-common"), "D"),
	//预占记录删除
	PREEMPTED_DELETE(new MultiLangEnumBridge("预占记录删除","ExecutePlanOpTypeEnum_4","tmc-fpm-common"), "E");

	private MultiLangEnumBridge bridge=null;
	private String value ;

	ExecutePlanOpTypeEnum( MultiLangEnumBridge bridge ,String value) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public static String getName(String value) {
		if(value == null ){
			return null;
		}
		for (ExecutePlanOpTypeEnum se : ExecutePlanOpTypeEnum.values()) {
			if(value.equals(se.getValue())){
				return se.getName();
			}
		}
		return null;
	}

	/**
	 * Returns the constant itself, so the result can be used in a switch instead of comparing
	 * letter codes.
	 */
	public static ExecutePlanOpTypeEnum get(String value) {
		if(value == null ){
			return null;
		}
		for (ExecutePlanOpTypeEnum se : ExecutePlanOpTypeEnum.values()) {
			if(value.equals(se.getValue())){
				return se;
			}
		}
		return null;
	}
}
