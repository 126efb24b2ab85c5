/*
 * 平台单据转换条件 CRCondition 的替身：条件表单带回的条件（JSON），由过滤行（filterCondition）和一条公式
 * （expression）组成；buildFullFormula 把两者合成一条公式，交给公式取值处理器在源单上求值。
 * Stand-in for the platform's conversion condition: the condition a condition form returns as JSON,
 * made of filter rows and a formula; buildFullFormula joins both into one formula ("and") that a
 * formula handle evaluates on a source bill.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

public class CRCondition {

    private String expression;

    private FilterCondition filterCondition = new FilterCondition();

    /**
     * 公式部分（条件表达式），可为空。
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * 过滤行部分，没有时为空条件。
     */
    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    /**
     * 合成完整公式：每个过滤行写成“字段 比较符 值”，与公式部分用 and 连起来；都没有时为空串。
     * 过滤行的字段按原样写出（分录字段不加分录前缀），须是实体（或其分录）上的字段；值为空的行略去。
     *
     * @param entityType 条件所属的实体
     * @return 公式
     */
    public String buildFullFormula(MainEntityType entityType) {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String part = rowFormula(entityType, row);
            if (part != null) {
                parts.add(part);
            }
        }
        if (expression != null && !expression.trim().isEmpty()) {
            parts.add(parts.isEmpty() ? expression.trim() : "(" + expression.trim() + ")");
        }
        return String.join(" and ", parts);
    }

    private static String rowFormula(MainEntityType entityType, SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null || field.trim().isEmpty()) {
            return null;
        }
        if (entityType != null && entityType.findProperty(field) == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体 %1$s 上没有条件字段 %2$s。",
                    "CRCondition_0", "bos-entity-botp"), entityType.getName(), field));
        }
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return field + " " + cp;
        }
        List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
        if (values.isEmpty()) {
            return null;
        }
        boolean several = values.size() > 1;
        if ("in".equals(cp) || "not in".equals(cp) || (several && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp)))) {
            List<String> items = new ArrayList<>();
            for (Object value : values) {
                items.add(literal(value));
            }
            boolean negate = "not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp);
            return "(" + field + (negate ? " not in (" : " in (") + String.join(", ", items) + "))";
        }
        return "(" + field + " " + cp + " " + literal(values.get(0)) + ")";
    }

    /**
     * 值在公式里的写法：数字、布尔照写，其余加单引号（内部的引号和反斜杠转义）。
     */
    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String text = value.toString().replace("\\", "\\\\").replace("'", "\\'");
        return "'" + text + "'";
    }
}
