/*
 * 平台界面关闭前事件 BeforeClosedEvent 的替身：界面关闭前发给插件，插件可取消关闭。
 * Stand-in for the platform's before-closed event: sent before a form closes; it may be cancelled.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
