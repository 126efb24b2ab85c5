/*
 * 平台树节点展开监听 TreeNodeQueryListener 的替身：展开节点时树控件请它加载下级节点。
 * Stand-in for the platform's tree node query listener: asked to load a node's children on expand.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
