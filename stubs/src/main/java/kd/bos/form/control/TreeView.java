/*
 * 平台树控件 TreeView 的替身：保存插件加到树上的节点（按 id）、聚焦/选中/勾选的节点和展开过的节点，
 * 挂节点点击、勾选和展开的监听者；点击节点（treeNodeClick）、展开节点（queryTreeNodeChildren）、
 * 勾选节点（fireNodeCheck）时把事件转给监听者，插件和宿主运行器都可调用。
 * 树的状态（TreeState）给出聚焦、选中和勾选的节点，节点以表给出：{"id", "parentid", "text"}。
 * Stand-in for the platform's tree view: keeps the nodes the plug-in adds (by id), the focused,
 * selected, checked and expanded nodes, and its click, check and expand listeners; clicking,
 * expanding and checking a node passes the event to them.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();

    private String focusNodeId;

    private final Set<String> selectedNodeIds = new LinkedHashSet<>();

    private final Set<String> checkedNodeIds = new LinkedHashSet<>();

    private final Set<String> expandedNodeIds = new LinkedHashSet<>();

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    private final TreeState treeState = new TreeState(this);

    /**
     * 加一个节点（连同它的下级节点）；同 id 的节点被替换。
     */
    public void addNode(TreeNode node) {
        putNode(node);
        clientCall("addNode", node.getId());
    }

    /**
     * 更新一个节点（连同它的下级节点）。
     */
    public void updateNode(TreeNode node) {
        putNode(node);
        clientCall("updateNode", node.getId());
    }

    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        selectedNodeIds.remove(nodeId);
        checkedNodeIds.remove(nodeId);
        if (nodeId.equals(focusNodeId)) {
            focusNodeId = null;
        }
        clientCall("deleteNode", nodeId);
    }

    public void deleteAllNodes() {
        nodes.clear();
        selectedNodeIds.clear();
        checkedNodeIds.clear();
        expandedNodeIds.clear();
        focusNodeId = null;
        clientCall("deleteAllNodes");
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
        clientCall("expand", nodeId);
    }

    /**
     * 勾上这些节点；元素为节点 TreeNode 或节点 id。
     */
    public void checkNodes(List<?> nodesToCheck) {
        List<String> ids = ids(nodesToCheck);
        checkedNodeIds.addAll(ids);
        clientCall("checkNodes", ids);
    }

    /**
     * 去掉这些节点的勾；元素为节点 TreeNode 或节点 id。
     */
    public void uncheckNodes(List<?> nodesToUncheck) {
        List<String> ids = ids(nodesToUncheck);
        ids.forEach(checkedNodeIds::remove);
        clientCall("uncheckNodes", ids);
    }

    /**
     * 只去掉这个节点自己的勾，不动下级节点。
     */
    public void unCheckNodeWithoutChild(String nodeId) {
        checkedNodeIds.remove(nodeId);
        clientCall("unCheckNodeWithoutChild", nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /**
     * 树上的节点（按 id）。
     */
    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    /**
     * 点一个节点：它成为聚焦和唯一选中的节点，再发节点点击事件。
     */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        selectedNodeIds.clear();
        selectedNodeIds.add(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /**
     * 用户勾上（或去掉）一个节点，再发节点勾选事件。
     */
    public void fireNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            checkedNodeIds.add(nodeId);
        } else {
            checkedNodeIds.remove(nodeId);
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(event);
        }
    }

    /**
     * 展开一个节点，发节点展开事件请监听者加载下级节点。
     */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expandedNodeIds.add(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(event);
        }
    }

    String focusNodeId() {
        return focusNodeId;
    }

    List<String> selectedNodeIds() {
        return new ArrayList<>(selectedNodeIds);
    }

    List<String> checkedNodeIds() {
        return new ArrayList<>(checkedNodeIds);
    }

    Map<String, Object> nodeMap(String nodeId) {
        Map<String, Object> map = new LinkedHashMap<>();
        TreeNode node = nodes.get(nodeId);
        map.put("id", nodeId);
        map.put("parentid", node == null ? null : node.getParentid());
        map.put("text", node == null ? null : node.getText());
        return map;
    }

    /**
     * 节点的父节点 id，树上没有该节点时为 null。
     */
    public String parentIdOf(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        return node == null ? null : node.getParentid();
    }

    private void putNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                putNode(child);
            }
        }
    }

    private static List<String> ids(Collection<?> items) {
        List<String> ids = new ArrayList<>(items.size());
        for (Object item : items) {
            ids.add(item instanceof TreeNode ? ((TreeNode) item).getId() : String.valueOf(item));
        }
        return ids;
    }

    /**
     * 树控件状态：当前的聚焦节点、选中节点和勾选节点。
     */
    public static class TreeState {

        private final TreeView treeView;

        private TreeState(TreeView treeView) {
            this.treeView = treeView;
        }

        /**
         * 聚焦的节点，没有时为 null。
         */
        public Map<String, Object> getFocusNode() {
            String focusNodeId = treeView.focusNodeId();
            return focusNodeId == null ? null : treeView.nodeMap(focusNodeId);
        }

        public String getFocusNodeId() {
            return treeView.focusNodeId();
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return nodeMaps(treeView.selectedNodeIds());
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(treeView.selectedNodeIds());
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return nodeMaps(treeView.checkedNodeIds());
        }

        private List<Map<String, Object>> nodeMaps(List<String> ids) {
            List<Map<String, Object>> nodes = new ArrayList<>(ids.size());
            for (String id : ids) {
                nodes.add(treeView.nodeMap(id));
            }
            return nodes;
        }
    }
}
