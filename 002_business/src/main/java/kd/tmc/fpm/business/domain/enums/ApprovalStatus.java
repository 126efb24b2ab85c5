/*
 * Maps the three approval states of a collect bill to the letters stored in approvalstatus.
 * getNumber returns the letter: NOT_APPROVAL gives "A", APPROVING "B", APPROVED "C".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支计划汇集单报批状态（approvalstatus）
 * 编码与 kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum 一致
 */
public enum ApprovalStatus implements ITypeEnum {

    /**
     * 未报批
     */
    NOT_APPROVAL("A"),
    /**
     * 报批中
     */
    APPROVING("B"),
    /**
     * 已报批
     */
    APPROVED("C");

    private String number;

    ApprovalStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
