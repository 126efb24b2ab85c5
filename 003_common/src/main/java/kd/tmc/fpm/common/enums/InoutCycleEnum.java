/*
 * Defines the repeat cycles for income and expense schedules: each constant pairs a stored code
 * with a Calendar field, an amount added per step, and two flags that control how the day of month
 * is kept. getByCode turns a stored code into a constant and falls back to NULL. InoutCycleDay
 * binds a cycle to a target day and a repeat count. Its getExpectDate walks a caller-supplied
 * Calendar forward from a first date, using an AtomicReference as a cursor that each call moves
 * past the date it returns.
 */
package kd.tmc.fpm.common.enums;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 收支周期设置的枚举
 *
 */
public enum InoutCycleEnum {

    /**
     * Returned by getByCode when no code matches; checkInoutCycle rejects it, so getExpectDate
     * throws instead of stepping with it.
     */
    NULL("", 0, 0, false,false, new MultiLangEnumBridge("", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common")),

    /**
     * Arguments are code, Calendar field, amount per step, monthEnd and needReset. MONTH,
     * HALF_YEAR and YEAR set needReset, so the target day of month is restored after each step.
     */
    MONTH("Month", Calendar.MONTH, 1,false,true, new MultiLangEnumBridge("按月", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common")),

    WEEK("Week", Calendar.WEEK_OF_YEAR, 1,false,false, new MultiLangEnumBridge("按周", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common")),

    DAY("Day", Calendar.DAY_OF_YEAR, 1,false,false, new MultiLangEnumBridge("按日", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common")),

    HALF_YEAR("HalfYear", Calendar.MONTH, 6,false,true, new MultiLangEnumBridge("按半年", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common")),

    YEAR("Year", Calendar.YEAR, 1,false,true, new MultiLangEnumBridge("按年", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;
    /**
     * 重复类型，取Calendar的字段常量。
     */
    private int type;
    /**
     * 每个周期在该字段上增加的数量。
     */
    private int period;
    /**
     * 是否按月底
     */
    private boolean monthEnd;
    /**
     * 非月底是否需要重置归位
     */
    private boolean needReset;

    InoutCycleEnum(String code, int type, int period, boolean monthEnd, boolean needReset, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.period = period;
        this.monthEnd = monthEnd;
        this.needReset = needReset;
    }

    public String getCode() {
        return this.code;
    }

    public MultiLangEnumBridge getName() {
        return this.name;
    }

    public int getType() {
        return type;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isMonthEnd() {
        return monthEnd;
    }

    public boolean isNeedReset() {
        return needReset;
    }

    /**
     * Scans every constant with an exact, case-sensitive match. A null or unknown code yields NULL
     * rather than null, so callers must treat NULL as invalid.
     */
    public static InoutCycleEnum getByCode(String code) {
        InoutCycleEnum[] values = InoutCycleEnum.values();
        for (InoutCycleEnum val : values) {
            if (StringUtils.equals(val.getCode(), code)) {
                return val;
            }
        }
        return InoutCycleEnum.NULL;
    }


    /**
     * 收支周期及其日期、重复次数的组合
     */
    public final static class InoutCycleDay {
        private InoutCycleEnum inoutCycleEnum;
        private int day;
        /**
         * Number of times the cycle amount is applied per step, so MONTH with 3 moves three months
         * per pass.
         */
        private int repeatCycle;

        public InoutCycleDay(InoutCycleEnum inoutCycleEnum, int day, int repeatCycle) {
            this.inoutCycleEnum = inoutCycleEnum;
            this.day = day;
            this.repeatCycle = repeatCycle;
        }

        public InoutCycleEnum getInoutCycleEnum() {
            return inoutCycleEnum;
        }

        public void setInoutCycleEnum(InoutCycleEnum inoutCycleEnum) {
            this.inoutCycleEnum = inoutCycleEnum;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getRepeatCycle() {
            return repeatCycle;
        }

        public void setRepeatCycle(int repeatCycle) {
            this.repeatCycle = repeatCycle;
        }

        /**
         * 根据周期从首次日期起推算不早于当前日期的下一个计划日期，
         * 并把currentDateRef推进到所返回日期的下一天。
         */
        public Date getExpectDate(Date firstDate, AtomicReference<Date> currentDateRef, Calendar calendar) {
            // Throws KDBizException for the NULL cycle before the calendar or the cursor is
            // touched.
            checkInoutCycle();
            Date currentDate = currentDateRef.get();
            // 比较并定位到当前日期的那一个
            calendar.setTime(firstDate);
            boolean monthEnd = inoutCycleEnum.isMonthEnd();
            boolean isMonthEnd = false;
            // Probes whether firstDate is its month's last day by adding a day and checking
            // whether the month changed, e.g. 30 Apr becomes 1 May; it then steps back onto
            // firstDate.
            if (monthEnd) {
                int month = calendar.get(Calendar.MONTH);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                int nextMonth = calendar.get(Calendar.MONTH);
                if (month != nextMonth) {
                    isMonthEnd = true;
                }
                calendar.add(Calendar.DAY_OF_MONTH, -1);//返回最开始的位置。
            }
            // 1、首次日期不早于当前日期，直接返回首次日期
            if (firstDate.compareTo(currentDate) >= 0) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                currentDateRef.set(calendar.getTime());
                return firstDate;
            }
            // 2、按周期推进，直到不早于当前日期
            int type = inoutCycleEnum.getType();
            int period = inoutCycleEnum.getPeriod();
            // Runs while the calendar is strictly before the cursor, moving period times
            // repeatCycle units per pass; HALF_YEAR with repeatCycle 2 moves 12 months each pass.
            while (currentDate.after(calendar.getTime())) {
                for (int i = 0; i < repeatCycle; i++) {
                    calendar.add(type, period);
                }
                // The day is set right on each step, so the date compared above is the one
                // returned. Keeps a month-end schedule on the last day of whichever month was reached.
                if (isMonthEnd) {
                    calendar.add(Calendar.MONTH, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                // 2.1如果选项为非月底，并且分录上具体的月份，不具备对应的日期，需要纠偏。
                notMonthEnd(calendar);
            }
            Date nextTime = calendar.getTime();
            // 当前时间置为下一天,避免时间的变化导致返回的执行时间都是一样
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            currentDateRef.set(calendar.getTime());
            return nextTime;
        }

        /**
         * Runs only for needReset cycles without monthEnd. Calendar.add clamps to a short month's
         * last day, so this moves to the last day of the month reached, then restores day if it
         * fits. With day 31 and MONTH from 31 Jan 2023, the first step gives 28 Feb, which stays
         * because 28 < 31; the next gives 28 Mar, and 31 >= 31 restores 31 Mar.
         */
        private void notMonthEnd(Calendar calendar) {
            if (this.inoutCycleEnum.monthEnd) {
                return;
            }
            if (!this.inoutCycleEnum.isNeedReset()) {
                return;
            }
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int lastDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            if (lastDayOfMonth >= this.day) {
                calendar.set(Calendar.DAY_OF_MONTH, this.day);
            }
        }

        private void checkInoutCycle() {
            if (this.inoutCycleEnum == InoutCycleEnum.NULL) {
                throw new KDBizException(ResManager.loadKDString("无效的收支周期", "CronPlanTemplateEdit_1", "tmc-fpm-formplugin"));
            }
        }
    }
}
