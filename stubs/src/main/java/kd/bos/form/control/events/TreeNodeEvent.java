/*
 * 平台树节点事件 TreeNodeEvent 的替身：事件源为树控件，带节点 id。
 * Stand-in for the platform's tree node event: the tree control and the node id.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
