/*
 * Lists the arithmetic operators, each with a multilingual name and the symbol used as its value.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 运算符号枚举
 *
 */
public enum OperationSymbolEnum {

    ADD(new MultiLangEnumBridge("加法", "OperationSymbolEnum_01", "tmc-fpm-common"), "+"),
    SUBTRACT(new MultiLangEnumBridge("减法", "OperationSymbolEnum_02", "tmc-fpm-common"), "-");

    private MultiLangEnumBridge name = null;
    private String value = null;

    OperationSymbolEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Builds a new array of symbols in declaration order, giving {"+", "-"}. Callers may change it
     * without affecting the enum.
     */
    public static String[] getValueOfAllElement() {
        OperationSymbolEnum[] enums = values();
        String[] names = new String[enums.length];
        int i = 0;
        for (OperationSymbolEnum operationSymbolEnum : enums) {
            names[i++] = operationSymbolEnum.getValue();
        }
        return names;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
