/*
 * 平台数据库访问 DB 的替身：id 来自内存存储的计数器；executeBatch 在内存存储上执行代码自己的
 * “update <表> set f<字段>=?[, ...] where fentryid=?|fid=?” 语句，表按元数据里的表名找到实体或分录。
 * Stand-in for the platform's database access: ids from the store's counter; executeBatch runs the
 * code's own "update <table> set f<field>=? where fentryid=?" statements on the in-memory store,
 * the table found by its name in the metadata.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public final class DB {

    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*");

    private DB() {
    }

    public static long genLongId(String table) {
        return DataStore.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }

    /**
     * 成批执行一条 update 语句，每组参数一次；返回每次改到的行数。
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        // The route argument is never read here. The platform picks the database from it, while
        // this stub searches every stored entity and its entry rows for a table name that matches.
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new KDBizException("内存存储只执行 update <表> set f<字段>=? where <主键列>=? 形式的语句：" + sql);
        }
        String table = m.group(1);
        List<String> columns = new ArrayList<>();
        for (String assignment : m.group(2).split(",")) {
            String[] parts = assignment.split("=");
            if (parts.length != 2 || !"?".equals(parts[1].trim())) {
                throw new KDBizException("内存存储只执行 set 列=? 形式的赋值：" + sql);
            }
            columns.add(parts[0].trim());
        }
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < paramsList.size(); i++) {
            Object[] params = paramsList.get(i);
            counts[i] = update(table, columns, params);
        }
        return counts;
    }

    private static int update(String table, List<String> columns, Object[] params) {
        Object id = params[columns.size()];
        int count = 0;
        for (String entity : DataStore.entities()) {
            for (DynamicObject stored : DataStore.storedAll(entity)) {
                DynamicObject copy = DataStore.load(entity, stored.getPkValue());
                if (apply(copy, table, columns, params, id)) {
                    DataStore.save(copy);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 在数据包（或其分录行）里找表名相符、主键为 id 的那一行，给各列赋值。
     */
    private static boolean apply(DynamicObject object, String table, List<String> columns, Object[] params, Object id) {
        DynamicObjectType type = object.getDataEntityType();
        if (table.equalsIgnoreCase(type.getAlias()) && DataStore.key(id).equals(DataStore.key(object.getPkValue()))) {
            for (int c = 0; c < columns.size(); c++) {
                object.set(column(type, columns.get(c)), params[c]);
            }
            return true;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(p)) {
                    if (apply(row, table, columns, params, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static DynamicProperty column(DynamicObjectType type, String column) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (column.equalsIgnoreCase(property.getAlias())) {
                return (DynamicProperty) property;
            }
        }
        throw new KDBizException("表 " + type.getAlias() + " 没有列 " + column + "。");
    }
}
