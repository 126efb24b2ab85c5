/*
 * 平台反射工具 ReflectionUtils 的替身：让私有字段可访问。
 * Stand-in for the platform's reflection utilities: makes a field accessible.
 */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
