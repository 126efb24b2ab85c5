package kd.tmc.fpm.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具类
 */
public class DateTimeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * 按“yyyy-MM-dd”格式化日期，只保留年月日，同一天的不同时刻得到相同结果
     * @param date 日期
     * @return 如 2024-03-05
     */
    public static String formatDate(Date date) {
        // SimpleDateFormat is not thread-safe, so each call uses its own instance.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}
