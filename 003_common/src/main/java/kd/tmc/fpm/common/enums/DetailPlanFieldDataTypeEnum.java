/*
 * Five field data types, each stored as its own constant name. There is no lookup by value, so
 * callers compare getValue themselves.
 */
package kd.tmc.fpm.common.enums;

/**
 * 明细计划字段的数据类型（datatype）枚举
 * 取值与 kd.tmc.fpm.business.domain.enums.MemberType 的编码一致
 */
public enum DetailPlanFieldDataTypeEnum {

    /**
     * 文本
     */
    TEXT("TEXT"),
    /**
     * 日期
     */
    DATE("DATE"),
    /**
     * 金额
     */
    AMOUNT("AMOUNT"),
    /**
     * 基础资料
     */
    BASEDATA("BASEDATA"),
    /**
     * 多选基础资料
     */
    MUTIBASEDATA("MUTIBASEDATA");

    private String value;

    DetailPlanFieldDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
