/*
 * 平台下拉字段控件 ComboEdit 的替身：保存插件设置的下拉项。
 * Stand-in for the platform's combo field edit: keeps the options the plug-in sets.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        clientCall("setComboItems", this.comboItems.toString());
    }
}
