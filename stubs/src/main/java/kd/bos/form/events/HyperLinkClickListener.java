/*
 * 平台超链接点击监听 HyperLinkClickListener 的替身：表格控件把超链接点击转给它。
 * Stand-in for the platform's hyperlink click listener.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
