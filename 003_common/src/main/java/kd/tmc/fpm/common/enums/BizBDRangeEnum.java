/*
 * Holds one constant, SUBLEVEL, whose stored bizbdrange value equals its name; getValue returns
 * that string.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度成员映射中业务基础资料的取数范围（bizbdrange）枚举
 */
public enum BizBDRangeEnum {

    /**
     * 含下级：所选基础资料及其全部下级都映射到同一维度成员
     */
    SUBLEVEL("SUBLEVEL");

    private String value;

    BizBDRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
