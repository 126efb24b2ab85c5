/*
 * 平台 ORM 查询的替身：在内存存储上按 QFilter 找数据包，按选择的字段给出平铺的行。
 * 字段路径可经基础资料（bodysystem.number、bodysys.id）、分录、子分录和多选基础资料
 * （entryentity.amount、user.fbasedataid），分录字段也可不带分录名。选了分录（或多选基础资料）
 * 的字段时，每个分录行一行；条件里没选到的分录如平台的连接：同一分录上的全部条件须由同一行满足，
 * 有一行（各分录各一行）满足即可。
 * Stand-in for the platform's ORM queries on the in-memory store: finds objects by QFilter and
 * gives flat rows keyed by the selected names ("a.b as c" aliases), one row per entry row when an
 * entry field is selected; an entry that the filters name but the selection does not is joined once,
 * as the platform's SQL does: all conditions on it must hold on the same row, and one such row is enough.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class StoreQuery {

    private StoreQuery() {
    }

    /**
     * 选择的一项：路径（补全了分录名）与结果里的名字。
     */
    public static final class SelectItem {

        public final String path;

        public final String key;

        SelectItem(String path, String key) {
            this.path = path;
            this.key = key;
        }
    }

    /**
     * 满足全部条件的存储数据包（存储里的对象本身，只读），按放入顺序。
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> joined = filterCollections(type, filters, Collections.emptyList());
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : DataStore.storedAll(entity)) {
            if (matches(type, stored, filters, Collections.emptyMap(), joined)) {
                result.add(stored);
            }
        }
        return result;
    }

    /**
     * 条件里经过而没选到的集合（按层次排序），如平台那样连接一次。
     */
    private static List<String> filterCollections(MainEntityType type, QFilter[] filters, List<String> selected) {
        List<String> collections = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                List<QFilter> all = new ArrayList<>();
                all.add(filter);
                for (QFilter.QFilterNest nest : filter.getNests(true)) {
                    all.add(nest.getFilter());
                }
                for (QFilter f : all) {
                    if (f.getProperty() != null && !"1".equals(f.getProperty())) {
                        collectCollections(type, normalize(type, f.getProperty()), collections);
                    }
                }
            }
        }
        collections.removeAll(selected);
        collections.sort(Comparator.comparingInt(c -> c.split("\\.").length));
        return collections;
    }

    /**
     * 数据包（已绑定选到的集合行）是否满足全部条件：连接的集合各取一行，有一种取法满足即可。
     */
    private static boolean matches(MainEntityType type, DynamicObject stored, QFilter[] filters,
            Map<String, DynamicObject> binding, List<String> joined) {
        for (Map<String, DynamicObject> b : bindings(stored, binding, joined)) {
            if (QFilter.testAll(filters, path -> values(type, stored, normalize(type, path), b))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析选择的字段：逗号分隔，每项可写“路径 as 名字”或“路径 名字”。
     */
    public static List<SelectItem> parseSelect(MainEntityType type, String selectFields) {
        List<SelectItem> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("(?i)\\s+as\\s+|\\s+");
            String path = words[0];
            String key = words.length > 1 ? words[words.length - 1] : path;
            items.add(new SelectItem(normalize(type, path), key));
        }
        return items;
    }

    /**
     * 查询：满足条件的平铺行，每行按选择的名字取值；orderBy 如“number desc, id”，top 小于等于 0 为不限。
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<SelectItem> items = parseSelect(type, selectFields);
        List<String[]> orders = parseOrder(type, orderBy);
        List<String> collections = new ArrayList<>();
        for (SelectItem item : items) {
            collectCollections(type, item.path, collections);
        }
        for (String[] order : orders) {
            collectCollections(type, order[0], collections);
        }
        collections.sort(Comparator.comparingInt(c -> c.split("\\.").length));
        List<String> joined = filterCollections(type, filters, collections);

        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject stored : DataStore.storedAll(entity)) {
            for (Map<String, DynamicObject> binding : bindings(stored, Collections.emptyMap(), collections)) {
                if (matches(type, stored, filters, binding, joined)) {
                    matched.add(new Object[] {stored, binding});
                }
            }
        }
        if (!orders.isEmpty()) {
            matched.sort((a, b) -> compareRows(type, orders, a, b));
        }
        DynamicObjectType rowType = rowType(type, items);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] match : matched) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject stored = (DynamicObject) match[0];
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> binding = (Map<String, DynamicObject>) match[1];
            DynamicObject row = new DynamicObject(rowType);
            for (SelectItem item : items) {
                List<Object> values = values(type, stored, item.path, binding);
                row.set(item.key, values.isEmpty() ? null : values.get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<String[]> parseOrder(MainEntityType type, String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null) {
            return orders;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            orders.add(new String[] {normalize(type, words[0]), desc ? "desc" : "asc"});
        }
        return orders;
    }

    @SuppressWarnings("unchecked")
    private static int compareRows(MainEntityType type, List<String[]> orders, Object[] a, Object[] b) {
        for (String[] order : orders) {
            List<Object> va = values(type, (DynamicObject) a[0], order[0], (Map<String, DynamicObject>) a[1]);
            List<Object> vb = values(type, (DynamicObject) b[0], order[0], (Map<String, DynamicObject>) b[1]);
            Object x = va.isEmpty() ? null : va.get(0);
            Object y = vb.isEmpty() ? null : vb.get(0);
            int c;
            if (x == null || y == null) {
                c = x == null ? (y == null ? 0 : -1) : 1;
            } else {
                c = QFilter.compare(x, y);
            }
            if (c != 0) {
                return "desc".equals(order[1]) ? -c : c;
            }
        }
        return 0;
    }

    /**
     * 结果行的类型：每个选择的名字一个简单字段，种类随原字段（基础资料引用随所引用实体的主键，其余引用为 long，多语言为文本）。
     */
    private static DynamicObjectType rowType(MainEntityType type, List<SelectItem> items) {
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        rowType.setAlias(type.getAlias());
        for (SelectItem item : items) {
            DynamicProperty source = propertyAt(type, item.path);
            DynamicSimpleProperty prop = new DynamicSimpleProperty(item.key);
            String kind = source == null ? DynamicProperty.OBJECT : source.getKind();
            if (source != null && source.isReference() && source.getBaseEntityId() != null) {
                kind = EntityMetadataCache.getDataEntityType(source.getBaseEntityId()).getProperty("id").getKind();
            } else if (source != null && (source.isReference() || source.isCollection())) {
                kind = DynamicProperty.LONG;
            } else if (DynamicProperty.MULTILANG.equals(kind)) {
                kind = DynamicProperty.TEXT;
            }
            prop.setKind(kind);
            prop.setEnableNull(true);
            rowType.registerProperty(prop);
        }
        return rowType;
    }

    /**
     * 路径末端的字段，找不到时为 null。
     */
    private static DynamicProperty propertyAt(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType current = type;
        DynamicProperty prop = null;
        for (int i = 0; i < segs.length; i++) {
            if (current == null) {
                return null;
            }
            prop = current.getProperty(segs[i]);
            if (prop == null) {
                return null;
            }
            if (prop.isCollection()) {
                current = prop.getDynamicCollectionItemPropertyType();
            } else if (prop.isReference() && prop.getBaseEntityId() != null && i < segs.length - 1) {
                current = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
            } else {
                current = null;
            }
        }
        return prop;
    }

    /**
     * 分录字段没写分录名时补上（如 amount 补成 entryentity.amount，子分录字段补成 entryentity.subentryentity.x）。
     */
    public static String normalize(MainEntityType type, String path) {
        String first = path.split("\\.")[0];
        if (type.getProperty(first) != null) {
            return path;
        }
        String chain = entryChain(type, first);
        if (chain == null) {
            throw new KDBizException("实体 " + type.getName() + " 没有字段 " + first + "（路径 " + path + "）。");
        }
        return chain + "." + path;
    }

    private static String entryChain(DynamicObjectType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                DynamicObjectType rowType = p.getDynamicCollectionItemPropertyType();
                if (rowType.getProperty(name) != null) {
                    return p.getName();
                }
                String inner = entryChain(rowType, name);
                if (inner != null) {
                    return p.getName() + "." + inner;
                }
            }
        }
        return null;
    }

    /**
     * 路径经过的（不经基础资料的）集合字段，如 entryentity、entryentity.subentryentity、user。
     */
    private static void collectCollections(DynamicObjectType type, String path, List<String> collections) {
        String[] segs = path.split("\\.");
        DynamicObjectType current = type;
        StringBuilder prefix = new StringBuilder();
        for (String seg : segs) {
            DynamicProperty prop = current.getProperty(seg);
            if (prop == null) {
                return;
            }
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(seg);
            if (!prop.isCollection()) {
                return;
            }
            if (!collections.contains(prefix.toString())) {
                collections.add(prefix.toString());
            }
            current = prop.getDynamicCollectionItemPropertyType();
        }
    }

    /**
     * 一个数据包展开成的行：在已有的绑定上，每个集合绑定一行（集合为空时绑定 null）。
     */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject stored, Map<String, DynamicObject> base,
            List<String> collections) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>(base));
        for (String collection : collections) {
            int dot = collection.lastIndexOf('.');
            String parentPath = dot < 0 ? null : collection.substring(0, dot);
            String name = collection.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                DynamicObject owner = parentPath == null ? stored : binding.get(parentPath);
                DynamicObjectCollection rows = owner == null ? null : (DynamicObjectCollection) owner.get(name);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> b = new LinkedHashMap<>(binding);
                    b.put(collection, null);
                    next.add(b);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> b = new LinkedHashMap<>(binding);
                        b.put(collection, row);
                        next.add(b);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /**
     * 路径上的值：经绑定了的集合取绑定的行，经没绑定的集合取每一行；基础资料取存储里最新的，
     * 路径末端是引用时给主键（没有引用时为 0，所引用实体是文本主键时如平台存的为 " "，取其主键也是），
     * 多语言文本给当前语言的文本。
     */
    public static List<Object> values(DynamicObjectType type, DynamicObject object, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        walk(object, path.split("\\."), 0, "", binding, out);
        return out;
    }

    private static void walk(DynamicObject object, String[] segs, int i, String prefix, Map<String, DynamicObject> binding, List<Object> out) {
        if (object == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = object.getDataEntityType();
        DynamicProperty prop = type.getProperty(segs[i]);
        if (prop == null) {
            throw new KDBizException("实体 " + type.getName() + " 没有字段 " + segs[i] + "。");
        }
        Object value = object.get(prop);
        boolean last = i == segs.length - 1;
        String path = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        if (prop.isCollection()) {
            List<DynamicObject> rows = new ArrayList<>();
            if (binding.containsKey(path)) {
                rows.add(binding.get(path));
            } else {
                rows.addAll((DynamicObjectCollection) value);
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row == null ? null : rowValue(row));
                } else {
                    walk(row, segs, i + 1, path, binding, out);
                }
            }
            return;
        }
        if (prop.isReference()) {
            DynamicObject ref = fresh((DynamicObject) value);
            if (ref == null && textKey(prop) && (last || (i == segs.length - 2 && "id".equals(segs[i + 1])))) {
                out.add(" ");
            } else if (last) {
                out.add(ref == null ? Long.valueOf(0L) : ref.getPkValue());
            } else {
                // 经基础资料往下：集合不再按行展开
                walk(ref, segs, i + 1, path + "#ref", binding, out);
            }
            return;
        }
        if (!last) {
            throw new KDBizException("字段 " + prop.getName() + " 不是基础资料或分录，不能再往下取 " + segs[i + 1] + "。");
        }
        out.add(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
    }

    /**
     * 引用的实体是否是文本主键。
     */
    private static boolean textKey(DynamicProperty prop) {
        return prop.getBaseEntityId() != null && DynamicProperty.TEXT.equals(
                EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()).getProperty("id").getKind());
    }

    /**
     * 集合行作为值：多选基础资料行给所引用基础资料的主键，分录行给行主键。
     */
    private static Object rowValue(DynamicObject row) {
        if (row.containsProperty("fbasedataid")) {
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            return ref == null ? Long.valueOf(0L) : ref.getPkValue();
        }
        return row.getPkValue();
    }

    /**
     * 引用的基础资料在存储里的最新样子（存储里没有时用引用本身）。
     */
    private static DynamicObject fresh(DynamicObject ref) {
        if (ref == null) {
            return null;
        }
        DynamicObject stored = DataStore.stored(ref.getDataEntityType().getName(), ref.getPkValue());
        return stored == null ? ref : stored;
    }
}
