/*
 * Data types of dimension members, each with an upper-case code; getDimsionByNumber turns a stored
 * datatype back into a constant.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度成员的数据类型
 * 主维度均为维度成员；明细维度按明细计划字段的数据类型（datatype）取值，
 * 除维度成员外的常量名与 ReportCellType 一一对应
 */
public enum MemberType {

    /**
     * 维度成员
     */
    DIM_MEMBER("DIMMEMBER"),
    /**
     * 基础资料
     */
    BASE_DATA("BASEDATA"),
    /**
     * 多选基础资料
     */
    MUTI_BASE_DATA("MUTIBASEDATA"),
    /**
     * 文本
     */
    TEXT("TEXT"),
    /**
     * 日期
     */
    DATE("DATE"),
    /**
     * 金额
     */
    AMOUNT("AMOUNT"),
    /**
     * 枚举
     */
    ENUM("ENUM");

    private String number;

    MemberType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans all constants and compares codes without regard to case, so "basedata" gives
     * BASE_DATA. Null or an unknown code gives null.
     */
    public static MemberType getDimsionByNumber(String number) {
        for (MemberType mt : values()) {
            if (mt.getNumber().equalsIgnoreCase(number)) {
                return mt;
            }
        }
        return null;
    }
}
