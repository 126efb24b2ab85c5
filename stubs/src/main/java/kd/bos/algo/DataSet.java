/*
 * 平台数据集 DataSet 的替身：查询给出的平铺行，按游标逐行读（读过即消耗）；copy 给出从当前位置
 * 起的独立副本，select 取部分列（可写“列 as 别名”），join 按列值内连接。
 * Stand-in for the platform's data set: the flat rows of a query read once through a cursor;
 * copy gives an independent copy from the current position, select picks columns, join joins on
 * column values (inner join).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> columns;

    private final List<Row> rows;

    private int cursor;

    DataSet(List<String> columns, List<Row> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * 由查询结果的行建数据集，列为结果行类型的字段。
     */
    public static DataSet of(DynamicObjectCollection objects) {
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty property : objects.getDynamicObjectType().getProperties()) {
            columns.add(property.getName());
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : columns) {
                values.put(column, object.get(column));
            }
            rows.add(new Row(values));
        }
        return new DataSet(columns, rows);
    }

    List<String> columns() {
        return columns;
    }

    /**
     * 还没读的行。
     */
    List<Row> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    /**
     * 从当前位置起的独立副本。
     */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(columns), remaining());
    }

    /**
     * 取部分列；每项可写“列 as 别名”，一项里也可用逗号写多列。读掉本数据集。
     */
    public DataSet select(String... fields) {
        List<String[]> picks = new ArrayList<>();
        for (String field : fields) {
            for (String part : field.split(",")) {
                String text = part.trim();
                if (!text.isEmpty()) {
                    String[] words = text.split("(?i)\\s+as\\s+|\\s+");
                    picks.add(new String[] {words[0], words[words.length - 1]});
                }
            }
        }
        List<String> newColumns = new ArrayList<>();
        for (String[] pick : picks) {
            newColumns.add(pick[1]);
        }
        List<Row> newRows = new ArrayList<>();
        for (Row row : remaining()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String[] pick : picks) {
                values.put(pick[1], row.get(pick[0]));
            }
            newRows.add(new Row(values));
        }
        cursor = rows.size();
        return new DataSet(newColumns, newRows);
    }

    /**
     * 与另一个数据集连接（内连接），接着用 on、select、finish。
     */
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /**
     * 关闭：丢掉没读的行。
     */
    @Override
    public void close() {
        cursor = rows.size();
    }
}
