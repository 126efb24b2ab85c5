/*
 * Runs a two-pane dialog for picking tree-structured records. The left tree lists candidate
 * records from a queried entity. The right tree holds the chosen records and starts from the
 * caller's right-side primary keys. Both trees are configured by a JSON custom parameter that each
 * handler parses again. Their node maps live in the page cache as Base64-serialized maps, and each
 * step deserializes, changes and writes them back. "btngo" copies selected left nodes to the
 * right, "btnback" removes selected right nodes with their descendants, and the "confirmop"
 * operation returns the right nodes to the parent view and closes.
 */
package kd.tmc.fpm.formplugin.template.dimmember;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.bean.TreeDataSelectedTreeProp;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 树形数据选择插件
 */
public class TreeDataSelectedPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, TreeNodeClickListener {

    // 缓存参数
    private static final String CACHE_KEY_LEFTTREENODEMAP = "leftTreeNodeMap";
    /**
     * Cache key for the right tree's id-to-TreeNode map. initRightTree rebuilds it, btnGo and
     * btnBack update it, and initLeftTree and confirm read it.
     */
    private static final String CACHE_KEY_RIGHTTREENODEMAP = "rightTreeNodeMap";
    /**
     * Cache key for the right tree's root node. initRightTree and btnGo write it, and confirm
     * reads it to compute each returned node's level.
     */
    private static final String CACHE_KEY_RIGHTROOTNODE = "rightRootNode";

    /**
     * Both trees send their check and click events to this one plugin, so the handlers tell the
     * trees apart by control key ("treeleft" or "treeright").
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btngo", "btnback");
        TreeView leftTreeView = getView().getControl("treeleft");
        TreeView rightTreeView = getView().getControl("treeright");
        rightTreeView.addTreeNodeCheckListener(this);
        leftTreeView.addTreeNodeCheckListener(this);
        rightTreeView.addTreeNodeClickListener(this);
        leftTreeView.addTreeNodeClickListener(this);
    }

    /**
     * Applies the optional title, then builds both trees.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        // The parameter is a JSON string stored under the parameter class's fully qualified name.
        // Every handler repeats this lookup instead of keeping the parsed object in a field.
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        if(StringUtils.isNotEmpty(customParam.getTitle())){
            getView().setFormTitle(new LocaleString(customParam.getTitle()));
        }
        // The right tree must be built first. initLeftTree deserializes the cached right map to
        // pre-check left nodes, and that cache entry only exists once initRightTree has written
        // it.
        initRightTree();
        initLeftTree();
    }

    /**
     * Dispatches the two button keys registered in registerListener. Any other click key is
     * ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btngo")) {
            btnGo();
        } else if (key.equals("btnback")) {
            btnBack();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "confirmop" operation is handled. It runs after the form operation has
        // executed.
        if(operateKey.equals("confirmop")){
            confirm();
        }
    }

    /**
     * Keeps check marks consistent: the synthetic root acts as select-all or clear-all, and in
     * half-cascade mode checking left nodes also checks their ancestors.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        // The cascade type comes from the left-side setting and is only consulted when the event
        // comes from the left tree.
        TreeDataSelectedCascadeType cascadeType = customParam.getLeftCascadeType();
        TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
        String eventKey = treeView.getKey();
        Map<String, TreeNode> allNode = null;
        // Picks the cached node map of the tree that fired the event. The maps hold only data
        // nodes keyed by record id, not the root node.
        if (eventKey.equals("treeleft")) {
            allNode = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_LEFTTREENODEMAP));
        } else {
            allNode = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_RIGHTTREENODEMAP));
        }
       // 向上半级联
        if("treeleft".equals(eventKey) && TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT==cascadeType){
            // Half-cascade upward: takes the parentid of every checked left node and checks each
            // ancestor found in the map. For example, checking C under B under A also checks B and
            // A.
            List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
            Set<String> parentSet = checkedNodes
                    .stream()
                    .map(item -> item.get("parentid").toString()).collect(Collectors.toSet());
            Set<TreeNode> allParentNode = getAllParentNode(parentSet, allNode);
            treeView.checkNodes(new ArrayList<>(allParentNode));
        }
        Object nodeId = treeNodeCheckEvent.getNodeId();
        // Checking the root checks every data node in the map, and unchecking it unchecks them all
        // by id.
        if ("root".equals(nodeId)) {
            if (treeNodeCheckEvent.getChecked()) {
                treeView.checkNodes(new ArrayList<>(allNode.values()));
            } else {
                treeView.uncheckNodes(new ArrayList<>(allNode.keySet()));
            }
        } else {
            // Unchecking any other node clears only the root's own check mark, without touching
            // its children, so the root no longer shows as fully selected.
            if (!treeNodeCheckEvent.getChecked()) {
                treeView.unCheckNodeWithoutChild("root");
            }
        }
    }

    /**
     * No click handling is needed. The method exists for TreeNodeClickListener, for which both
     * trees register this plugin.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

    }

    /**
     * Copies the left tree's selected nodes into the right node map, rebuilds the whole right tree
     * from that map, then caches the map and the new root.
     */
    private void btnGo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        TreeDataSelectedType treeDataSelectedType = customParam.getTreeDataSelectedType();
        TreeDataSelectedCascadeType leftCascadeType = customParam.getLeftCascadeType();
        List<Object> rightPkList = customParam.getRightPkList();
        TreeView treeLeft = this.getView().getControl("treeleft");
        List<Map<String, Object>> leftSelectedNodes = treeLeft.getTreeState().getSelectedNodes();
        // Only ids are taken from the selected-node maps. The TreeNode objects themselves come
        // from the cached left map.
        List<String> nodeIdList = leftSelectedNodes
                .stream()
                .map(item -> item.get("id").toString())
                .collect(Collectors.toList());
        Map<String, TreeNode> leftAllNode = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_LEFTTREENODEMAP));
        Set<TreeNode> allSelectedNodeList = null;
        // In half-cascade mode getNodeList also adds every ancestor found in the left map, so
        // moving a deep node brings its parent chain along.
        if (TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT == leftCascadeType) {
            allSelectedNodeList = getNodeList(nodeIdList, leftAllNode, true);
        } else {
            allSelectedNodeList = getNodeList(nodeIdList, leftAllNode, false);
        }
        TreeView treeRight = this.getView().getControl("treeright");
        Map<String, TreeNode> rightTreeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_RIGHTTREENODEMAP));
        List<String> selectedNodeId = treeRight.getTreeState().getSelectedNodeId();
        // In SETPARENT mode the right tree's selected node becomes the attach point. Selecting
        // more than one node aborts with an error before anything changes.
        if(TreeDataSelectedType.SETPARENT==treeDataSelectedType&&selectedNodeId.size()>1){
            this.getView().showErrorNotification(ResManager.loadKDString("只能选择一个节点作为父节点","TreeDataSelectedPlugin_1","tmc-fpm-formplugin"));
            return;
        }
        List<TreeNode> needAddToRDataList;
        List<Object> tRightSourcePkList = customParam.getRightSourcePkList();
        // Nodes already in the right map are skipped, so no id is added twice. When
        // rightSourcePkList is given, its ids, compared as strings, are skipped as well.
        if(tRightSourcePkList!=null){
            List<String> tRightSourcePks = tRightSourcePkList.stream().map(v -> v.toString()).collect(Collectors.toList());
            needAddToRDataList=allSelectedNodeList.stream().filter(i -> rightTreeNodeMap.get(i.getId()) == null&&
                    !tRightSourcePks.contains(i.getId())).collect(Collectors.toList());
        }else{
            needAddToRDataList=allSelectedNodeList.stream().filter(i -> rightTreeNodeMap.get(i.getId()) == null).collect(Collectors.toList());
        }
        // Each copy is a new TreeNode that reuses the left node's data map. That map came from a
        // local deserialization and the left cache is not rewritten here, so changes to parentid
        // or isnew do not reach the cached left map.
        for (TreeNode needAddToRData : needAddToRDataList) {
            TreeNode treeNode = new TreeNode();
            Map<String, Object> treeNodeData = (Map<String, Object>) needAddToRData.getData();
            String parentId = needAddToRData.getParentid();
            if (TreeDataSelectedType.SETPARENT == treeDataSelectedType) {
                String currParentId = "";
                // A node keeps its own parent when that parent is being copied in the same batch.
                // Otherwise it goes under the right-selected node, or "" (the top level) if none
                // is selected. Example: copying B (parent A) and C (parent B) with right node X
                // selected gives B parent X, while C keeps parent B.
                if (!needAddToRDataList.stream().filter(item -> item.getId().equals(parentId)).findFirst().isPresent()) {
                    currParentId = selectedNodeId.size()==0?"":selectedNodeId.get(0);
                } else {
                    currParentId = parentId;
                }
                treeNode.setParentid(currParentId);
                treeNodeData.put("parentid", currParentId);
            } else if (TreeDataSelectedType.NOTREESTRU == treeDataSelectedType) {
                // 无树型结构
                treeNode.setParentid("root");
            } else {
                // With any other selection type the left parent id is kept. If that parent is not
                // in the right map, the assembly loop below places the node under the root.
                treeNode.setParentid(parentId);
            }
            // isnew becomes true only when rightPkList is given and lacks this id, compared as
            // strings. Otherwise the value from buildTreeNode (false) stays.
            if (rightPkList != null && !rightPkList.stream().filter(e -> e.toString().equals(needAddToRData.getId())).findFirst().isPresent()) {
                treeNodeData.put("isnew", true);
            }
            treeNode.setId(needAddToRData.getId());
            treeNode.setText(needAddToRData.getText());
            treeNode.setLongNumber(needAddToRData.getLongNumber());
            treeNode.setData(treeNodeData);
            rightTreeNodeMap.put(needAddToRData.getId(), treeNode);
        }
        // The right tree is rebuilt under a fresh root labelled "全部" from every node in the map,
        // old and new.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部","TreeDataSelectedPlugin_0","tmc-fpm-formplugin"));
        for (Map.Entry<String, TreeNode> entry : rightTreeNodeMap.entrySet()) {
            String id = entry.getKey();
            TreeNode node = entry.getValue();
            String parentId = node.getParentid();
            // A node goes under its parent when the parent id is not "0" and the parent exists in
            // the map. Otherwise it goes under the root. Nodes with parent "root" or "" always
            // land under the root, because no data node uses those as keys.
            if (!"0".equals(parentId) && rightTreeNodeMap.get(parentId) != null) {
                TreeNode parent = rightTreeNodeMap.get(parentId);
                List<TreeNode> children = parent.getChildren();
                // Deserialized nodes may already list their children from earlier builds, so the
                // contains check stops a child from being attached twice.
                if (CollectionUtils.isEmpty(children) || !children.contains(node)) {
                    parent.addChild(node);
                }
            } else {
                // 防止出现循环引用
                if (!id.equals(root.getId())) {
                    root.addChild(node);
                }
            }
        }
        root.setParentid("");
        // The view is cleared and the root is sent again, which replaces the whole right tree in
        // one update.
        treeRight.deleteAllNodes();
        treeRight.updateNode(root);
        treeRight.addNode(root);
        treeRight.expand(root.getId());
        // Besides the root, every node that has children is expanded, so newly copied branches are
        // visible.
        expandTree(treeRight, rightTreeNodeMap.values());
        // 回写缓存（新增的数据）
        getPageCache().put(CACHE_KEY_RIGHTTREENODEMAP, SerializationUtils.serializeToBase64(rightTreeNodeMap));
        // The root is cached along with the map because confirm computes levels from it.
        getPageCache().put(CACHE_KEY_RIGHTROOTNODE, SerializationUtils.serializeToBase64(root));
    }

    /**
     * Removes the right tree's selected nodes and all their descendants from both the view and the
     * cached right map.
     */
    private void btnBack() {
        TreeView treeRight = this.getView().getControl("treeright");
        List<Map<String, Object>> selectedNodes = treeRight.getTreeState().getSelectedNodes();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        // When removing original data is not allowed, the root and any node whose id, parsed as a
        // Long, is in rightPkList are dropped from the selection, and a tip is shown. Example:
        // with ids 101 and 205 selected and rightPkList [101], only 205 is removed.
        if(!customParam.getOriginalDataRemoveFlag()){
            List<Object> rightPkList = customParam.getRightPkList();
            List<Map<String, Object>> newSelectedNodes = selectedNodes.stream().filter(item -> !"root".equals(item.get("id")) && (rightPkList == null || !rightPkList.contains(Long.valueOf(item.get("id").toString())))).collect(Collectors.toList());
            if(newSelectedNodes.size()!=selectedNodes.size()){
                getView().showTipNotification(ResManager.loadKDString("部分数据已跳过(系统中已保存的数据不允许移除)。","TreeDataSelectedPlugin_2","tmc-fpm-formplugin"));
                selectedNodes = newSelectedNodes;
            }
        }
        Map<String, TreeNode> rightTreeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_RIGHTTREENODEMAP));
        selectedNodes.stream().forEach(item -> {
            String id = item.get("id").toString();
            String parentId = item.get("parentid").toString();
            TreeNode currTreeNode = rightTreeNodeMap.get(item.get("id").toString());
            // Descendants are gathered from the cached node's children before anything is removed.
            // A node missing from the map gives an empty set.
            Set<TreeNode> allChildren = getAllChildren(currTreeNode);
            List<String> allChildrenIds = allChildren.stream().map(ch -> ch.getId()).collect(Collectors.toList());
            if (!"root".equals(id)) {
                // The parent's child list is replaced with a filtered copy, so the next btnGo
                // rebuild does not reattach the removed node from the parent's stale children.
                if (StringUtils.isNotEmpty(parentId)) {
                    TreeNode treeNode = rightTreeNodeMap.get(parentId);
                    if (treeNode != null) {
                        List<TreeNode> children = treeNode.getChildren();
                        children = children.stream().filter(e -> !e.getId().equals(id)).collect(Collectors.toList());
                        treeNode.setChildren(children);
                    }
                }
                // The node and each descendant are removed from the map by id. deleteNode then
                // removes the node from the view.
                rightTreeNodeMap.remove(item.get("id").toString());
                for (String allChildrenId : allChildrenIds) {
                    rightTreeNodeMap.remove(allChildrenId);
                }
                treeRight.deleteNode(id);
            }
        });
        // Only the node map is written back here. The cached root keeps the state from the last
        // btnGo or initRightTree.
        getPageCache().put(CACHE_KEY_RIGHTTREENODEMAP, SerializationUtils.serializeToBase64(rightTreeNodeMap));
    }

    /**
     * Returns all right-map ids and their converted nodes to the parent view, then closes the
     * dialog.
     */
    private void confirm() {
        Map<String, TreeNode> rightTreeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_RIGHTTREENODEMAP));
        TreeNode root =(TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_RIGHTROOTNODE));
        TreeDataSelectedReturnData returnData=new TreeDataSelectedReturnData();
        Set<String> idSet = rightTreeNodeMap.keySet();
        returnData.setRightTreeIdSet(idSet);
        // Levels are computed against the cached root, so they reflect the tree as it was last
        // rebuilt.
        returnData.setRightNodeList(this.converter(new ArrayList<>(rightTreeNodeMap.values()),root));
        this.getView().returnDataToParent(returnData);
        // 关闭界面
        this.getView().close();
    }

    /**
     * Builds the left tree from the queried records, checks the left nodes that are already on the
     * right, and caches the left node map.
     */
    private void initLeftTree() {
        TreeView treeLeft = this.getView().getControl("treeleft");
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部","TreeDataSelectedPlugin_3","tmc-fpm-formplugin"));
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        Map<String, TreeNode> leftTreeNodeMap = new HashMap<>();
        DynamicObject[] leftDataArr = loadLeftData(customParam);
        if(leftDataArr!=null){
            // No selection type is passed, so left nodes always take their parent from
            // parentIdPropName.
            Pair<TreeNode, Map<String, TreeNode>> treeNodeMapPair = buildTreeNode(root, leftDataArr,customParam.getLeftTreeProp(),null);
            root=treeNodeMapPair.getLeft();
            leftTreeNodeMap=treeNodeMapPair.getRight();
        }
        root.setParentid("");
        treeLeft.deleteAllNodes();
        treeLeft.updateNode(root);
        treeLeft.addNode(root);
        treeLeft.expand(root.getId());
        // This depends on initRightTree having cached the right map first.
        Map<String, TreeNode> rightTreeNodeMap = (Map<String,TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_KEY_RIGHTTREENODEMAP));
        Collection<TreeNode> rightTreeNodeColl = rightTreeNodeMap.values();
        // A left node is checked when its id is in the right map or in rightSourcePkList, compared
        // as strings.
        if(!CollectionUtils.isEmpty(rightTreeNodeColl) || !CollectionUtils.isEmpty(customParam.getRightSourcePkList())){
            List<String> rightIdList = rightTreeNodeColl.stream().map(TreeNode::getId).collect(Collectors.toList());
            List<Object> tRightSourcePkList = customParam.getRightSourcePkList();
            if(tRightSourcePkList!=null){
                rightIdList.addAll(tRightSourcePkList.stream().map(v -> v.toString()).collect(Collectors.toList()));
            }
            Collection<TreeNode> leftTreeNodeColl = leftTreeNodeMap.values();
            List<TreeNode> needCheckNodes = leftTreeNodeColl.stream().filter(item -> rightIdList.contains(item.getId())).collect(Collectors.toList());
            treeLeft.checkNodes(needCheckNodes);
        }
        getPageCache().put(CACHE_KEY_LEFTTREENODEMAP, SerializationUtils.serializeToBase64(leftTreeNodeMap));
    }

    /**
     * Builds the right tree from the records named by rightPkList. With no keys, an empty map and
     * a bare root are cached.
     */
    private void initRightTree() {
        TreeView treeRight = this.getView().getControl("treeright");
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部","TreeDataSelectedPlugin_3","tmc-fpm-formplugin"));
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        TreeDataSelectedType treeDataSelectedType = customParam.getTreeDataSelectedType();
        DynamicObject[] rightData = loadRightData(customParam);
        Map<String, TreeNode> rightTreeNodeMap = new HashMap<>();
        if(rightData!=null){
            // The selection type is passed on, so in NOTREESTRU mode nodes get no parent and all
            // of them sit directly under the root.
            Pair<TreeNode, Map<String, TreeNode>> treeNodeMapPair = buildTreeNode(root,rightData,customParam.getRightTreeProp(),treeDataSelectedType);
            rightTreeNodeMap=treeNodeMapPair.getRight();
            root=treeNodeMapPair.getLeft();
        }
        root.setParentid("");
        treeRight.deleteAllNodes();
        treeRight.updateNode(root);
        treeRight.addNode(root);
        treeRight.expand(root.getId());
        getPageCache().put(CACHE_KEY_RIGHTTREENODEMAP, SerializationUtils.serializeToBase64(rightTreeNodeMap));
        getPageCache().put(CACHE_KEY_RIGHTROOTNODE, SerializationUtils.serializeToBase64(root));
    }

    /**
     * 加载左侧树形数据
     */
    private DynamicObject[] loadLeftData(TreeDataSelectedPluginParam customParam) {
        // Queries only ids with the left filter, ordered by the long-number property or by "id"
        // when none is configured. It then loads the full objects and sorts them by the number
        // property's string value.
        DynamicObject[] resultData=null;
        String longNumberPropName = customParam.getLeftTreeProp().getLongNumberPropName();
        longNumberPropName= StringUtils.isEmpty(longNumberPropName)?"id":longNumberPropName;
        String leftTreeEntityName = customParam.getLeftTreeEntityName();
        QFilter leftTreeQFilter = getLeftQFilter();
        DynamicObjectCollection idColl = QueryServiceHelper.query(leftTreeEntityName, "id", new QFilter[]{leftTreeQFilter}, longNumberPropName);
        List<Object> pkList = idColl.stream().map(i -> i.get("id")).collect(Collectors.toList());
        resultData= TmcDataServiceHelper.load(pkList.toArray(), MetadataServiceHelper.getDataEntityType(leftTreeEntityName));
        resultData = Arrays.stream(resultData)
                .sorted(Comparator.comparing(item -> item.getString(customParam.getLeftTreeProp().getNumberPropName()))).collect(Collectors.toList())
                .toArray(new DynamicObject[0]);
        return resultData;
    }

    /**
     * 加载右侧树形数据
     */
    private DynamicObject[]  loadRightData(TreeDataSelectedPluginParam customParam){
        // Returns null when rightPkList is null, and initRightTree then skips building nodes.
        DynamicObject[] resultData=null;
        List<Object> rightPkList = customParam.getRightPkList();
        String rightTreeEntityName = customParam.getRightTreeEntityName();
        if (rightPkList != null) {
            resultData= TmcDataServiceHelper.load(rightPkList.toArray(), MetadataServiceHelper.getDataEntityType(rightTreeEntityName));
            resultData = Arrays.stream(resultData)
                    .sorted(Comparator.comparing(item -> item.getString(customParam.getRightTreeProp().getNumberPropName()))).collect(Collectors.toList())
                    .toArray(new DynamicObject[0]);
        }
        return resultData;
    }

    /**
     * 获取左侧树形数据查询过滤条件
     */
    protected QFilter getLeftQFilter() {
        // Protected so a subclass can supply its own filter. Returns null when the parameter has
        // no serialized filter string, and that null is then placed in the query's filter array.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
        String leftTreeQFilterStr = customParam.getLeftTreeQFilterStr();
        QFilter leftTreeQFilter=null;
        if(StringUtils.isNotEmpty(leftTreeQFilterStr)){
            leftTreeQFilter = QFilter.fromSerializedString(leftTreeQFilterStr);
        }
        return leftTreeQFilter;
    }

    /**
     * Builds the tree in two passes. The first creates one node per record with a non-empty id and
     * keys it by id in insertion order. The second links each node to its parent. The returned map
     * holds the data nodes but not the root.
     */
    private Pair<TreeNode,Map<String, TreeNode>> buildTreeNode(TreeNode root,DynamicObject[] dataArr,TreeDataSelectedTreeProp treePropModel,TreeDataSelectedType treeDataSelectedType){
        Map<String, TreeNode> allNode = new LinkedHashMap<>(10);
        for (DynamicObject data : dataArr) {
            TreeNode treeNode;
            // Records with an empty id are skipped entirely.
            if (StringUtils.isNotEmpty(data.getString(treePropModel.getIdPropName()))) {
                treeNode = new TreeNode();
                // 节点ID
                treeNode.setId(data.getString(treePropModel.getIdPropName()));
                // 节点显示文本分别编码，名称
                treeNode.setText(String.join(" ", data.getString(treePropModel.getNumberPropName()), data.getString(treePropModel.getNamePropName())));
                String parentId="";
                // 无树型结构时不设置父节点
                if (TreeDataSelectedType.NOTREESTRU != treeDataSelectedType) {
                    // Without a parent property, or with a null value, the parent becomes "" and
                    // the node later goes under the root.
                    parentId= StringUtils.isEmpty(treePropModel.getParentIdPropName())?null:data.getString(treePropModel.getParentIdPropName());
                    parentId=parentId==null?"":parentId;
                    treeNode.setParentid(parentId);
                }
                // Without a long-number property, the number is used as the long number.
                String longNumber = StringUtils.isEmpty(treePropModel.getLongNumberPropName())?data.getString(treePropModel.getNumberPropName()):data.getString(treePropModel.getLongNumberPropName());
                treeNode.setLongNumber(longNumber);

                // isleaf is false unless an isleaf property is configured.
                boolean isLeaf=StringUtils.isEmpty(treePropModel.getIsLeafPropName())?false:data.getBoolean(treePropModel.getIsLeafPropName());
                Map<String, Object> treeNodeData = new HashMap<>(10);
                treeNodeData.put("id", data.getString(treePropModel.getIdPropName()));
                treeNodeData.put("name", data.getString(treePropModel.getNamePropName()));
                treeNodeData.put("number", data.getString(treePropModel.getNumberPropName()));
                treeNodeData.put("parentid", parentId);
                treeNodeData.put("isleaf", isLeaf);
                treeNodeData.put("longnumber",longNumber);
                treeNodeData.put("isnew", false);
                treeNode.setData(treeNodeData);
                allNode.put(data.getString(treePropModel.getIdPropName()), treeNode);
            }
        }
        // Linking example: records A (parent "0"), B (parent A) and C (parent Z, not loaded) give
        // A and C under the root and B under A.
        for (Map.Entry<String, TreeNode> entry : allNode.entrySet()) {
            String id = entry.getKey();
            TreeNode node = entry.getValue();
            String parentId = node.getParentid();
            if (!"0".equals(parentId)&&allNode.get(parentId)!= null) {
                TreeNode parent = allNode.get(parentId);
                parent.addChild(node);
            } else {
                // 防止出现循环引用
                if (!id.equals(root.getId())) {
                    root.addChild(node);
                }
            }
        }
        return Pair.of(root, allNode);
    }

    /**
     *
     * @param idList  选中的id集合
     * @param treeNodeMap  全部节点集合
     * @param isContainParentNode 是否包含父节点
     */
    private Set<TreeNode> getNodeList(List<String> idList, Map<String,TreeNode> treeNodeMap,boolean isContainParentNode){
        // Collects the nodes whose key appears in idList. Ids not found in the map are ignored.
        Set<TreeNode> result=new HashSet<>();
        Iterator<Map.Entry<String, TreeNode>> iterator = treeNodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TreeNode> next = iterator.next();
            String key = next.getKey();
            TreeNode value = next.getValue();
            if (idList.contains(key)) {
                result.add(value);
            }
        }
        // Adds every ancestor reachable through non-empty parent ids that exist in the map.
        if(isContainParentNode){
            Set<String> parentIdSet = result.stream().filter(item -> StringUtils.isNotEmpty(item.getParentid())).map(item -> item.getParentid()).collect(Collectors.toSet());
            Set<TreeNode> allParentNode = getAllParentNode(parentIdSet, treeNodeMap);
            result.addAll(allParentNode);
        }
        return result;
    }

    /**
     * Finds the nodes for the given ids, gathers their non-empty parent ids and recurses. It stops
     * when a level yields no parent ids. Ids missing from the map, such as "0", yield no nodes.
     * Example: {B} gives B, then {A} gives A, and A's parent "" ends the recursion.
     */
    private Set<TreeNode> getAllParentNode(Set<String> parentIdSet,Map<String,TreeNode> treeNodeMap){
        Set<TreeNode> result=new HashSet<>();
        Iterator<Map.Entry<String, TreeNode>> iterator = treeNodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TreeNode> next = iterator.next();
            String key = next.getKey();
            TreeNode value = next.getValue();
            if (parentIdSet.contains(key)) {
                result.add(value);
            }
        }
        Set<String> currParentIdSet = result.stream().filter(item -> StringUtils.isNotEmpty(item.getParentid())).map(item -> item.getParentid()).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(currParentIdSet)){
            return result;
        }else{
            result.addAll(getAllParentNode(currParentIdSet,treeNodeMap));
        }
        return result;
    }

    /**
     * Returns every descendant of the node, but not the node itself. A null node gives an empty
     * set.
     */
    private Set<TreeNode> getAllChildren(TreeNode treeNode){
        Set<TreeNode> allChildren=new HashSet<>(10);
        getChildMember(treeNode, allChildren);
        return allChildren;
    }

    /**
     * Walks depth-first, adding each child list before descending into it.
     */
    private void getChildMember(TreeNode member, Set<TreeNode> allChildren) {
        if (member == null || member.getChildren()==null) {
            return;
        }
        allChildren.addAll(member.getChildren());
        for (TreeNode child : member.getChildren()) {
            getChildMember(child,allChildren);
        }
    }

    /**
     * 转换成返回给父页面的节点数据
     */
    private List<TreeDataSelectedNode> converter(List<TreeNode> treeNodeList,TreeNode rootNode) {
        // Converts right-map nodes into the result beans, in map iteration order.
        List<TreeDataSelectedNode> result = new ArrayList<>(treeNodeList.size());
        for (TreeNode treeNode : treeNodeList) {
            TreeDataSelectedNode treeDataSelectedNode=new TreeDataSelectedNode();
            Map<String, Object> data = (Map<String, Object>) treeNode.getData();
            treeDataSelectedNode.setId(treeNode.getId());
            treeDataSelectedNode.setNumber((String) data.get("number"));
            treeDataSelectedNode.setName((String) data.get("name"));
            treeDataSelectedNode.setLongNumber(treeNode.getLongNumber());
            // A null parent or "root" is reported as "". NOTREESTRU nodes copied by btnGo carry
            // "root", so they come back as top-level nodes.
            if(treeNode.getParentid() == null || treeNode.getParentid().equals("root")){
                treeDataSelectedNode.setParentId("");
            }else{
                treeDataSelectedNode.setParentId(treeNode.getParentid());
            }
            // Leaf status comes from the node's current children in the right tree, not from the
            // isleaf data field.
            treeDataSelectedNode.setLeaf(CollectionUtils.isEmpty(treeNode.getChildren()));
            // The level is searched from the given root with a starting level of 0.
            treeDataSelectedNode.setLevel(rootNode.getNodeLevel(treeNode.getId(),0));
            treeDataSelectedNode.setNew((Boolean) data.get("isnew"));
            result.add(treeDataSelectedNode);
        }
        return result;
    }

    /**
     * 展开节点
     */
    private void expandTree( TreeView treeView, Collection<TreeNode> treeNodeSet){
        // Expands only nodes that currently have children, identified by id.
        List<TreeNode> parentList = treeNodeSet.stream().filter(item -> !CollectionUtils.isEmpty(item.getChildren())).collect(Collectors.toList());
        for (TreeNode node : parentList) {
            treeView.expand(node.getId());
        }
    }

    /**
     * Rebuilds the left tree from the parameters. Its check marks follow the right map currently
     * in the cache.
     */
    protected void refreshLeftTreeData() {
        initLeftTree();
    }

    /**
     * Rebuilds the right tree from rightPkList and overwrites both right cache entries, dropping
     * any btnGo or btnBack changes.
     */
    protected void refreshRightTreeData() {
        initRightTree();
    }

}
