/*
 * 平台树刷新节点事件 RefreshNodeEvent 的替身：树形列表刷新（或切换到）某节点时发给插件，带节点 id。
 * Stand-in for the platform's refresh node event: sent when a tree list refreshes a node.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
