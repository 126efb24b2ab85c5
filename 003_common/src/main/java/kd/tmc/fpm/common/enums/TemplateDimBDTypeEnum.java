/*
 * Tells main dimensions apart from detail-plan fields in a template dimension entry; each
 * constant's value is an entity code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板维度分录中维度资料（dimbd）的实体类型（dimbdtype）枚举
 * 取值即维度资料所属实体的编码，可直接用于按主键加载该维度资料
 */
public enum TemplateDimBDTypeEnum {

    /**
     * 主维度：维度
     */
    DIM("fpm_dimension"),
    /**
     * 明细维度：明细计划字段
     */
    DETAILPLAN("fpm_detailplanfields");

    private String value;

    TemplateDimBDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
