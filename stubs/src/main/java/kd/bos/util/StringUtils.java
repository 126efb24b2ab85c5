/*
 * 平台字符串工具 kd.bos.util.StringUtils 的替身：空串判断。
 * Stand-in for the platform's kd.bos.util string utilities: emptiness checks.
 */
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
