/*
 * 平台分录行点击事件 RowClickEvent 的替身：事件源为分录控件，带被点的行号（从 0 开始）。
 * Stand-in for the platform's row click event: the entry control and the clicked row (from 0).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
