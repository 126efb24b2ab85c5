/*
 * 平台数据集字段 Field 的替身：数据集一列的名字。
 * Stand-in for the platform's data set field: the name of a column.
 */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
