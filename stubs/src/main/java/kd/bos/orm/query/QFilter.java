/*
 * 平台查询条件 QFilter 的替身：字段路径、比较符、值，加上按顺序用 and/or 接上的条件；
 * 在内存里求值（=、<>、!=、>、>=、<、<=、in、not in、like、not like、is null、is not null），
 * 字段路径的取值由调用方给（经基础资料、分录的带点路径，一个路径可有多个值，任一满足即满足）。
 * Stand-in for the platform's query filter: property path, operator and value plus and/or nested
 * filters in order, evaluated in memory; the caller supplies the values at a path (a path through
 * entries can have several values; any one satisfying the condition is enough).
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    private final boolean expressValue;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /**
     * expressValue 为真时 value 是另一个字段的路径（字段与字段比较）。
     */
    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expressValue = expressValue;
    }

    /**
     * 字段“不为空”的条件。
     */
    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * 接在本条件后的条件；deep 为真时连同它们各自接的条件一起平铺出来。
     */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (deep) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    /**
     * 只含本条件的数组。
     */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 复制（接上的条件也复制）。
     */
    public QFilter copy() {
        return fromJson(toJson());
    }

    // ---------- 求值 ----------

    /**
     * 求值：values 给出一个字段路径上的值（经集合时可多个）。
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testSelf(values);
        for (QFilterNest nest : nests) {
            if ("and".equals(nest.getOp())) {
                result = result && nest.getFilter().test(values);
            } else {
                result = result || nest.getFilter().test(values);
            }
        }
        return result;
    }

    /**
     * 多个条件同时满足。
     */
    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> values) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(values)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        if ("1".equals(property) && value != null) {
            // “1 = 1”、“1 != 1” 之类的恒真恒假条件
            return matchOne(1, value);
        }
        List<Object> actual = values.apply(property);
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        List<Object> rights = expressValue ? values.apply(String.valueOf(value)) : Collections.singletonList(value);
        for (Object left : actual) {
            for (Object right : rights) {
                if (matchOne(normalize(left), right)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchOne(Object left, Object value) {
        if (value == null && "=".equals(cp)) {
            // “= null”同 is null（如没有分录行时分录字段为空）
            return left == null;
        }
        switch (cp) {
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            case "in":
                return left != null && contains(left, value);
            case "not in":
                return left != null && !contains(left, value);
            case "like":
                return left != null && like(left, value);
            case "not like":
                return left != null && !like(left, value);
            default:
                break;
        }
        if (left == null) {
            return false;
        }
        Object right = normalize(value);
        if (right == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return compare(left, right) == 0;
            case "!=":
            case "<>":
                return compare(left, right) != 0;
            case ">":
                return compare(left, right) > 0;
            case ">=":
                return compare(left, right) >= 0;
            case "<":
                return compare(left, right) < 0;
            case "<=":
                return compare(left, right) <= 0;
            default:
                throw new KDBizException("QFilter 不认识比较符 " + cp + "。");
        }
    }

    private static boolean contains(Object left, Object value) {
        for (Object item : items(value)) {
            Object right = normalize(item);
            if (right != null && compare(left, right) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object value) {
        String pattern = String.valueOf(value);
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(left)).matches();
    }

    private static List<Object> items(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
        } else if (value != null) {
            result.add(value);
        }
        return result;
    }

    /**
     * 把值化成可比较的形式：数据包取主键、多语言文本取当前语言、枚举取名字。
     */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /**
     * 比较两个值：数值（含数字文本）按大小，日期按时刻，布尔与 1/0、true/false 相比，其余按文本。
     */
    public static int compare(Object left, Object right) {
        if (left instanceof Date || right instanceof Date) {
            Long l = millis(left);
            Long r = millis(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(bool(left), bool(right));
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null && (left instanceof Number || right instanceof Number)) {
            return l.compareTo(r);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static Long millis(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            // 日期字段与 yyyy-MM-dd[ HH:mm:ss] 文本比较时，文本按日期
            try {
                return DynamicProperty.toDate(value).getTime();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ---------- 序列化 ----------

    /**
     * 序列化成字符串（fromSerializedString 读回）。
     */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        Object v = value;
        if (v != null && v.getClass().isArray()) {
            v = items(v);
        } else if (v instanceof DynamicObject || v instanceof ILocaleString || v instanceof Enum) {
            v = normalize(v);
        }
        json.put("value", v);
        json.put("expressValue", expressValue);
        JSONArray nestArray = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest.getOp());
            n.put("filter", nest.getFilter().toJson());
            nestArray.add(n);
        }
        json.put("nests", nestArray);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"),
                json.getBooleanValue("expressValue"));
        JSONArray nestArray = json.getJSONArray("nests");
        if (nestArray != null) {
            for (Object n : nestArray) {
                Map<?, ?> nest = (Map<?, ?>) n;
                filter.nests.add(new QFilterNest(String.valueOf(nest.get("op")), fromJson((JSONObject) nest.get("filter"))));
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            Object v = value != null && (value.getClass().isArray() || value instanceof Collection) ? items(value) : value;
            text.append(' ').append(v instanceof String ? "'" + v + "'" : v);
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp().toUpperCase()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /**
     * 接在条件后的一个条件及其连接方式（and/or）。
     */
    public static class QFilterNest {

        private final String op;

        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
