/*
 * Holds the two smart-fill settings of a template, and the stored value of each equals its
 * constant name. get maps a stored value back to its constant by a linear scan.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板的智能编制取值设置（smartgetvalset）枚举
 * 取值与 kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType 的编码一致
 */
public enum TemplateSmartGetValSetEnum {

    /**
     * 取值填入计划数
     */
    FILLPLANAMT("FILLPLANAMT"),
    /**
     * 取值作为计划参考值
     */
    REFERENCEVAL("REFERENCEVAL");

    private String value;

    TemplateSmartGetValSetEnum(String value) {
        this.value = value;
    }

    /**
     * 按取值取枚举，取值为空或未匹配时返回 null
     */
    public static TemplateSmartGetValSetEnum get(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateSmartGetValSetEnum setEnum : values()) {
            // The enum has no getter for its value, so the private field is compared directly.
            if (value.equals(setEnum.value)) {
                return setEnum;
            }
        }
        return null;
    }
}
