/*
 * 平台工具栏项点击监听 ItemClickListener 的替身：工具栏（或菜单）的项被点击时，先发点击前事件（可取消），
 * 再发点击事件。
 * Stand-in for the platform's item click listener: a toolbar item click sends before-item-click
 * (cancellable), then item-click.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
