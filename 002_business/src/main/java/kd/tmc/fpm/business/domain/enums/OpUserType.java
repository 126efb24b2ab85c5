/*
 * Each code is the entity id of the base data that a counterparty belongs to; getNumber on
 * SUPPLIER returns "bd_supplier".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 对方单位类型（收支计划汇集单的 opusertype）
 * 编码为对方单位所属基础资料的实体标识，与明细维度“对方单位类型”的可选项一致
 */
public enum OpUserType implements ITypeEnum {

    /**
     * 客户
     */
    CUSTOMER("bd_customer"),
    /**
     * 供应商
     */
    SUPPLIER("bd_supplier"),
    /**
     * 职员
     */
    USER("bos_user"),
    /**
     * 公司
     */
    ORG("bos_org");

    private String number;

    OpUserType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
