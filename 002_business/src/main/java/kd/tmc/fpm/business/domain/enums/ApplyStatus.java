/*
 * Maps the three declaration states of a collect bill to the single letters stored in applystatus.
 * getNumber returns the letter: NOT_APPLY gives "A", APPLYING "B", APPLIED "C".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支计划汇集单申报状态（applystatus）
 * 编码与 kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum 一致
 */
public enum ApplyStatus implements ITypeEnum {

    /**
     * 未申报
     */
    NOT_APPLY("A"),
    /**
     * 申报中
     */
    APPLYING("B"),
    /**
     * 已申报
     */
    APPLIED("C");

    private String number;

    ApplyStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
