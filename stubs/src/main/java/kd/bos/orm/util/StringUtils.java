/*
 * 平台 ORM 字符串工具 StringUtils 的替身：空串判断与比较。
 * Stand-in for the platform's ORM string utilities.
 */
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * null 或转成文本后去掉首尾空白为空串（存储里的空文本是一个空格）。
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
