/*
 * 平台过滤构建器 FilterBuilder 的替身：把过滤条件的每一行转成 QFilter（多个值用 in）。
 * Stand-in for the platform's filter builder: turns each row of a filter condition into a QFilter
 * (several values become "in").
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition condition;

    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreCompareTypeCheck) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * 构建：每行一个 QFilter；行里的字段须在实体上。
     */
    public void buildFilter(boolean ignoreEmptyValue) {
        qFilters.clear();
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (entityType.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new KDBizException("实体 " + entityType.getName() + " 没有过滤字段 " + row.getFieldName() + "。");
            }
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            String cp = row.getCompareType();
            if (values.isEmpty() && !cp.startsWith("is ")) {
                if (ignoreEmptyValue) {
                    continue;
                }
                qFilters.add(new QFilter(row.getFieldName(), "is null", null));
            } else if (values.size() > 1 && "=".equals(cp)) {
                qFilters.add(new QFilter(row.getFieldName(), "in", values));
            } else if (values.size() > 1 && ("!=".equals(cp) || "<>".equals(cp))) {
                qFilters.add(new QFilter(row.getFieldName(), "not in", values));
            } else {
                qFilters.add(new QFilter(row.getFieldName(), cp, values.size() == 1 ? values.get(0) : values));
            }
        }
    }

    /**
     * 全部行合成的一个条件（and），没有行时为 null。
     */
    public QFilter getQFilter() {
        QFilter result = null;
        for (QFilter filter : qFilters) {
            result = result == null ? filter.copy() : result.and(filter.copy());
        }
        return result;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
