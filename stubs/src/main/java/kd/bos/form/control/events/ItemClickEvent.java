/*
 * 平台工具栏项点击事件 ItemClickEvent 的替身：事件源为工具栏控件，带被点的项标识。
 * Stand-in for the platform's item click event: the toolbar and the item key.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
