/*
 * Each status holds a multilingual name bridge and a one-letter code. The lookups scan the
 * constants by code, and getName loads the localized text on every call.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划编制表的处理状态（报表的 billstatus）
 * 编码与单据状态一致：A 暂存、B 已提交、C 已审核
 */
public enum ReportProcessStatus {

    /**
     * 暂存
     */
    SAVE(new MultiLangEnumBridge("暂存", "ReportProcessStatus_0", "tmc-fpm-business"), "A"),
    /**
     * 已提交
     */
    SUBMIT(new MultiLangEnumBridge("已提交", "ReportProcessStatus_1", "tmc-fpm-business"), "B"),
    /**
     * 已审核
     */
    AUDIT(new MultiLangEnumBridge("已审核", "ReportProcessStatus_2", "tmc-fpm-business"), "C");

    private MultiLangEnumBridge name;
    private String val;

    ReportProcessStatus(MultiLangEnumBridge name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * 按编码取状态，未匹配返回null
     */
    public static ReportProcessStatus getStatusByVal(String val) {
        for (ReportProcessStatus status : values()) {
            // Matching is exact and case-sensitive, unlike the other lookups in this package. So
            // "a" or null returns null, while "A" returns SAVE.
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 按编码取状态名称，未匹配返回null
     */
    public static String getNameByVal(String val) {
        ReportProcessStatus status = getStatusByVal(val);
        // An unknown code gives null here as well, rather than an empty name.
        return status == null ? null : status.getName();
    }
}
