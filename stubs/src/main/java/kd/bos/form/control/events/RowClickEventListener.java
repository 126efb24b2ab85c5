/*
 * 平台分录行点击监听 RowClickEventListener 的替身：分录控件把行点击转给它。
 * Stand-in for the platform's row click listener.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
