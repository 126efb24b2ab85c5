/*
 * 平台数据集行结构 RowMeta 的替身：数据集的列。
 * Stand-in for the platform's row meta: the columns of a data set.
 */
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final Field[] fields;

    RowMeta(List<String> names) {
        fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }
}
