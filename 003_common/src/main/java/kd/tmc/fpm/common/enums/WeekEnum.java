/*
 * Maps each selectable week start day, coded "1" to "7" from Monday to Sunday, to its Calendar
 * day-of-week value and to the value of the day before. Lookup by code falls back to Monday, so
 * callers always receive a constant.
 */
package kd.tmc.fpm.common.enums;

import java.util.Calendar;

/**
 * 周期间的每周开始日（startnode）枚举
 * weekVal 为 Calendar.DAY_OF_WEEK 的取值，preWeekVal 为其前一天的取值
 */
public enum WeekEnum {

    /**
     * 周一
     */
    MONDAY("1", Calendar.MONDAY, Calendar.SUNDAY),
    /**
     * 周二
     */
    TUESDAY("2", Calendar.TUESDAY, Calendar.MONDAY),
    /**
     * 周三
     */
    WEDNESDAY("3", Calendar.WEDNESDAY, Calendar.TUESDAY),
    /**
     * 周四
     */
    THURSDAY("4", Calendar.THURSDAY, Calendar.WEDNESDAY),
    /**
     * 周五
     */
    FRIDAY("5", Calendar.FRIDAY, Calendar.THURSDAY),
    /**
     * 周六
     */
    SATURDAY("6", Calendar.SATURDAY, Calendar.FRIDAY),
    /**
     * 周日
     */
    SUNDAY("7", Calendar.SUNDAY, Calendar.SATURDAY);

    private String code;
    private int weekVal;
    private int preWeekVal;

    WeekEnum(String code, int weekVal, int preWeekVal) {
        this.code = code;
        this.weekVal = weekVal;
        this.preWeekVal = preWeekVal;
    }

    public int getWeekVal() {
        return weekVal;
    }

    public int getPreWeekVal() {
        return preWeekVal;
    }

    /**
     * 按编码取开始日。未选开始日（如按月生成周时界面不显示开始日）或编码未匹配时按周一开始
     */
    public static WeekEnum getWeekEnumByCode(String code) {
        for (WeekEnum weekEnum : values()) {
            // The constant's code is the receiver of equals, so a null argument matches nothing
            // and falls through to MONDAY instead of throwing.
            if (weekEnum.code.equals(code)) {
                return weekEnum;
            }
        }
        return MONDAY;
    }
}
