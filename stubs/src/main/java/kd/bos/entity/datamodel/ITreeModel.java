/*
 * 平台树模型 ITreeModel 的替身：树形列表左树的模型，有根节点、当前节点和左树过滤条件。
 * Stand-in for the platform's tree model: the tree list's tree with its root, current node and filters.
 */
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    TreeNode getRoot();

    /**
     * 当前（聚焦的）节点 id。
     */
    Object getCurrentNodeId();

    /**
     * 左树的过滤条件（可改）。
     */
    List<QFilter> getTreeFilter();

    /**
     * 左树的分组字段。
     */
    BasedataProp getGroupProp();
}
