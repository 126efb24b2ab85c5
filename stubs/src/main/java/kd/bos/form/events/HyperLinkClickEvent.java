/*
 * 平台超链接点击事件 HyperLinkClickEvent 的替身：用户点了表格某行某字段上的超链接。
 * Stand-in for the platform's hyperlink click event: the field and row whose link was clicked.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * 行号，从 0 开始。
     */
    public int getRowIndex() {
        return rowIndex;
    }
}
