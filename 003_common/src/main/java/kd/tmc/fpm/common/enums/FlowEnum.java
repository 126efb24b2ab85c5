/*
 * Five flow constants coded with the single letters "A" to "E" in declaration order. Records and
 * filters hold the letter, so parsing must match on getValue, not on the constant name. getName
 * resolves the display text through the bridge on each call.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 科目流向枚举
 * 取值用作报表查询条件“流向”（flow）的选项值和虚拟科目流向维度成员的编码；
 * 余额、流入、流出、不限的取值与 kd.tmc.fpm.business.domain.enums.FlowType 的编码一致
 */
public enum FlowEnum {

    /**
     * 余额
     */
    BALANCE("A", new MultiLangEnumBridge("余额", "FlowEnum_0", "tmc-fpm-common")),
    /**
     * 流入
     */
    INFLOW("B", new MultiLangEnumBridge("流入", "FlowEnum_1", "tmc-fpm-common")),
    /**
     * 流出
     */
    OUTFLOW("C", new MultiLangEnumBridge("流出", "FlowEnum_2", "tmc-fpm-common")),
    /**
     * 不限
     */
    NONLIMIT("D", new MultiLangEnumBridge("不限", "FlowEnum_3", "tmc-fpm-common")),
    /**
     * 净流入：流入 - 流出
     */
    NETINFLOW("E", new MultiLangEnumBridge("净流入", "FlowEnum_4", "tmc-fpm-common"));

    private String value;
    private MultiLangEnumBridge name;

    FlowEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * This returns resolved text, so the result depends on the bridge's current description, not
     * on the code.
     */
    public String getName() {
        return name.getDescription();
    }
}
