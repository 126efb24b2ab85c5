/*
 * 财资公共库单据状态枚举 BillStatusEnum 的替身：暂存 A、已提交 B、已审核 C，即单据 billstatus/status 字段里存的值。
 * Stand-in for the treasury library's bill status enum: the codes A, B and C stored in the billstatus and
 * status fields.
 */
package kd.tmc.fbp.common.enums;

/**
 * 单据状态。
 */
public enum BillStatusEnum {

    /**
     * 暂存
     */
    SAVE("A"),
    /**
     * 已提交
     */
    SUBMIT("B"),
    /**
     * 已审核
     */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 存入字段的状态码。
     */
    public String getValue() {
        return value;
    }
}
