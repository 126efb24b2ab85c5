/*
 * Report effective status, stored as code A or B with a localized name. getNameByVal turns a
 * stored code straight into display text.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportStatus {
    /**
     * 报表状态
     */
    DISABLE(new MultiLangEnumBridge("未生效","ReportStatus_0","tmc-fpm-business"),"A"),
    ENABLE(new MultiLangEnumBridge("已生效","ReportStatus_1","tmc-fpm-business"),"B");
    private MultiLangEnumBridge name;
    private String val;

    public String getName() {
        return name.loadKDString();
    }

    public String getVal() {
        return val;
    }

    ReportStatus(MultiLangEnumBridge name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * Case-sensitive match; for example "B" gives ENABLE's localized name. Lowercase "b", null or
     * unknown codes give null.
     */
    public static String getNameByVal(String val) {
        ReportStatus[] values = ReportStatus.values();
        for (ReportStatus status : values) {
            if(status.getVal().equals(val)) {
                return status.getName();
            }
        }
        return null;
    }

}
