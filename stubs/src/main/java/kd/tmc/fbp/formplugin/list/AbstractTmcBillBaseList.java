/*
 * 财资公共库单据列表插件基类 AbstractTmcBillBaseList 的替身：单据列表插件，另给出选中行的主键（长整数）。
 * Stand-in for the treasury library's bill list plug-in base: a list plug-in that also gives the selected rows'
 * primary keys as longs.
 */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    /**
     * 选中行的主键，按选中的顺序。
     */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        return ids;
    }

    /**
     * 第一个选中行的主键，没有选中时为 null。
     */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }
}
