/*
 * 平台点击监听 ClickListener 的替身：按钮等控件被点击时，控件先发点击前事件（可取消），再发点击事件。
 * Stand-in for the platform's click listener: a clicked control sends before-click (cancellable),
 * then click.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
