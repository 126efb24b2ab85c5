/*
 * 平台点击前事件 BeforeClickEvent 的替身：事件源为被点击的控件，监听者可取消点击。
 * Stand-in for the platform's before-click event: the source is the clicked control; it may be cancelled.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
