/*
 * Three directions, with stored codes "In", "Out" and "Other"; getNumber returns the code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支方向（收支计划汇集单的 inoutdirection）
 * 编码与 kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum 一致
 */
public enum InoutDirectionType implements ITypeEnum {

    /**
     * 流入
     */
    IN("In"),
    /**
     * 流出
     */
    OUT("Out"),
    /**
     * 其他
     */
    OTHER("Other");

    private String number;

    InoutDirectionType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
