/*
 * Two column dimension types, MAIN and DETAIL, each stored as its own constant name.
 */
package kd.tmc.fpm.common.enums;

/**
 * 明细模板列维度分录的维度类型（coldimtype）枚举
 */
public enum DetailTemplateColDimTypeEnum {

    /**
     * 主维度
     */
    MAIN("MAIN"),
    /**
     * 明细维度
     */
    DETAIL("DETAIL");

    private String value;

    DetailTemplateColDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
