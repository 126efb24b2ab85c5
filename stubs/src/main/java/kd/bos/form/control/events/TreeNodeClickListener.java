/*
 * 平台树节点点击监听 TreeNodeClickListener 的替身：树控件把节点点击转给它。
 * Stand-in for the platform's tree node click listener.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
