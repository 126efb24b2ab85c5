/*
 * Lists the fixed and detail template types with their short stored codes, FIX and DET, and get
 * maps a stored code back to its constant.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板类型（templatetype）枚举
 * 常量名与 kd.tmc.fpm.business.domain.enums.TemplateType 一一对应，取值与其编码一致
 */
public enum TemplateTypeEnum {

    /**
     * 固定型
     */
    FIXED("FIX"),
    /**
     * 明细型
     */
    DETAIL("DET");

    private String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值取枚举，取值为空或未匹配时返回 null
     */
    public static TemplateTypeEnum get(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateTypeEnum typeEnum : values()) {
            // Matching is on the stored code, so an input such as FIXED, which is the constant
            // name rather than the code, matches nothing and yields null.
            if (value.equals(typeEnum.getValue())) {
                return typeEnum;
            }
        }
        return null;
    }
}
