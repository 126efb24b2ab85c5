/*
 * 平台树节点勾选监听 TreeNodeCheckListener 的替身：树控件把节点勾选转给它。
 * Stand-in for the platform's tree node check listener.
 */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
