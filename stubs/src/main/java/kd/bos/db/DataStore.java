/*
 * 平台数据库的替身：所有实体共用的一个内存存储。存取都复制，调用方拿不到存储里的对象；
 * id 来自计数器；基础资料引用在读出时按 id 从存储里刷新；小数、文本、下拉列存进的 null 读出为 0、空串（库里这些列不存空值）；
 * 小数列如平台的库定长 10 位小数，存进的值按四舍五入到这一精度；
 * id 是 Long：fastjson 读回 Object 位置的整数为 Long（平台的 id 都超出 int 范围）。运行器、测试经这里放数据、清空、
 * 看哪些对象变了，也可按 JSON 放入、取出数据包。元数据给了表名的实体按表存放：共用一张表的实体
 * （如 fpm_member 与 fpm_membersubject）看到同一批数据，读出时转成所读实体的类型。
 * Stand-in for the platform's database: one in-memory store for every entity. Reads and writes
 * copy, so callers never share an object with the store; ids come from a counter; base data
 * references are refreshed from the store on load; a null saved in a decimal, text or combo column
 * reads back as 0 or "" (the database keeps no nulls there); decimal columns keep the platform's fixed
 * scale of 10 places, a value saved rounded to it (half up); ids are Long: fastjson reads an integer
 * back into an Object slot as Long (the platform's ids are all beyond the int range). Runners and
 * tests put data, reset, see what changed, and convert objects from and to JSON here. Entities whose metadata names a table are kept
 * by table: entities sharing a table see the same rows, converted to the entity read on the way out.
 */
package kd.bos.db;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaObjectDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public final class DataStore {

    /** 计数器的起点：在它之下的 id 留给场景数据自己写。 */
    public static final long FIRST_ID = 1_000_000L;

    /** 平台的库里小数列的小数位数。 */
    private static final int DECIMAL_SCALE = 10;

    /** 读出时基础资料引用往下刷新的层数。 */
    private static final int REFERENCE_DEPTH = 3;

    /** 表（元数据没给表名时为实体）到它的数据包。 */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    /** 变更记录：“表#id”到“实体#id”。 */
    private static final Map<String, String> CHANGED = new LinkedHashMap<>();

    private static long counter = FIRST_ID;

    static {
        // 平台的主键、基础资料 id 都超出 int 的范围：代码自己用 fastjson 把 id 写成文本再读回 Object 位置（如表单参数里的
        // 主键列表）时得到 Long；场景里写的 id 再小，读回的也是 Long
        ParserConfig.getGlobalInstance().putDeserializer(Object.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                Object value = JavaObjectDeserializer.instance.deserialze(parser, type, fieldName);
                // Unlike fastjson's default, which returns a JSON integer that fits in an int as
                // Integer, this deserializer widens it to Long. It is registered on the global
                // ParserConfig, so once this class is loaded it applies to every parse into an
                // Object slot in the process, not only to store data.
                return (T) (value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }

            @Override
            public int getFastMatchToken() {
                return JavaObjectDeserializer.instance.getFastMatchToken();
            }
        });
    }

    private DataStore() {
    }

    /**
     * 清空存储、变更记录和 id 计数器（测试之间用）。
     */
    public static synchronized void reset() {
        TABLES.clear();
        CHANGED.clear();
        counter = FIRST_ID;
    }

    /**
     * 下一个 id。
     */
    public static synchronized long nextId() {
        return ++counter;
    }

    /**
     * 把 id 统一成存储的键：数值为 Long，其余为字符串。
     */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            return key(((DynamicObject) id).getPkValue());
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static boolean isEmptyId(Object id) {
        Object key = key(id);
        return key == null || Long.valueOf(0L).equals(key) || "".equals(key);
    }

    /**
     * 保存：给没有 id 的数据包和分录行分配 id、行号，再放一份复制进存储；数据包本身标成已在库中。
     */
    public static synchronized void save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        assignIds(object);
        Object key = key(object.getPkValue());
        if (key instanceof Long && (Long) key > counter) {
            counter = (Long) key;
        }
        DynamicObject copy = copy(object, Integer.MAX_VALUE, new IdentityHashMap<>());
        copy.getDataEntityState().setFromDatabase(true);
        TABLES.computeIfAbsent(table(entity), e -> new LinkedHashMap<>()).put(key, copy);
        markChanged(entity, key);
        object.getDataEntityState().setFromDatabase(true);
    }

    private static void assignIds(DynamicObject object) {
        DynamicProperty pk = object.getDataEntityType().getProperty("id");
        if (pk != null && isEmptyId(object.get(pk))) {
            object.set(pk, nextId());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (!DynamicProperty.ENTRY.equals(p.getKind())) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) object.get(p);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicProperty seq = row.getDataEntityType().getProperty("seq");
                if (seq != null && row.getInt("seq") == 0) {
                    row.set(seq, i + 1);
                }
                assignIds(row);
            }
        }
    }

    /**
     * 按 id 读一份复制，没有时返回 null。
     */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : loadCopy(stored);
    }

    /**
     * 一个实体的全部数据包（复制），按放入的顺序。
     */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : storedAll(entity)) {
            result.add(loadCopy(stored));
        }
        return result;
    }

    private static DynamicObject loadCopy(DynamicObject stored) {
        DynamicObject copy = copy(stored, 0, new IdentityHashMap<>());
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /**
     * 存储里的数据包本身（只读用：查询引擎在上面求值），没有时为 null。
     */
    public static synchronized DynamicObject stored(String entity, Object id) {
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        return table == null ? null : as(entity, table.get(key(id)));
    }

    /**
     * 存储里一个实体的全部数据包本身（只读用）。
     */
    public static synchronized Collection<DynamicObject> storedAll(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        List<DynamicObject> result = new ArrayList<>();
        if (table != null) {
            for (DynamicObject stored : table.values()) {
                result.add(as(entity, stored));
            }
        }
        return result;
    }

    /**
     * 存储里有数据的实体（共用一张表的只给其中一个）。
     */
    public static synchronized Set<String> entities() {
        Set<String> result = new LinkedHashSet<>();
        for (Map<Object, DynamicObject> table : TABLES.values()) {
            if (!table.isEmpty()) {
                result.add(table.values().iterator().next().getDataEntityType().getName());
            }
        }
        return result;
    }

    /**
     * 实体存放的表：元数据给了表名时为表名，否则为实体本身。
     */
    private static String table(String entity) {
        try {
            String table = EntityMetadataCache.getDataEntityType(entity).getMetadata().getString("table");
            return table == null ? entity : table.toLowerCase();
        } catch (KDBizException e) {
            return entity;
        }
    }

    /**
     * 共用一张表的另一实体存的数据包转成所读实体的类型：同名的简单字段照搬，基础资料引用换成字段所引实体、
     * 只带 id（读出时从存储里补全）；分录不搬（共用表的实体都没有分录）。
     */
    private static DynamicObject as(String entity, DynamicObject stored) {
        if (stored == null || entity.equals(stored.getDataEntityType().getName())) {
            return stored;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject target = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            DynamicProperty source = stored.getDataEntityType().getProperty(p.getName());
            if (source == null || !p.getKind().equals(source.getKind())) {
                continue;
            }
            Object value = stored.get(source);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            if (value instanceof DynamicObject && DynamicProperty.BASEDATA.equals(p.getKind())) {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(p.getBaseEntityId()));
                ref.setPkValue(((DynamicObject) value).getPkValue());
                value = ref;
            }
            target.setRaw(p, value);
        }
        target.getDataEntityState().setFromDatabase(true);
        return target;
    }

    /**
     * 删除；返回是否删掉了。
     */
    public static synchronized boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        Object key = key(id);
        if (table == null || table.remove(key) == null) {
            return false;
        }
        markChanged(entity, key);
        return true;
    }

    /**
     * 基础资料字段按 id 赋值时引用的数据包：存储里有时给一份复制，没有时给只带 id 的数据包
     * （存储里后放进来的数据在下次读出时补全）。
     */
    public static synchronized DynamicObject loadReference(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        if (stored != null) {
            return loadCopy(stored);
        }
        DynamicObject placeholder = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        placeholder.setPkValue(key(id));
        return placeholder;
    }

    /**
     * 自上次 clearChanged（或 reset）以来保存、改过或删除的数据包，键为“实体#id”；已删除的值为 null。
     */
    public static synchronized Map<String, DynamicObject> changed() {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        for (String item : CHANGED.values()) {
            int sharp = item.lastIndexOf('#');
            result.put(item, load(item.substring(0, sharp), item.substring(sharp + 1)));
        }
        return result;
    }

    /**
     * 清掉变更记录。
     */
    public static synchronized void clearChanged() {
        CHANGED.clear();
    }

    /**
     * 存储当前内容的快照（事务开始时取；存储里的数据包只整体替换、不就地改，所以浅复制即可）。
     */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        return copy;
    }

    /**
     * 回到快照时的内容（事务回滚）。
     */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    /**
     * 记一笔变更（直接改存储的语句用）。
     */
    static synchronized void markChanged(String entity, Object id) {
        CHANGED.put(table(entity) + "#" + key(id), entity + "#" + key(id));
    }

    /**
     * 深复制；基础资料引用按 id 从存储里取最新的，往下 depth 层后只复制自身。
     */
    private static DynamicObject copy(DynamicObject source, int depth, IdentityHashMap<DynamicObject, DynamicObject> done) {
        DynamicObject existing = done.get(source);
        if (existing != null) {
            return existing;
        }
        DynamicObjectType type = source.getDataEntityType();
        DynamicObject target = new DynamicObject(type);
        done.put(source, target);
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            Object value = source.get(p);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = p.newCollection(target);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, depth, done));
                }
                target.setRaw(p, rows);
            } else if (value instanceof DynamicObject) {
                target.setRaw(p, copyReference((DynamicObject) value, depth, done));
            } else if (value instanceof OrmLocaleValue) {
                target.setRaw(p, ((OrmLocaleValue) value).copy());
            } else if (value instanceof Date) {
                target.setRaw(p, new Date(((Date) value).getTime()));
            } else if (DynamicProperty.DECIMAL.equals(p.getKind())) {
                // 小数列定长 10 位小数：存进的值四舍五入到这一精度，null 为 0
                target.setRaw(p, DynamicProperty.toBigDecimal(value).setScale(DECIMAL_SCALE, RoundingMode.HALF_UP));
            } else {
                target.setRaw(p, value == null ? columnValue(p) : value);
            }
        }
        return target;
    }

    /**
     * 库里不存空值的列存进去的 null 读出来的样子：文本、下拉列为空串（小数列见 copy）；其余列仍为 null。
     */
    private static Object columnValue(DynamicProperty p) {
        switch (p.getKind()) {
            case DynamicProperty.TEXT:
            case DynamicProperty.COMBO:
            case DynamicProperty.ITEMCLASSTYPE:
                return "";
            default:
                return null;
        }
    }

    private static DynamicObject copyReference(DynamicObject value, int depth, IdentityHashMap<DynamicObject, DynamicObject> done) {
        if (depth >= REFERENCE_DEPTH) {
            // 存入存储时、或读出到了层数：只留 id 和自身的简单字段
            DynamicObject idOnly = new DynamicObject(value.getDataEntityType());
            idOnly.setPkValue(value.getPkValue());
            for (IDataEntityProperty property : value.getDataEntityType().getProperties()) {
                DynamicProperty p = (DynamicProperty) property;
                Object v = value.get(p);
                if (!(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                    idOnly.setRaw(p, v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).copy() : v);
                }
            }
            return idOnly;
        }
        DynamicObject fresh = stored(value.getDataEntityType().getName(), value.getPkValue());
        return copy(fresh == null ? value : fresh, depth + 1, new IdentityHashMap<>(done));
    }

    // ---------- JSON ----------

    /**
     * 由 JSON（字段标识到值的表）建数据包：分录为行表的数组，基础资料为 id 或带 id 的表，
     * 多选基础资料为 id 的数组，日期为 yyyy-MM-dd[ HH:mm:ss]。
     */
    public static DynamicObject fromJson(String entity, Map<String, Object> json) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(object, json);
        return object;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject object, Map<String, Object> json) {
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            DynamicProperty p = type.getProperty(entry.getKey());
            if (p == null) {
                throw new KDBizException("实体 " + type.getName() + " 没有字段 " + entry.getKey() + "。");
            }
            Object value = entry.getValue();
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(p);
                for (Object row : (Collection<Object>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (p.isReference() && value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                object.set(p, ref.get("id"));
            } else if (DynamicProperty.MULBASEDATA.equals(p.getKind())) {
                List<Object> ids = new ArrayList<>();
                for (Object item : (Collection<Object>) value) {
                    ids.add(item instanceof Map ? ((Map<String, Object>) item).get("id") : item);
                }
                object.set(p, ids);
            } else {
                object.set(p, value);
            }
        }
    }

    /**
     * 数据包转 JSON：基础资料只写 id（多选基础资料为 id 的数组），分录为行的数组，日期为文本。
     */
    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            Object value = object.get(p);
            if (DynamicProperty.MULBASEDATA.equals(p.getKind())) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject ref = row.getDynamicObject("fbasedataid");
                    ids.add(ref == null ? null : ref.getPkValue());
                }
                json.put(p.getName(), ids);
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                json.put(p.getName(), rows);
            } else if (value instanceof DynamicObject) {
                json.put(p.getName(), ((DynamicObject) value).getPkValue());
            } else if (value instanceof OrmLocaleValue) {
                json.put(p.getName(), ((OrmLocaleValue) value).getLocaleValue());
            } else if (value instanceof Date) {
                json.put(p.getName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
            } else if (value instanceof BigDecimal) {
                json.put(p.getName(), ((BigDecimal) value).stripTrailingZeros().toPlainString());
            } else {
                json.put(p.getName(), value);
            }
        }
        return json;
    }
}
