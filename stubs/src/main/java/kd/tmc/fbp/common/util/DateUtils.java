/*
 * 财资公共库日期工具 DateUtils 的替身：按日历做日期的加减、月初月末、格式化与解析。
 * Stand-in for the treasury library's date helper: calendar arithmetic, month bounds, formatting and parsing.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当前日期（时分秒毫秒为 0）。
     */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    /**
     * 当前时间（含时分秒）。
     */
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * 把日期规整到一天的开始（00:00:00.000）或结束（23:59:59.999）。
     *
     * @param date       日期
     * @param isDayStart true 取当天开始，false 取当天结束
     */
    public static Date getDataFormat(Date date, boolean isDayStart) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (isDayStart) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTime();
    }

    /**
     * 两个日期相差的自然日数（endDate 减 startDate，只看日期不看时分秒），例如 1 月 1 日到 1 月 3 日为 2。
     */
    public static int getDiffDays(Date startDate, Date endDate) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
    }

    /**
     * 当月第一天（00:00）。
     */
    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    /**
     * 所在月的第一天（00:00）。
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 所在月的最后一天（00:00）。
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * days 天之前的日期，时分秒不变。
     */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /**
     * days 天之后的日期，时分秒不变。
     */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * months 个月之前的日期；目标月没有这一天时取该月最后一天。
     */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /**
     * years 年之前的日期。
     */
    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    /**
     * years 年之后的日期。
     */
    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 日期所在的年份。
     */
    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 按格式把日期转成文本，日期为 null 时返回 null。
     */
    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析文本，文本为空或不合格式时返回 null。
     */
    public static Date stringToDate(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(date));
        return calendar;
    }

    private static Date truncate(Date date) {
        return getDataFormat(date, true);
    }

    private static LocalDate toLocalDate(Date date) {
        // java.sql.Date 不支持 toInstant，先转成 java.util.Date
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
