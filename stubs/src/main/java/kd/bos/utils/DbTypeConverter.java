/*
 * 平台数据库类型转换 DbTypeConverter 的替身：把值转成给定数据库类型（java.sql.Types）对应的 Java 值。
 * Stand-in for the platform's db type converter: converts a value to the Java value of a
 * java.sql.Types type.
 */
package kd.bos.utils;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DbTypeConverter {

    private DbTypeConverter() {
    }

    /**
     * 转换；值为 null、类型不认识或值转不成该类型时原样返回。
     */
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            return convert(dbType, value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static Object convert(int dbType, Object value) {
        switch (dbType) {
            case Types.BIGINT:
                return DynamicProperty.toBigDecimal(value).longValue();
            case Types.INTEGER:
            case Types.SMALLINT:
                return DynamicProperty.toBigDecimal(value).intValue();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DynamicProperty.toBigDecimal(value);
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
                return value.toString();
            default:
                return value;
        }
    }
}
