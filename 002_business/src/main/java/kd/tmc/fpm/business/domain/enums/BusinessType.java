/*
 * Has one business type, INOUT_PLAN_APPLY; getNumber returns its stored code "InOutPlanApply".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支计划汇集单业务类型（businesstype）
 * 编码与 kd.tmc.fpm.common.enums.InoutCollectBusinessTypeEnum 一致
 */
public enum BusinessType implements ITypeEnum {

    /**
     * 收支计划申报
     */
    INOUT_PLAN_APPLY("InOutPlanApply");

    private String number;

    BusinessType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
