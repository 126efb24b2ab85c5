/*
 * 平台日期工具 DateUtils 的替身：按给的格式把日期、当前时间写成文本。
 * Stand-in for the platform's date utilities: formats a date, or the current time, with a pattern.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    /** 没给格式时用的格式。 */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 按格式写日期；格式取 pattern 的第一项，没给时为 yyyy-MM-dd；日期为 null 时为 null。
     */
    public static String formatDate(Date date, Object... pattern) {
        if (date == null) {
            return null;
        }
        String format = pattern != null && pattern.length > 0 && pattern[0] != null ? pattern[0].toString() : DEFAULT_PATTERN;
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 当前时间按格式写成的文本。
     */
    public static String getDate(String pattern) {
        return formatDate(new Date(), pattern);
    }
}
