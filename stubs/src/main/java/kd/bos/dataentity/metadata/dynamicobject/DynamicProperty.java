/*
 * 平台动态属性 DynamicProperty 的替身：实体类型上的一个字段，按字段种类（kind）转换赋进来的值、给出缺省值。
 * Stand-in for the platform's dynamic property: one field of a type; its kind decides how values
 * are converted on set and what a new object holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;

import org.apache.commons.beanutils.ConversionException;

public class DynamicProperty implements IDataEntityProperty {

    /** 字段种类：文本、多语言文本、整数、长整数、小数、日期、布尔、下拉、基础资料、多选基础资料、分录、多类别基础资料的类型、多类别基础资料、任意值。 */
    public static final String TEXT = "text";
    public static final String MULTILANG = "multilang";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String DECIMAL = "decimal";
    public static final String DATE = "date";
    public static final String BOOLEAN = "boolean";
    public static final String COMBO = "combo";
    public static final String BASEDATA = "basedata";
    public static final String MULBASEDATA = "mulbasedata";
    public static final String ENTRY = "entry";
    public static final String ITEMCLASSTYPE = "itemclasstype";
    public static final String ITEMCLASS = "itemclass";
    public static final String OBJECT = "object";

    private final String name;

    private String kind = OBJECT;

    private String alias;

    private LocaleString displayName;

    private Class<?> propertyType = Object.class;

    private Object defaultValue;

    private IDataEntityType parent;

    /** 基础资料、多选基础资料引用的实体编码。 */
    private String baseEntityId;

    /** 分录、多选基础资料的行类型。 */
    private DynamicObjectType itemType;

    public DynamicProperty(String name) {
        this.name = name;
        this.alias = "f" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /**
     * 字段种类（本类常量之一）。
     */
    public String getKind() {
        return kind;
    }

    /**
     * 设字段种类，同时定下值的 Java 类型。
     */
    public void setKind(String kind) {
        this.kind = kind;
        switch (kind) {
            case TEXT:
            case COMBO:
            case ITEMCLASSTYPE:
                propertyType = String.class;
                break;
            case MULTILANG:
                propertyType = OrmLocaleValue.class;
                break;
            case INTEGER:
                propertyType = Integer.class;
                break;
            case LONG:
                propertyType = Long.class;
                break;
            case DECIMAL:
                propertyType = BigDecimal.class;
                break;
            case DATE:
                propertyType = Date.class;
                break;
            case BOOLEAN:
                propertyType = Boolean.class;
                break;
            case BASEDATA:
            case ITEMCLASS:
                propertyType = DynamicObject.class;
                break;
            case MULBASEDATA:
            case ENTRY:
                propertyType = DynamicObjectCollection.class;
                break;
            default:
                propertyType = Object.class;
        }
    }

    /**
     * 按值的 Java 类型定字段种类（代码自己建的简单属性用）。
     */
    protected void setKindByType(Class<?> type) {
        String byType = OBJECT;
        if (type == String.class) {
            byType = TEXT;
        } else if (type == Integer.class || type == int.class) {
            byType = INTEGER;
        } else if (type == Long.class || type == long.class) {
            byType = LONG;
        } else if (type == BigDecimal.class) {
            byType = DECIMAL;
        } else if (type == Date.class) {
            byType = DATE;
        } else if (type == Boolean.class || type == boolean.class) {
            byType = BOOLEAN;
        }
        setKind(byType);
        if (type != null) {
            propertyType = type;
        }
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * 分录、多选基础资料的行类型。
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 是否集合字段（分录、多选基础资料）。
     */
    public boolean isCollection() {
        return ENTRY.equals(kind) || MULBASEDATA.equals(kind);
    }

    /**
     * 是否引用字段（基础资料、多类别基础资料）。
     */
    public boolean isReference() {
        return BASEDATA.equals(kind) || ITEMCLASS.equals(kind);
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    /**
     * 新数据包里本字段的值。
     */
    public Object createDefault(DynamicObject owner) {
        if (isCollection()) {
            return newCollection(owner);
        }
        if (defaultValue != null) {
            return convert(owner, defaultValue);
        }
        switch (kind) {
            case TEXT:
            case COMBO:
            case ITEMCLASSTYPE:
                return "";
            case MULTILANG:
                return new OrmLocaleValue();
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /**
     * 把赋进来的值转成本字段保存的形式；基础资料给的是 id 时从存储里取出引用的对象。
     */
    public Object convert(DynamicObject owner, Object value) {
        if (value == null) {
            // 布尔字段不存空值：赋空值得到否
            return isCollection() ? newCollection(owner) : BOOLEAN.equals(kind) ? Boolean.FALSE : null;
        }
        switch (kind) {
            case TEXT:
            case COMBO:
            case ITEMCLASSTYPE:
                if (value instanceof LocaleString) {
                    return ((LocaleString) value).getLocaleValue();
                }
                return value instanceof String ? value : String.valueOf(value);
            case MULTILANG:
                if (value instanceof OrmLocaleValue) {
                    return ((OrmLocaleValue) value).copy();
                }
                OrmLocaleValue locale = new OrmLocaleValue();
                if (value instanceof java.util.Map) {
                    for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                        locale.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                } else {
                    locale.setLocaleValue(String.valueOf(value));
                }
                return locale;
            case INTEGER:
                return toNumber(value).intValue();
            case LONG:
                return toNumber(value).longValue();
            case DECIMAL:
                return toNumber(value);
            case BOOLEAN:
                return toBoolean(value);
            case DATE:
                return toDate(value);
            case BASEDATA:
                return reference(owner, baseEntityId, value);
            case ITEMCLASS:
                return reference(owner, itemClassEntity(owner), value);
            case MULBASEDATA:
            case ENTRY:
                return toCollection(owner, value);
            default:
                return value;
        }
    }

    /**
     * 多类别基础资料引用的实体（由类型字段的值给出），没有时为 null。
     */
    protected String itemClassEntity(DynamicObject owner) {
        return null;
    }

    /**
     * 赋给数值字段的值转成数值；转不过去时同平台一样报 beanutils 的 ConversionException。
     */
    private BigDecimal toNumber(Object value) {
        try {
            return toBigDecimal(value);
        } catch (NumberFormatException e) {
            throw new ConversionException("不能把 " + value + " 转成 " + kind + "。", e);
        }
    }

    /**
     * 本集合字段的空集合。
     */
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        if (MULBASEDATA.equals(kind)) {
            return new MulBasedataDynamicObjectCollection(itemType, owner);
        }
        return new DynamicObjectCollection(itemType, owner);
    }

    private Object reference(DynamicObject owner, String entity, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        if (entity == null || entity.isEmpty()) {
            throw new KDBizException("字段 " + name + " 没有引用的实体，不能按 id 赋值。");
        }
        return DataStore.loadReference(entity, value);
    }

    private Object toCollection(DynamicObject owner, Object value) {
        DynamicObjectCollection target = newCollection(owner);
        Iterable<?> items;
        if (value instanceof Iterable) {
            items = (Iterable<?>) value;
        } else if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else {
            items = java.util.Collections.singletonList(value);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                target.add((DynamicObject) item);
            } else if (MULBASEDATA.equals(kind)) {
                // 多选基础资料给的是基础资料对象或 id：包成一行
                DynamicObject row = target.addNew();
                row.set("fbasedataid", item);
            } else {
                throw new KDBizException("分录 " + name + " 只能放它自己类型的行。");
            }
        }
        return target;
    }

    /**
     * 转成 BigDecimal，空串、null 为 0。
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                return BigDecimal.valueOf(((Number) value).doubleValue());
            }
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * 转成布尔："1"、"true" 为真。
     */
    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * 转成日期：接受日期、毫秒数和 yyyy-MM-dd[ HH:mm:ss] 文本。
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.replace("'", "").length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    // 换下一个格式
                }
            }
        }
        throw new KDBizException("不能把 " + text + " 当成日期。");
    }

    @Override
    public String toString() {
        return name;
    }
}
