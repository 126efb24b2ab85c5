/*
 * 平台常用过滤列 CommonFilterColumn 的替身：过滤面板上的一个常用过滤字段，带下拉项和默认值（插件在过滤面板初始化时设），
 * 并能取到列表的控件上下文。打开列表时有默认值的列即作为初始的过滤条件。
 * Stand-in for the platform's common filter column: a common filter field of the filter panel with its combo items
 * and default value (set by plug-ins when the panel is initialised), and access to the list's control context.
 * When the list opens, the columns with a default value give the initial filter.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlContext;

public class CommonFilterColumn extends FilterColumn {

    private final ControlContext context;

    private List<ComboItem> comboItems = new ArrayList<>();

    private String defaultValue;

    public CommonFilterColumn(String fieldName, ControlContext context) {
        super(fieldName);
        this.context = context;
    }

    public ControlContext getContext() {
        return context;
    }

    /**
     * 下拉项。
     */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /**
     * 默认值，没有时为 null 或空文本。
     */
    public String getDefValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
