/*
 * 平台连接数据集 JoinDataSet 的替身：两个数据集按 on 给的列相等做内连接，select 挑左右两边的列，
 * finish 给出结果数据集。
 * Stand-in for the platform's join data set: inner join on the columns given by on; select picks
 * columns of both sides; finish gives the joined data set.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final List<String[]> keys = new ArrayList<>();

    private String[] leftFields;

    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /**
     * 连接条件：左边的列等于右边的列。
     */
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /**
     * 结果的列（按名字在左边或右边找，左边优先）。
     */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        this.rightFields = null;
        return this;
    }

    /**
     * 结果的列：左边的列和右边的列。
     */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /**
     * This stub reads every row of both inputs and closes them as soon as finish is called,
     * whereas the platform's algo data sets are evaluated lazily.
     */
    public DataSet finish() {
        List<Row> leftRows = left.remaining();
        List<Row> rightRows = right.remaining();
        left.close();
        right.close();
        List<String> columns = new ArrayList<>();
        List<String[]> picks = new ArrayList<>();
        if (leftFields == null) {
            for (String c : left.columns()) {
                picks.add(new String[] {"L", c, c});
            }
            for (String c : right.columns()) {
                picks.add(new String[] {"R", c, c});
            }
        } else {
            for (String f : leftFields) {
                String[] words = f.trim().split("(?i)\\s+as\\s+|\\s+");
                String side = rightFields == null && !left.columns().contains(words[0]) ? "R" : "L";
                picks.add(new String[] {side, words[0], words[words.length - 1]});
            }
            if (rightFields != null) {
                for (String f : rightFields) {
                    String[] words = f.trim().split("(?i)\\s+as\\s+|\\s+");
                    picks.add(new String[] {"R", words[0], words[words.length - 1]});
                }
            }
        }
        for (String[] pick : picks) {
            if (!columns.contains(pick[2])) {
                columns.add(pick[2]);
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Row l : leftRows) {
            for (Row r : rightRows) {
                if (!matches(l, r)) {
                    continue;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                for (String[] pick : picks) {
                    if (!values.containsKey(pick[2])) {
                        values.put(pick[2], ("L".equals(pick[0]) ? l : r).get(pick[1]));
                    }
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(columns, rows);
    }

    private boolean matches(Row l, Row r) {
        for (String[] key : keys) {
            Object a = l.get(key[0]);
            Object b = r.get(key[1]);
            if (a == null || b == null || QFilter.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }
}
