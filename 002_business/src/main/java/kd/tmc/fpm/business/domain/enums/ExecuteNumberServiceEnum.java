/*
 * Execution services that write, delete or release either actual occupation or pre-occupation
 * amounts. Each constant pairs a code with a multilingual label. The class has no lookup from code
 * to constant, so callers compare getCode results themselves.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ExecuteNumberServiceEnum {
    /**
     * 执行服务
     */
    ACTUAL_OCCUPY("NumberOfExecWrite", new MultiLangEnumBridge("执行数写入（实占）","ExecuteNumberServiceEnum_0","tmc-fpm-business")),
    /**
     * The delete and release pairs mirror the write pair, separately for actual occupation (the
     * first three constants) and pre-occupation (the last three).
     */
    CANCLE_ACTUAL_OCCUPY("NumberOfExecDelete", new MultiLangEnumBridge("执行数删除（取消实占）","ExecuteNumberServiceEnum_1","tmc-fpm-business")),
    RELEASE_ACTUAL_OCCUPY("NumberOfExecRelease", new MultiLangEnumBridge("执行数释放（释放实占）","ExecuteNumberServiceEnum_5","tmc-fpm-business")),
    PREEMPTED_OCCUPY("PreOccupyNumberWrite", new MultiLangEnumBridge("预占时机","ExecuteNumberServiceEnum_2","tmc-fpm-business")),
    CANCLE_PREEMPTED_OCCUPY("PreOccupyNumberDelete", new MultiLangEnumBridge("取消预占时机","ExecuteNumberServiceEnum_3","tmc-fpm-business")),
    RELEASE_PREEMPTED_OCCUPY("PreOccupyNumberRelease", new MultiLangEnumBridge("释放预占时机","ExecuteNumberServiceEnum_4","tmc-fpm-business"));
    private String code;
    private MultiLangEnumBridge name;

    ExecuteNumberServiceEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge's toString result, while other enums in this package call loadKDString
     * for their labels.
     */
    public String getName() {
        return name.toString();
    }
}
