/*
 * Subject flows with the codes stored in flow: BALANCE gives "A", IN "B", OUT "C".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划科目流向（科目成员的 flow）
 * 编码与 FlowType 相同
 */
public enum SubjectFlowType implements ITypeEnum {

    /**
     * 余额
     */
    BALANCE("A"),
    /**
     * 流入
     */
    IN("B"),
    /**
     * 流出
     */
    OUT("C");

    private String number;

    SubjectFlowType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
