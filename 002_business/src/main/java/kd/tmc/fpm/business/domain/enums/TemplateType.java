/*
 * Template layouts, fixed or detail, stored as FIX or DET. getByNumber compares
 * case-insensitively, so "det" finds DETAIL. Unknown codes return null and a null code throws
 * NullPointerException.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板类型
 */
public enum TemplateType {

    /**
     * 固定型
     */
    FIXED("FIX"),
    /**
     * 明细型
     */
    DETAIL("DET");

    private String number;

    TemplateType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static TemplateType getByNumber(String number) {
        for (TemplateType mt : values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }
}
