/*
 * Holds only the period-end constant END_TERM, stored as "B"; getValue returns that code for
 * comparisons.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划科目的期初/期末标识（beginorendmark）枚举
 * 期初的取值为 "A"，期末为 "B"；选择期末时须填写关联的期初科目
 */
public enum BeginOrEndMarkEnum {

    /**
     * 期末
     */
    END_TERM("B");

    private String value;

    BeginOrEndMarkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
