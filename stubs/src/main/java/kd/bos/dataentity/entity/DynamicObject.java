/*
 * 平台动态数据包 DynamicObject 的替身：记着自己的类型和各字段的值。分录字段的值是行的集合，
 * 基础资料字段的值是引用的数据包（按 id 赋值时从内存存储里取出）。取值可走带点的路径，
 * 如 bodysys.id、bodysystem.number（经基础资料字段）。
 * Stand-in for the platform's dynamic object: its type and field values. An entry field holds a
 * collection of rows, a base data field the referenced object (loaded from the in-memory store when
 * set with an id). Values can be read along dotted paths through base data fields.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<DynamicProperty, Object> values = new LinkedHashMap<>();

    private final DataEntityState dataEntityState = new DataEntityState();

    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        if (type == null) {
            throw new KDBizException("DynamicObject 需要实体类型。");
        }
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, boolean lazy) {
        this(type);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /**
     * 外层数据包（分录行的单据头），主数据包为 null。
     */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        // This looks the key up by the field name id, while the platform reads it through the
        // type's primary key property.
        DynamicProperty pk = type.getProperty("id");
        return pk == null ? null : get(pk);
    }

    public void setPkValue(Object pkValue) {
        set("id", pkValue);
    }

    /**
     * 类型上是否有这个字段。
     */
    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /**
     * 开始成批赋值（这里赋值即时生效，无需准备）。
     */
    public void beginInit() {
        // 值总是即时写入，没有要准备的
    }

    /**
     * 结束成批赋值。
     */
    public void endInit() {
        // 值总是即时写入，没有要收尾的
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        if (!values.containsKey(p)) {
            values.put(p, p.createDefault(this));
        }
        return values.get(p);
    }

    /**
     * 按字段标识取值；标识带点时经基础资料字段逐段往下取（中途为空则为 null）。
     */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new KDBizException("实体 " + type.getName() + " 没有字段 " + name + "。");
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = (DynamicProperty) property;
        values.put(p, p.convert(this, value));
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDBizException("实体 " + type.getName() + " 没有字段 " + name + "。");
        }
        set(property, value);
    }

    /**
     * 不经转换直接放值。
     */
    public void setRaw(DynamicProperty property, Object value) {
        values.put(property, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return DynamicProperty.toBigDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toDate(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<DynamicProperty, Object> entry : values.entrySet()) {
            if (!first) {
                text.append(", ");
            }
            first = false;
            Object value = entry.getValue();
            text.append(entry.getKey().getName()).append('=');
            text.append(value instanceof DynamicObject ? "#" + ((DynamicObject) value).getPkValue() : value);
        }
        return text.append('}').toString();
    }
}
