/*
 * Maps the three bill states to the letters stored in billstatus. getNumber returns the letter:
 * STAGE gives "A", COMMITTED "B", AUDITED "C".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 单据状态（调整单、收支计划汇集单的 billstatus）
 * 编码与 kd.tmc.fpm.common.enums.BillStatusEnum 一致
 */
public enum BillStatus implements ITypeEnum {

    /**
     * 暂存
     */
    STAGE("A"),
    /**
     * 已提交
     */
    COMMITTED("B"),
    /**
     * 已审核
     */
    AUDITED("C");

    private String number;

    BillStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
