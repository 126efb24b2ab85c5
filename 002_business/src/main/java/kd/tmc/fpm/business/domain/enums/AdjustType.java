/*
 * Codes for the two adjust types. Each code is the same as its constant's name, so getNumber on
 * AMOUNT_WITHIN returns "AMOUNT_WITHIN".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划调整类型（调整单的 adjusttype）
 * 编码与 kd.tmc.fpm.common.enums.AdjustTypeEnum 一致
 */
public enum AdjustType implements ITypeEnum {

    /**
     * 额度内调剂
     */
    AMOUNT_WITHIN("AMOUNT_WITHIN"),
    /**
     * 额度追加
     */
    AMOUNT_ADDITIONAL("AMOUNT_ADDITIONAL");

    private String number;

    AdjustType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
