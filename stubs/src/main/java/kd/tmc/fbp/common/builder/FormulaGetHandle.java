/*
 * 财资公共库公式取值处理器 FormulaGetHandle 的替身：在源单上算一条公式（条件或计算式）的值。支持字段路径
 * （如 billstatus、org.number、entryentity.amount）、数字、'文本'/"文本"、true/false/null、括号、+ - * /、
 * = == != <> > >= < <=、like、in (...)、is null、and/or/not（及 && || !）。经分录的路径取到多个值：比较时任一行
 * 满足即为真，加减乘除时按各行数值之和。
 * Stand-in for the treasury library's formula value handle: evaluates a condition or arithmetic formula
 * on a source bill; a path through an entry yields every row's value (any row for comparisons, the sum for
 * arithmetic).
 */
package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * 公式取值处理器。
 *
 * @param <T> 取值结果的类型
 */
public class FormulaGetHandle<T> {

    private static final String PROJECT = "tmc-fbp-common";

    private final ISingleTaskContext taskContext;

    private final String formula;

    private final T defaultValue;

    /**
     * @param taskContext  取值上下文（源单实体类型）
     * @param formula      公式
     * @param defaultValue 公式结果为 null 时返回的值
     */
    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        this.taskContext = taskContext;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /**
     * 在源单上算公式的值。
     *
     * @param fldProperties 源单字段属性（按字段标识），字段可在源单上直接取到时不需要
     * @param sourceBill    源单（或平铺的查询行）
     * @param entryRow      当前分录行，不为 null 时分录字段先从这一行取
     * @return 公式的值，为 null 时为缺省值
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceBill, DynamicObject entryRow) {
        Parser parser = new Parser(tokenize(formula), new Resolver(fldProperties, sourceBill, entryRow));
        Object value = parser.parseAll();
        if (value instanceof List) {
            value = sum((List<?>) value);
        }
        return value == null ? defaultValue : (T) value;
    }

    // ---------------------------------------------------------------- 词法

    private enum Kind { NUMBER, STRING, IDENT, OP, LPAREN, RPAREN, COMMA, END }

    private static final class Token {
        private final Kind kind;
        private final String text;

        private Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        private boolean isWord(String word) {
            return kind == Kind.IDENT && text.equalsIgnoreCase(word);
        }

        private boolean isOp(String op) {
            return kind == Kind.OP && text.equals(op);
        }
    }

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(start, i)));
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && text.charAt(i) != c) {
                    if (text.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    sb.append(text.charAt(i));
                    i++;
                }
                if (i >= n) {
                    throw error("FormulaGetHandle_0", "公式中的文本没有结束引号：%s", text);
                }
                i++;
                tokens.add(new Token(Kind.STRING, sb.toString()));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '$' || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.IDENT, text.substring(start, i)));
            } else if (c == '(') {
                tokens.add(new Token(Kind.LPAREN, "("));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(Kind.RPAREN, ")"));
                i++;
            } else if (c == ',') {
                tokens.add(new Token(Kind.COMMA, ","));
                i++;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    tokens.add(new Token(Kind.OP, two));
                    i += 2;
                } else if ("=<>+-*/!".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                } else {
                    throw error("FormulaGetHandle_1", "公式中有不能识别的字符 %s：%s", String.valueOf(c), text);
                }
            }
        }
        tokens.add(new Token(Kind.END, ""));
        return tokens;
    }

    // ---------------------------------------------------------------- 取字段值

    private final class Resolver {
        private final Map<String, DynamicProperty> fldProperties;
        private final DynamicObject bill;
        private final DynamicObject entryRow;

        private Resolver(Map<String, DynamicProperty> fldProperties, DynamicObject bill, DynamicObject entryRow) {
            this.fldProperties = fldProperties;
            this.bill = bill;
            this.entryRow = entryRow;
        }

        private Object resolve(String path) {
            if (entryRow != null && entryRow.containsProperty(path)) {
                return entryRow.get(path);
            }
            if (bill.containsProperty(path)) {
                return bill.get(path);
            }
            String[] segments = path.split("\\.");
            if (entryRow != null && entryRow.containsProperty(segments[0])) {
                return walk(entryRow, segments, 0);
            }
            if (bill.containsProperty(segments[0])) {
                return walk(bill, segments, 0);
            }
            if (fldProperties != null && fldProperties.get(segments[0]) != null) {
                Object head = fldProperties.get(segments[0]).getValue(bill);
                return segments.length == 1 ? head : walkValue(head, segments, 1);
            }
            // 不带分录前缀的分录字段：在源单实体类型里找字段所在的分录
            MainEntityType entityType = taskContext == null ? null : taskContext.getSrcEntityType();
            if (entityType != null) {
                for (Map.Entry<String, EntityType> entity : entityType.getAllEntities().entrySet()) {
                    if (entity.getValue() != entityType && entity.getValue().getProperty(segments[0]) != null
                            && bill.containsProperty(entity.getKey())) {
                        return walkValue(bill.get(entity.getKey()), segments, 0);
                    }
                }
            }
            throw error("FormulaGetHandle_2", "公式中的字段 %s 在源单上不存在。", path);
        }

        private Object walk(DynamicObject object, String[] segments, int index) {
            return walkValue(object.get(segments[index]), segments, index + 1);
        }

        private Object walkValue(Object value, String[] segments, int index) {
            if (index >= segments.length || value == null) {
                return value;
            }
            if (value instanceof DynamicObject) {
                DynamicObject object = (DynamicObject) value;
                if (!object.containsProperty(segments[index])) {
                    throw error("FormulaGetHandle_2", "公式中的字段 %s 在源单上不存在。", String.join(".", segments));
                }
                return walk(object, segments, index);
            }
            if (value instanceof Collection) {
                List<Object> values = new ArrayList<>();
                for (Object row : (Collection<?>) value) {
                    Object rowValue = walkValue(row, segments, index);
                    if (rowValue instanceof List) {
                        values.addAll((List<?>) rowValue);
                    } else {
                        values.add(rowValue);
                    }
                }
                return values;
            }
            throw error("FormulaGetHandle_2", "公式中的字段 %s 在源单上不存在。", String.join(".", segments));
        }
    }

    // ---------------------------------------------------------------- 语法与求值

    private final class Parser {
        private final List<Token> tokens;
        private final Resolver resolver;
        private int pos;

        private Parser(List<Token> tokens, Resolver resolver) {
            this.tokens = tokens;
            this.resolver = resolver;
        }

        private Object parseAll() {
            if (peek().kind == Kind.END) {
                return null;
            }
            Object value = or();
            if (peek().kind != Kind.END) {
                throw error("FormulaGetHandle_3", "公式在 %s 处无法解析：%s", peek().text, formula);
            }
            return value;
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token next() {
            return tokens.get(pos++);
        }

        private Object or() {
            Object left = and();
            while (peek().isWord("or") || peek().isOp("||")) {
                next();
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        private Object and() {
            Object left = not();
            while (peek().isWord("and") || peek().isOp("&&")) {
                next();
                Object right = not();
                left = truth(left) && truth(right);
            }
            return left;
        }

        private Object not() {
            if (peek().isWord("not") || peek().isOp("!")) {
                next();
                return !truth(not());
            }
            return comparison();
        }

        private Object comparison() {
            Object left = additive();
            Token op = peek();
            if (op.kind == Kind.OP && ("=".equals(op.text) || "==".equals(op.text) || "!=".equals(op.text)
                    || "<>".equals(op.text) || ">".equals(op.text) || ">=".equals(op.text)
                    || "<".equals(op.text) || "<=".equals(op.text))) {
                next();
                Object right = additive();
                return anyMatch(left, value -> compareOp(op.text, value, right));
            }
            if (op.isWord("is")) {
                next();
                boolean negate = false;
                if (peek().isWord("not")) {
                    next();
                    negate = true;
                }
                if (!next().isWord("null")) {
                    throw error("FormulaGetHandle_4", "公式中 is 后应为 null：%s", formula);
                }
                boolean isNull = left == null || (left instanceof List && ((List<?>) left).stream().allMatch(v -> v == null));
                return negate != isNull;
            }
            boolean negate = false;
            if (op.isWord("not") && (tokens.get(pos + 1).isWord("in") || tokens.get(pos + 1).isWord("like"))) {
                next();
                negate = true;
            }
            if (peek().isWord("in")) {
                next();
                List<Object> candidates = list();
                boolean found = anyMatch(left, value -> candidates.stream().anyMatch(c -> equalValues(value, c)));
                return negate != found;
            }
            if (peek().isWord("like")) {
                next();
                Object pattern = additive();
                Pattern regex = likePattern(String.valueOf(pattern));
                boolean found = anyMatch(left, value -> value != null && regex.matcher(text(value)).matches());
                return negate != found;
            }
            return left;
        }

        private List<Object> list() {
            if (next().kind != Kind.LPAREN) {
                throw error("FormulaGetHandle_5", "公式中 in 后应为括号：%s", formula);
            }
            List<Object> values = new ArrayList<>();
            if (peek().kind == Kind.RPAREN) {
                next();
                return values;
            }
            do {
                values.add(additive());
            } while (peek().kind == Kind.COMMA && next() != null);
            if (next().kind != Kind.RPAREN) {
                throw error("FormulaGetHandle_6", "公式中 in 的括号没有结束：%s", formula);
            }
            return values;
        }

        private Object additive() {
            Object left = multiplicative();
            while (peek().isOp("+") || peek().isOp("-")) {
                String op = next().text;
                Object right = multiplicative();
                if ("+".equals(op) && (left instanceof String || right instanceof String)) {
                    left = text(left) + text(right);
                } else {
                    BigDecimal a = number(left);
                    BigDecimal b = number(right);
                    left = "+".equals(op) ? a.add(b) : a.subtract(b);
                }
            }
            return left;
        }

        private Object multiplicative() {
            Object left = unary();
            while (peek().isOp("*") || peek().isOp("/")) {
                String op = next().text;
                BigDecimal a = number(left);
                BigDecimal b = number(unary());
                if ("/".equals(op) && b.signum() == 0) {
                    throw error("FormulaGetHandle_7", "公式中出现除以 0：%s", formula);
                }
                left = "*".equals(op) ? a.multiply(b) : a.divide(b, MathContext.DECIMAL128);
            }
            return left;
        }

        private Object unary() {
            if (peek().isOp("-")) {
                next();
                return number(unary()).negate();
            }
            if (peek().isOp("+")) {
                next();
                return number(unary());
            }
            return primary();
        }

        private Object primary() {
            Token token = next();
            switch (token.kind) {
                case NUMBER:
                    return new BigDecimal(token.text);
                case STRING:
                    return token.text;
                case LPAREN:
                    Object value = or();
                    if (next().kind != Kind.RPAREN) {
                        throw error("FormulaGetHandle_8", "公式的括号没有结束：%s", formula);
                    }
                    return value;
                case IDENT:
                    if (token.isWord("true")) {
                        return Boolean.TRUE;
                    }
                    if (token.isWord("false")) {
                        return Boolean.FALSE;
                    }
                    if (token.isWord("null")) {
                        return null;
                    }
                    if (peek().kind == Kind.LPAREN) {
                        throw error("FormulaGetHandle_9", "公式中的函数 %s 不支持：%s", token.text, formula);
                    }
                    return resolver.resolve(token.text);
                default:
                    throw error("FormulaGetHandle_3", "公式在 %s 处无法解析：%s", token.text, formula);
            }
        }
    }

    // ---------------------------------------------------------------- 值的运算

    private interface ValueTest {
        boolean test(Object value);
    }

    private static boolean anyMatch(Object left, ValueTest test) {
        if (left instanceof List) {
            for (Object value : (List<?>) left) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        }
        return test.test(left);
    }

    private static boolean compareOp(String op, Object left, Object right) {
        switch (op) {
            case "=":
            case "==":
                return equalValues(left, right);
            case "!=":
            case "<>":
                return !equalValues(left, right);
            default:
                if (left == null || right == null) {
                    return false;
                }
                int cmp = compare(left, right);
                switch (op) {
                    case ">":
                        return cmp > 0;
                    case ">=":
                        return cmp >= 0;
                    case "<":
                        return cmp < 0;
                    default:
                        return cmp <= 0;
                }
        }
    }

    private static boolean equalValues(Object left, Object right) {
        if (left instanceof List) {
            return anyMatch(left, value -> equalValues(value, right));
        }
        if (left == null || right == null) {
            return left == null && right == null;
        }
        return compare(left, right) == 0;
    }

    /**
     * 比较两个值：基础资料按主键，数字按大小，日期按时间，布尔按真假，其余按文本。
     */
    private static int compare(Object left, Object right) {
        Object a = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        Object b = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return number(a).compareTo(number(b));
        }
        return text(a).compareTo(text(b));
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(text(value).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof List) {
            return sum((List<?>) value);
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return number(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            throw error("FormulaGetHandle_10", "公式中的值 %s 不是数字。", text(value));
        }
    }

    private static BigDecimal sum(List<?> values) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object value : values) {
            total = total.add(number(value));
        }
        return total;
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String str = text(value).trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(str);
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        throw error("FormulaGetHandle_11", "公式中的值 %s 不是日期。", str);
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().anyMatch(FormulaGetHandle::truth);
        }
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            return number(value).signum() != 0;
        }
        String str = text(value).trim();
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    /**
     * like 的模式：% 配任意串，_ 配一个字符。
     */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static KDBizException error(String key, String text, Object... args) {
        return new KDBizException(ResManager.loadKDString(text, key, PROJECT, args));
    }
}
