/*
 * 平台列表选中行集合 ListSelectedRowCollection 的替身：列表里被选中的各行（也是 F7 列表返回给父界面的数据）。
 * Stand-in for the platform's list selected row collection: the selected rows of a list (also what an
 * F7 list returns to its parent).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /**
     * 各选中行的主键值，去重后按选中顺序。
     */
    public Object[] getPrimaryKeyValues() {
        LinkedHashSet<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /**
     * 各选中行的分录行主键值，去重后按选中顺序（没有分录行主键的行略过）。
     */
    public Object[] getEntryPrimaryKeyValues() {
        LinkedHashSet<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                pks.add(row.getEntryPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }
}
