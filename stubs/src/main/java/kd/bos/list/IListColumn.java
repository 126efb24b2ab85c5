/*
 * 平台列表列 IListColumn 的替身：列表上的一列，对应实体的一个字段。
 * Stand-in for the platform's list column: one column of a list, bound to a field of the entity.
 */
package kd.bos.list;

public interface IListColumn {

    /**
     * 列对应的字段标识。
     */
    String getListFieldKey();
}
