/*
 * 财资公共库判空工具 EmptyUtil 的替身：null、空串、数 0、空集合、空 Map、空数组算空，其余对象不算空。
 * Stand-in for the treasury library's emptiness helper: null, "", zero, empty collections, maps and arrays are empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具。
 */
public class EmptyUtil {

    private EmptyUtil() {
    }

    /**
     * null、长度为 0 的字符序列、数 0（调用方以 0 表示没有主键、没有系数）、空集合、空 Map、长度为 0 的数组为空；
     * 字符串不去空白，其余对象不为空。
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Number) {
            return new BigDecimal(obj.toString()).signum() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * isEmpty 的反面。
     */
    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * isEmpty 的反面，同 isNoEmpty。
     */
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * null 或只含空白字符的字符串为空白。
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
