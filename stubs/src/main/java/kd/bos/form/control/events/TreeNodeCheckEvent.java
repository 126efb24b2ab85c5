/*
 * 平台树节点勾选事件 TreeNodeCheckEvent 的替身：事件源为树控件，带节点 id 和勾上还是去掉。
 * Stand-in for the platform's tree node check event: the tree control, the node id and whether it
 * was checked or unchecked.
 */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    private static final long serialVersionUID = 1L;

    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
