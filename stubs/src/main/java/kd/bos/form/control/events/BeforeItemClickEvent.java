/*
 * 平台工具栏项点击前事件 BeforeItemClickEvent 的替身：带被点的项标识，监听者可取消。
 * Stand-in for the platform's before-item-click event: the item key; it may be cancelled.
 */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
