/*
 * Two ways a template can use smart values: fill them into the plan amount, or show them as a
 * reference. Each code equals its constant's name.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板的智能编制取值设置（smartgetvalset）
 * 编码与 kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum 一致
 */
public enum TemplateSmartGetValSetType {

    /**
     * 取值填入计划数
     */
    FILLPLANAMT("FILLPLANAMT"),
    /**
     * 取值作为计划参考值
     */
    REFERENCEVAL("REFERENCEVAL");

    private String number;

    TemplateSmartGetValSetType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares codes without regard to case, so "fillplanamt" gives FILLPLANAMT; null or unknown
     * input returns null.
     */
    public static TemplateSmartGetValSetType getByNumber(String number) {
        for (TemplateSmartGetValSetType type : values()) {
            if (type.getNumber().equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}
