/*
 * 平台批量赋值器 TableValueSetter 的替身：先按顺序登记字段，再逐行给出各字段的值，
 * 模型批量新建分录行时按它给每行赋值。
 * Stand-in for the platform's table value setter: fields in order, then one value array per row;
 * the model fills each new entry row from it.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();

    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    /**
     * 加一行，值的顺序同登记字段的顺序。
     */
    public void addRow(Object[] values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public int getCount() {
        return rows.size();
    }

    /**
     * 第 row 行第 fieldIndex 个字段的值；没给到的为 null。
     */
    public Object getValue(int row, int fieldIndex) {
        Object[] values = rows.get(row);
        return fieldIndex < values.length ? values[fieldIndex] : null;
    }
}
