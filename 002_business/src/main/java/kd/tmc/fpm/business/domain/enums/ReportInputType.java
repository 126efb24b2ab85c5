/*
 * Subject fill modes coded A to D. In the test templates, D marks a subject filled through a
 * linked sub template, and deleting that sub sets it back to A.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 科目填报方式（科目成员的 ways、模板科目设置的 reportways）
 * 编码与 kd.tmc.fpm.common.enums.WaysEnum 一致
 */
public enum ReportInputType {

    /**
     * 手工录入
     */
    MANUAL_INPUT("A"),
    /**
     * 汇总项
     */
    SUMMARY("B"),
    /**
     * 公式项
     */
    FORMULA("C"),
    /**
     * 明细填报（关联子模板）
     */
    DETAIL_INPUT("D");

    private String number;

    ReportInputType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares codes without regard to case, so "d" gives DETAIL_INPUT; null or unknown input
     * returns null.
     */
    public static ReportInputType getByNumber(String number) {
        for (ReportInputType type : values()) {
            if (type.getNumber().equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}
