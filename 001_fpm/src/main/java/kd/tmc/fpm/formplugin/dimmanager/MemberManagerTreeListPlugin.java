/*
 * Drives a page that pairs a dimension tree with a member list. The tree's first level is built
 * from fpm_dimension rows of the selected body system. The period dimension expands into report
 * types read from fpm_bodysysmanage, and other nodes expand into fpm_member rows. The page cache
 * is the shared state: createTreeListView and the filter-container handlers write the body system,
 * dimension type, exclusions and initial filter into it. getTreeNodeTypeQFilter then reads them
 * back for the tree-expansion, leaf-check, node-click and list queries. A node click, a change of
 * iscontainnow or isshowdisabled, or a switch of body system in the filter bar rebuilds the
 * filters, and a body-system switch also reloads the tree from its root.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.utils.DbTypeConverter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * @description: 成员表树形列表插件 tmc-fpm
 */
public class MemberManagerTreeListPlugin extends AbstractTmcTreeList {

    /**
     * Records the serialized tree filter before and after the base click handling, so changes made
     * by the superclass show up in the log.
     */
    private static final Log logger = LogFactory.getLog(MemberManagerTreeListPlugin.class);
    /**
     * One node type per dimension, keyed by the DimsionEnums number, placed under ROOT and never
     * treated as a leaf. The branches below compare a node's type with these fields to map a tree
     * node back to its dimtype string.
     */
    private final TmcTreeNodeTypeProp NODE_ORG = new TmcTreeNodeTypeProp(DimsionEnums.ORG.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    private final TmcTreeNodeTypeProp NODE_PERIOD = new TmcTreeNodeTypeProp(DimsionEnums.PERIOD.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    private final TmcTreeNodeTypeProp NODE_CURRENCY = new TmcTreeNodeTypeProp(DimsionEnums.CURRENCY.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    private final TmcTreeNodeTypeProp NODE_COMPANY = new TmcTreeNodeTypeProp(DimsionEnums.COMPANY.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    private final TmcTreeNodeTypeProp NODE_SETLTMENT = new TmcTreeNodeTypeProp(DimsionEnums.SETLTMENT.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    private final TmcTreeNodeTypeProp NODE_SUBJECT = new TmcTreeNodeTypeProp(DimsionEnums.SUBJECT.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * Nested under NODE_PERIOD, so the period dimension expands into report-type nodes before any
     * members appear.
     */
    private final TmcTreeNodeTypeProp NODE_REPORTTYPE = new TmcTreeNodeTypeProp("reporttype", NODE_PERIOD, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * Parsed to Long 0 and used as the parent id of top-level members in filters. Root dimension
     * nodes also carry "0" as their ref value.
     */
    private static final String TREE_PARENT_ID = "0";

    /**
     * Runs its own column setup before super, so the body-system options, default value and cache
     * entries exist before the base class handles the container.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        initfilterContainer(args);
        super.filterContainerInit(args);
    }

    /**
     * Fills the body-system column with the models from ModelHelper.getAuthModelData, showing each
     * model's name with its id as the value. On first init (empty cache) it selects the first
     * model, caches it and reloads the tree. Otherwise it reloads the tree when no control filter
     * is stored yet, or when the stored selection differs from the cached id. For example, cache
     * "100" and a stored selection of "200" triggers a reload here, but the cache itself is only
     * updated later by setBodySystem.
     */
    private void initfilterContainer(FilterContainerInitArgs args) {
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            //获取体系维度过滤控件添加下拉列表值
            if (fieldName.startsWith("bodysystem")) {
                DynamicObject[] authModelData = ModelHelper.getAuthModelData();
                if (authModelData.length > 0) {
                    List<ComboItem> tComboItemList = new ArrayList<ComboItem>(0);
                    for (DynamicObject tModelData : authModelData) {
                        ComboItem tCombolItem = new ComboItem(new LocaleString(tModelData.getString("name")), tModelData.getString("id"));
                        tComboItemList.add(tCombolItem);
                    }
                    commonFilterColumn.setComboItems(tComboItemList);
                    // A blank cache entry means this is the first initialization of the page.
                    if (StringUtils.isBlank(getPageCache().get("bodysystem"))) {
                        String tModelId = authModelData[0].get("id").toString();
                        commonFilterColumn.setDefaultValue(tModelId);
                        getPageCache().put("bodysystem", tModelId);

                        //更新树节点数据
                        forceRefreshTree();
                    } else {
                        // No control filters are recorded in the context yet, so the tree is
                        // rebuilt and the remaining checks for this column are skipped.
                        if (commonFilterColumn.getContext().getControlFiltersMap().size() < 1) {
                            //更新树节点数据
                            forceRefreshTree();
                            continue;
                        }
                        // Looks up the selection under the key "bodysystem.id", the same property
                        // name that setBodySystem reads from the client filters.
                        ControlFilter bodysystem = commonFilterColumn.getContext().getControlFiltersMap().get(String.join(".", "bodysystem", "id"));
                        if (bodysystem != null && bodysystem.getValue() != null && bodysystem.getValue().size() > 0
                                && !bodysystem.getValue().get(0).toString().equals(getPageCache().get("bodysystem"))) {
                            //更新树节点数据
                            forceRefreshTree();
                        }
                    }
                } else {
                    // With no authorized model the column gets an empty option list, and the cache
                    // is left untouched.
                    commonFilterColumn.setComboItems(new ArrayList<ComboItem>(0));
                }
            } else if (fieldName.startsWith("enable")) {
                // Keeps the column's default enable value so it is available before the user runs
                // a search.
                getPageCache().put("enable", commonFilterColumn.getDefValue());
            }
        }
    }

    /**
     * Lets the base search run first, then syncs the cached body system and enable values from the
     * submitted filters.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        setBodySystem();
    }

    /**
     * Replaces the tree filter before delegating. The base is a type filter for the clicked node,
     * built on top of a body-system filter. Member nodes add parent = ref id. A report-type node
     * with ref 5 adds reporttype.id = 5 with parent 0, or parent = 5. Root and period nodes keep
     * only the type filter.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeNode currNode = this.getNodeById(e.getNodeId());
        TmcTreeNodeProp treenodeprop = new TmcTreeNodeProp(currNode, getTreeModel().getRoot(), getTreeNodeTypeList());
        Object refId = treenodeprop.getRefEntityPkValue();
        QFilter tQFilter = this.getTreeNodeTypeQFilter(treenodeprop.getNodeType(), this.getBodySystem());
        if (refId != null && !TmcTreeNodeTypeProp.ROOT.equals(treenodeprop.getNodeType()) && !NODE_PERIOD.equals(treenodeprop.getNodeType())) {
            if (NODE_REPORTTYPE.equals(treenodeprop.getNodeType())) {
                QFilter t = new QFilter("reporttype.id", "=", Long.valueOf(treenodeprop.getRefEntityPkValue().toString())).and("parent", "=", Long.valueOf(TREE_PARENT_ID));
                t.or(new QFilter("parent", "=", Long.valueOf(treenodeprop.getRefEntityPkValue().toString())));
                tQFilter.and(t);
            } else {
                tQFilter.and("parent", "=", Long.valueOf(refId.toString()));
            }
        }

        logger.info(String.format("树列表过滤条件-触发点击事件前：%s", JSON.toJSONString(tQFilter)));

        // Clearing first ensures the base click sees only the filter built here, not filters left
        // by an earlier click or by the root load.
        this.getTreeModel().getTreeFilter().clear();
        this.getTreeModel().getTreeFilter().add(tQFilter);
        super.treeNodeClick(e);

        // Read back after super so the log shows whatever the base handler added or changed.
        List<QFilter> tQFilter1 = this.getTreeModel().getTreeFilter();

        logger.info(String.format("树列表过滤条件-触发点击事件后：%s", JSON.toJSONString(tQFilter1)));

    }

    /**
     * Drops the root's cached children so queryTreeNodeChildren loads them again, which goes
     * through loadTreeNodeList with the new body system. It then clicks the first child when there
     * is one; otherwise it clicks the root itself, so the list is always re-queried.
     */
    private void forceRefreshTree() {
        TreeNode tRefreshTreeNode = getTreeModel().getRoot();
        tRefreshTreeNode.setChildren(null);
        getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());

        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }

        getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * Takes the filters the page was opened with from the list show parameter. initPageCache scans
     * each filter and its nested filters, and the top-level filters are ANDed into one serialized
     * "initQFilter". For example, opening with filters A and B leaves A and B in the cache.
     */
    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        ListView tListView = (ListView) e.getSource();
        ListShowParameter showParameter = (ListShowParameter) tListView.getFormShowParameter();
        List<QFilter> tTreeFilters = showParameter.getListFilterParameter().getQFilters();
        // Clears the previous value so filters from an earlier open are not combined with the
        // current ones.
        getView().getPageCache().remove("initQFilter");
        if (tTreeFilters != null && tTreeFilters.size() > 0) {
            for (QFilter tTreeFilter : tTreeFilters) {
                initPageCache(tTreeFilter);
                List<QFilter.QFilterNest> tQFilterNests = tTreeFilter.getNests(true);
                for (QFilter.QFilterNest tQFilterNest : tQFilterNests) {
                    initPageCache(tQFilterNest.getFilter());
                }
                String initQFilterStr = getView().getPageCache().get("initQFilter");
                if (StringUtils.isNotBlank(initQFilterStr)) {
                    getView().getPageCache().put("initQFilter", QFilter.fromSerializedString(initQFilterStr).and(tTreeFilter).toSerializedString());
                } else {
                    getView().getPageCache().put("initQFilter", tTreeFilter.toSerializedString());
                }
            }
            // When the page was opened with an "id !=" filter, that member and its whole subtree
            // are kept out of the list. The subtree comes from getAllChildNodeID resolved for the
            // ROOT type.
            if (StringUtils.isNotBlank(getPageCache().get("id"))) {
                tTreeFilters.add(new QFilter("id", "not in", getAllChildNodeID(TmcTreeNodeTypeProp.ROOT, Long.valueOf(getPageCache().get("id")))));
            }

        }
        // The subject dimension hides new, edit and delete but keeps the tree button panel. Every
        // other dimension type, including none cached, shows all four controls.
        if (DimsionEnums.SUBJECT.getNumber().equals(getPageCache().get("dimtype"))) {
            getView().setVisible(false, "btnnew", "btnedit", "btndel");
            getView().setVisible(true, "flexpanel_treebtn");
        } else {
            getView().setVisible(true, "flexpanel_treebtn", "btnnew", "btnedit", "btndel");
        }
    }

    /**
     * Maps recognized filters to cache keys. "bodysystem" stores its value. "dimtype =" stores the
     * type, while "dimtype not in" stores the whole serialized filter as "notdimtype". "id !="
     * stores the id, while "id in" stores the serialized filter as "treeidin". Other properties or
     * operators are ignored.
     */
    private void initPageCache(QFilter tQFilter) {
        if ("bodysystem".equals(tQFilter.getProperty())) {
            getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
        } else if ("dimtype".equals(tQFilter.getProperty())) {
            if ("=".equals(tQFilter.getCP())) {
                getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
            } else if ("not in".equals(tQFilter.getCP())) {
                getPageCache().put("notdimtype", tQFilter.toSerializedString());
            }
        } else if ("id".equals(tQFilter.getProperty()) && "!=".equals(tQFilter.getCP())) {
            getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
        } else if ("id".equals(tQFilter.getProperty()) && "in".equals(tQFilter.getCP())) {
            getPageCache().put("treeidin", tQFilter.toSerializedString());
        }
    }

    /**
     * Resolves the dimension type for a node type. A report type maps to the period dimension.
     * Otherwise it falls back to the cached dimtype, and then to null, in which case no type
     * restriction is applied.
     */
    private List<Long> getAllChildNodeID(TmcTreeNodeTypeProp nodeType, Long parentID) {
        String dimtype = null;
        if (NODE_ORG.equals(nodeType)) {
            dimtype = DimsionEnums.ORG.getNumber();
        } else if (NODE_PERIOD.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (NODE_REPORTTYPE.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (NODE_CURRENCY.equals(nodeType)) {
            dimtype = DimsionEnums.CURRENCY.getNumber();
        } else if (NODE_COMPANY.equals(nodeType)) {
            dimtype = DimsionEnums.COMPANY.getNumber();
        } else if (NODE_SETLTMENT.equals(nodeType)) {
            dimtype = DimsionEnums.SETLTMENT.getNumber();
        } else if (NODE_SUBJECT.equals(nodeType)) {
            dimtype = DimsionEnums.SUBJECT.getNumber();
        } else if (StringUtils.isNotBlank(getPageCache().get("dimtype"))) {
            dimtype = getPageCache().get("dimtype");
        }
        return getAllChildNodeID(dimtype, parentID);
    }

    /**
     * Queries the id and parent of every fpm_member row in the cached body system (and dimension
     * type, if known), then walks the tree in memory. The result starts with parentID itself,
     * followed by its descendants. Long.valueOf fails if the cached body system is missing or
     * blank.
     */
    private List<Long> getAllChildNodeID(String dimtype, Long parentID) {
        QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(getView().getPageCache().get("bodysystem")));
        if (dimtype != null) {
            tQFilter.and("dimtype", "=", dimtype);
        }
        List<Long> childItems = new ArrayList<>();
        childItems.add(parentID);
        // A single query feeds the whole recursive walk, so the depth of the tree adds no further
        // database round trips.
        final DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent"), new QFilter[]{tQFilter});
        childItems.addAll(getChildNodeID(col, parentID));
        return childItems;
    }

    /**
     * Depth-first: each matching child is added, followed by its own subtree. For example, rows
     * (2, parent 1), (3, parent 2) and (4, parent 1) with parentID 1 give [2, 3, 4]. Every call
     * scans the full collection.
     */
    private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        List<Long> childItems = new ArrayList<>(0);
        for (DynamicObject dynamicObject : col) {
            if (parentID.compareTo(dynamicObject.getLong("parent")) == 0) {
                Long par1 = dynamicObject.getLong("id");
                childItems.add(par1);
                childItems.addAll(getChildNodeID(col, par1));
            }
        }
        return childItems;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners for the member maintenance buttons that createTreeListView shows or
        // hides by dimension type.
        this.addClickListeners(new String[]{"btnnew", "btnedit", "btndel"});
    }

    /**
     * Builds the list filter for the selected node. A member node with ref 10, children 11 and 12,
     * and grandchild 13 gives parent in [10, 11, 12, 13], which matches 11, 12 and 13 but not 10.
     * A report-type node matches period members whose parent lies under 0 with reporttype.id =
     * ref, or members under ref. A null or "0" ref adds no parent clause.
     */
    protected QFilter getBillListFilter(TmcTreeNodeProp treenodeprop) {
        TmcTreeNodeTypeProp nodeType = treenodeprop.getNodeType();
        Object refId = treenodeprop.getRefEntityPkValue();
        QFilter tQFilter = null;
        if (refId != null && !"0".equals(refId)) {
            if (NODE_REPORTTYPE.equals(nodeType)) {
                tQFilter = new QFilter("reporttype.id", "=", Long.valueOf(treenodeprop.getRefEntityPkValue().toString()))
                        .and("parent", "in", getAllChildNodeID(nodeType, Long.valueOf(TREE_PARENT_ID)));
                tQFilter.or(new QFilter("parent", "in", getAllChildNodeID(nodeType, Long.valueOf(treenodeprop.getRefEntityPkValue().toString()))));
            } else {
                tQFilter = new QFilter("parent", "in", getAllChildNodeID(nodeType, Long.valueOf(refId.toString())));
            }
            // Unboxes the model value directly, so iscontainnow must hold a non-null Boolean
            // whenever a node with a ref is selected.
            boolean isContainNow = (Boolean) getModel().getValue("iscontainnow");
            // Adds the selected member itself, for example id 10 in the example above.
            if (isContainNow) {
                tQFilter.or("id", "=", Long.valueOf(refId.toString()));
            }
        }

        // Body system, dimension type and the cached open-time restrictions are appended last, so
        // they narrow both branches above.
        return getTreeNodeTypeQFilter(nodeType, tQFilter);
    }

    /**
     * Central filter builder used by tree expansion, leaf checks, node clicks and the list. It
     * ANDs, in order: body system, dimension type, the cached "dimtype not in" and "id in"
     * filters, exclusion of the cached id's subtree, and the combined open-time filter. With a
     * blank cached body system the id -1 is used, so nothing matches.
     */
    private QFilter getTreeNodeTypeQFilter(TmcTreeNodeTypeProp nodeType, QFilter tQFilter) {
        if (tQFilter == null) {
            tQFilter = this.getBodySystem();
        } else {
            tQFilter.and(this.getBodySystem());
        }
        String dimtype = null;
        if (NODE_ORG.equals(nodeType)) {
            dimtype = DimsionEnums.ORG.getNumber();
        } else if (NODE_PERIOD.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (NODE_REPORTTYPE.equals(nodeType)) {
            dimtype = DimsionEnums.PERIOD.getNumber();
        } else if (NODE_CURRENCY.equals(nodeType)) {
            dimtype = DimsionEnums.CURRENCY.getNumber();
        } else if (NODE_COMPANY.equals(nodeType)) {
            dimtype = DimsionEnums.COMPANY.getNumber();
        } else if (NODE_SETLTMENT.equals(nodeType)) {
            dimtype = DimsionEnums.SETLTMENT.getNumber();
        } else if (NODE_SUBJECT.equals(nodeType)) {
            dimtype = DimsionEnums.SUBJECT.getNumber();
        } else if (StringUtils.isNotBlank(getPageCache().get("dimtype"))) {
            dimtype = getPageCache().get("dimtype");
        }
        if (dimtype != null) {
            tQFilter.and("dimtype", "=", dimtype);
        }
        if (StringUtils.isNotBlank(getPageCache().get("notdimtype"))) {
            tQFilter.and(QFilter.fromSerializedString(getPageCache().get("notdimtype")));
        }
        if (StringUtils.isNotBlank(getPageCache().get("treeidin"))) {
            tQFilter.and(QFilter.fromSerializedString(getPageCache().get("treeidin")));
        }
        // Runs the id/parent query again on every call while an "id" entry is cached, which keeps
        // the excluded subtree in step with the current dimension type.
        if (StringUtils.isNotBlank(getPageCache().get("id"))) {
            List<Long> tChildNodeItems = getAllChildNodeID(nodeType, Long.valueOf(getPageCache().get("id")));
            tQFilter.and("id", "not in", tChildNodeItems);
        }
        if (StringUtils.isNotBlank(getPageCache().get("initQFilter"))) {
            tQFilter.and(QFilter.fromSerializedString(getPageCache().get("initQFilter")));
        }
        return tQFilter;
    }

    /**
     * The node types TmcTreeNodeProp needs in order to resolve a clicked node back to one of these
     * constants.
     */
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        return Arrays.asList(NODE_ORG, NODE_PERIOD, NODE_CURRENCY, NODE_COMPANY, NODE_SETLTMENT, NODE_SUBJECT, NODE_REPORTTYPE);
    }

    /**
     * Chooses the child loader by the parent node's type. Root yields dimension nodes, the period
     * node yields report types, and any other node yields members filtered by getTreeTypeFilter.
     */
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp treenodeprop) {
        TmcTreeNodeTypeProp nodeType = treenodeprop.getNodeType();
        List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>();
        if (TmcTreeNodeTypeProp.ROOT.equals(nodeType)) {
            QFilter qFilter = this.getBodySystem();
            // A cached "dimtype =" limits the root to that one dimension, matched by the
            // dimension's number.
            if (StringUtils.isNotBlank(getPageCache().get("dimtype"))) {
                qFilter.and("number", "=", getPageCache().get("dimtype"));
            }
            if (StringUtils.isNotBlank(getPageCache().get("notdimtype"))) {
                QFilter tQFilter = QFilter.fromSerializedString(getPageCache().get("notdimtype"));
                // Reuses the operator and value of the cached "dimtype not in" filter, but applies
                // them to the dimension's number.
                qFilter.and("number", tQFilter.getCP(), tQFilter.getValue());
            }
            nodeRefList = this.loadRootTreeNodeList(new QFilter[]{qFilter});
            // Also recorded as a tree filter, so the base tree model keeps the root's restriction.
            this.getTreeModel().getTreeFilter().add(qFilter);
        } else if (NODE_PERIOD.equals(nodeType)) {
            nodeRefList = this.loadReportTypeTreeNodeList();
        } else {
            nodeRefList = this.loadMemTreeNodeList(nodeType, this.getTreeTypeFilter(treenodeprop));
        }

        return nodeRefList;
    }

    /**
     * Lists the report types whose status is "enable" in the current body system's apply entries.
     * Each becomes a NODE_REPORTTYPE node with a Long ref id. With no cached body system the id -1
     * is used, and the list comes back empty.
     */
    private List<TmcTreeNodeRefProp> loadReportTypeTreeNodeList() {
        String modelId = getPageCache().get("bodysystem");
        QFilter qFilter = new QFilter("id", "=", StringUtils.isBlank(modelId) ? -1l : Long.parseLong(modelId));
        qFilter.and("applyrereportentry.rereporttypestatus", "=", "enable");
        DynamicObjectCollection dims = QueryServiceHelper.query("fpm_bodysysmanage", "applyrereportentry.rerporttype.id as id,applyrereportentry.rerporttype.number as number,applyrereportentry.rerporttype.name as name", new QFilter[]{qFilter}, "id");
        List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            TmcTreeNodeRefProp tTmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tTmcTreeNodeRefProp.setNodeName(dim.getString("name"));
            tTmcTreeNodeRefProp.setNodeType(NODE_REPORTTYPE);
            tTmcTreeNodeRefProp.setRefEntityPkValue(dim.getLong("id"));
            nodeRefList.add(tTmcTreeNodeRefProp);
        }
        return nodeRefList;
    }

    /**
     * Loads the members that match the combined filter, sorted by longnumber, number, parent,
     * fullname, name and id. Only the topmost rows of the result become nodes: rows with no
     * parent, or whose parent is not in the result. For example, ids 5 (parent 1) and 6 (parent 5)
     * without 1 give a single node for 5.
     */
    private List<TmcTreeNodeRefProp> loadMemTreeNodeList(TmcTreeNodeTypeProp nodeType, QFilter qFilter) {
        qFilter = getTreeNodeTypeQFilter(nodeType, qFilter);

        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(10);
        StringBuilder selectFieldStr = new StringBuilder();
        List<String> groupByList = new ArrayList<>(0);// 排序字段定义
        selectFieldStr.append(',').append("longnumber");
        groupByList.add("longnumber");
        selectFieldStr.append(',').append("number");
        groupByList.add("number");
        selectFieldStr.append(',').append("parent");
        groupByList.add("parent");
        selectFieldStr.append(',').append("fullname");
        groupByList.add("fullname");
        selectFieldStr.append(',').append("name");
        groupByList.add("name");
        selectFieldStr.append(',').append("id");
        groupByList.add("id");
        // The fourth argument is the sort order, built from the same field list as the selected
        // columns.
        DynamicObject[] tMemTreeNodes = BusinessDataServiceHelper.load("fpm_member", selectFieldStr.toString(), new QFilter[]{qFilter}, String.join(",", groupByList));
        List<Long> tMemTreeNodeIds = Arrays.stream(tMemTreeNodes).map(v -> v.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> tMemTreeNodeList = new ArrayList<>(0);
        for (DynamicObject tMemTreeNode : tMemTreeNodes) {
            if (tMemTreeNode.getDynamicObject("parent") == null) {
                tMemTreeNodeList.add(tMemTreeNode);
            } else if (!tMemTreeNodeIds.contains(tMemTreeNode.getDynamicObject("parent").getLong("id"))) {
                tMemTreeNodeList.add(tMemTreeNode);
            }

        }
        for (DynamicObject tMemTreeNode : tMemTreeNodeList) {
            TmcTreeNodeRefProp refModel = new TmcTreeNodeRefProp();
            refModel.setNodeName(tMemTreeNode.getString("name"));
            refModel.setNodeType(nodeType);
            // The ref value is stored as a String here, unlike the Long used for report types.
            // Later code converts it with toString before parsing.
            refModel.setRefEntityPkValue(tMemTreeNode.getString("id"));
            modelList.add(refModel);
        }
        return modelList;
    }

    /**
     * Decides whether a node shows an expand arrow. A period node is a leaf only when its body
     * system has no enabled report types. A report type is not a leaf if a member has
     * reporttype.id = ref (or parent = ref, unless ref is "0"). Any other node is not a leaf if a
     * member has parent = ref.
     */
    protected boolean getNodeIsLeaf(TmcTreeNodeRefProp nodeRefModel) {
        QFilter tQFilter = getTreeNodeTypeQFilter(nodeRefModel.getNodeType(), null);
        if (NODE_REPORTTYPE.equals(nodeRefModel.getNodeType())) {
            QFilter t = new QFilter("reporttype.id", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString()));
            if (!(TREE_PARENT_ID).equals(nodeRefModel.getRefEntityPkValue().toString())) {
                t.or(new QFilter("parent", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString())));
            }
            tQFilter.and(t);
        } else if (NODE_PERIOD.equals(nodeRefModel.getNodeType())) {
            List<TmcTreeNodeRefProp> nodeRefList = loadReportTypeTreeNodeList();
            if (nodeRefList != null && nodeRefList.size() > 0) {
                return false;
            }
            return true;
        } else {
            tQFilter.and("parent", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString()));
        }
        // exists returns true when a child matches, so the result is negated to mean "has no
        // children".
        return !QueryServiceHelper.exists("fpm_member", new QFilter[]{tQFilter});
    }

    /**
     * Creates one root-level node per fpm_dimension row, with a node type built from the
     * dimension's number. The ref value "0" makes getTreeTypeFilter add no parent clause, so
     * expansion starts at top-level members.
     */
    private List<TmcTreeNodeRefProp> loadRootTreeNodeList(QFilter[] qFilters) {
        DynamicObjectCollection dims = QueryServiceHelper.query("fpm_dimension", "id,name,number,basedata", qFilters, "id");
        List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            TmcTreeNodeRefProp tTmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tTmcTreeNodeRefProp.setNodeName(dim.getString("name"));
            TmcTreeNodeTypeProp tNodeType = new TmcTreeNodeTypeProp(dim.getString("number"), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
            tTmcTreeNodeRefProp.setNodeType(tNodeType);
            tTmcTreeNodeRefProp.setRefEntityPkValue("0");
            nodeRefList.add(tTmcTreeNodeRefProp);
        }
        return nodeRefList;
    }

    /**
     * Builds the parent restriction used to expand a node, based on the parent ref resolved for
     * the node's type; the root gets none. For example, a member node with ref 42 gives parent =
     * 42. For period nodes the filter is further limited to report types listed in the cached body
     * system's apply entries.
     */
    private QFilter getTreeTypeFilter(TmcTreeNodeProp treenodeprop) {
        if (treenodeprop.isRoot()) {
            return null;
        }
        QFilter treeTypeFilter = null;
        Object treeTypeId = treenodeprop.getParentRefEntityPkValue(treenodeprop.getNodeType());
        if (NODE_PERIOD.equals(treenodeprop.getNodeType())) {
            treeTypeFilter = new QFilter("reporttype.id", "=", Long.valueOf(treeTypeId.toString()));
            treeTypeFilter.and("parent", "=", Long.valueOf(TREE_PARENT_ID));
        } else if (NODE_REPORTTYPE.equals(treenodeprop.getNodeType())) {
            treeTypeFilter = new QFilter("reporttype.id", "=", Long.valueOf(treeTypeId.toString()));
            if (!(TREE_PARENT_ID).equals(treeTypeId.toString())) {
                treeTypeFilter.or(new QFilter("parent", "=", Long.valueOf(treeTypeId.toString())));
            }
        } else if (treeTypeId != null && !treeTypeId.toString().equals("null") && !treeTypeId.toString().equals("0"))  {
            treeTypeFilter = new QFilter("parent", "=", Long.valueOf(treeTypeId.toString()));
        }
        if (NODE_PERIOD.equals(treenodeprop.getNodeType())) {
            QFilter tTypeStatus = new QFilter("applyrereportentry.rereporttypestatus", "=", "BaseDimMemberProp.ENABLE");
            // Long.valueOf fails unless a body system id is cached when a period node reaches this
            // point.
            tTypeStatus.and("id", "=", Long.valueOf(getPageCache().get("bodysystem")));
            DynamicObjectCollection tRerportTypes = QueryServiceHelper.query("fpm_bodysysmanage", "applyrereportentry.rerporttype.id", new QFilter[]{tTypeStatus});
            List<Long> tRerportTypeLists = tRerportTypes.stream().map(v -> v.getLong("applyrereportentry.rerporttype.id")).collect(Collectors.toList());
            if (treeTypeFilter == null) {
                treeTypeFilter = new QFilter("reporttype.id", "in", tRerportTypeLists);
            } else {
                treeTypeFilter.and("reporttype.id", "in", tRerportTypeLists);
            }
        }
        return treeTypeFilter;
    }

    /**
     * Reads the filters last submitted in the filter container "filtercontainerap". The enable
     * entry is cleared first, so it disappears when the filter is no longer set. For example,
     * cache "100" and a submitted bodysystem.id of "200" stores "200" and reloads the tree;
     * submitting "100" again stores it without a reload.
     */
    private void setBodySystem() {

        FilterContainer tFilterContainer = (FilterContainer) getControl("filtercontainerap");

        List<QFilter> tQFilters = tFilterContainer.getContext().getClientQueryFilterParameter().getQFilters();

        getPageCache().remove("enable");

        boolean changeBodySystem = false;
        for (QFilter tQFilter : tQFilters) {
            if ("bodysystem.id".equals(tQFilter.getProperty())
                    && tQFilter.getValue() != null) {
                // If several body-system filters are present, the last one decides whether the
                // tree is reloaded.
                changeBodySystem = !tQFilter.getValue().toString().equals(getPageCache().get("bodysystem"));
                getPageCache().put("bodysystem", tQFilter.getValue().toString());
            } else if ("enable".equals(tQFilter.getProperty())
                    && tQFilter.getValue() != null) {
                getPageCache().put("enable", tQFilter.getValue().toString());
            }
        }
        if (changeBodySystem) {
            forceRefreshTree();
        }
    }

    /**
     * Filter on the cached body system id. The fallback -1 keeps queries from matching any body
     * system before one is chosen.
     */
    private QFilter getBodySystem() {

        String modelId = getPageCache().get("bodysystem");
        QFilter qFilter = new QFilter("bodysystem", "=", StringUtils.isBlank(modelId) ? -1l : Long.parseLong(modelId));
        return qFilter;
    }

    public void treeToolbarClick(EventObject e) {
    }

    /**
     * Reacts only to real changes of iscontainnow or isshowdisabled while a current node exists,
     * can be found within depth 99 of the root, and the model has a group property. It then
     * rebuilds the list filter from the node id and refreshes the list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (("iscontainnow".equals(key) || "isshowdisabled".equals(key)) && e.getChangeSet().length > 0
                && getTreeListView().getTreeModel() != null
                && getTreeListView().getTreeModel().getCurrentNodeId() != null
                && getTreeListView().getTreeModel().getRoot() != null
                && getTreeListView().getTreeModel().getGroupProp() != null
                && getTreeListView().getTreeModel().getRoot().getTreeNode(getTreeListView().getTreeModel().getCurrentNodeId().toString(), 99) != null) {
            final TreeNode rootNode = getTreeListView().getTreeModel().getRoot();
            final GroupProp groupProp = (GroupProp) getTreeListView().getTreeModel().getGroupProp();
            // Converts the node id through the group property's database type, then works on its
            // string form.
            final String currentNodeId = DbTypeConverter.safeConvert(groupProp.getDbType(), rootNode.getTreeNode(getTreeListView().getTreeModel().getCurrentNodeId().toString(), 99).getId()).toString();
            List<QFilter> filters = new ArrayList<>(0);
            // Ids without "#" after the first character, and the root itself, add no filter, so
            // the list shows unfiltered rows. For example, "r/D#1/D#7" gives dimtype "D" (between
            // the first "/" and the first "#"). It has three "/" parts, so the parent is 7 (after
            // the last "#").
            if (currentNodeId.indexOf("#") > 0 && !rootNode.getId().equals(currentNodeId)) {
                final String dimtype = currentNodeId.substring(currentNodeId.indexOf("/") + 1, currentNodeId.indexOf("#"));
                final QFilter qFiter = new QFilter("dimtype", "=", dimtype);
                if (currentNodeId.split("/").length > 2) {
                    final String parentid = currentNodeId.substring(currentNodeId.lastIndexOf("#") + 1);
                    // Keeps rows whose group property points into the subtree of the parent,
                    // including the parent id itself.
                    qFiter.and(groupProp.getName(), "in", this.getAllChildNodeID(dimtype, Long.valueOf(parentid)));
                    // The model's iscontainnow decides whether the node itself is included.
                    boolean isContainNow = (Boolean) getModel().getValue("iscontainnow");
                    if (isContainNow) {
                        qFiter.or(new QFilter("id", "=", Long.valueOf(parentid)));
                    }
                }
                filters.add(qFiter);
            }

            BillList billList = (BillList) getControl("billlistap");

            // The disabled-data flag is read from the control's model, and defaults to false when
            // the control is absent from the form.
            FieldEdit showDisabledDataEdit = (FieldEdit) getControl("isshowdisabled");
            boolean showDisabledData = false;
            if (showDisabledDataEdit != null) {
                showDisabledData = (boolean) showDisabledDataEdit.getModel().getValue("isshowdisabled");
            }

            billList.setShowDisabledData(showDisabledData);
            // Replaces the list's query filter parameter with the filters built here, so earlier
            // node filters do not linger.
            billList.setQueryFilterParameter(new FilterParameter(filters, null));
            boolean isF7 = false;

            // In lookup mode the current selection is kept; otherwise entry state and selection
            // are cleared before the refresh.
            if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
                isF7 = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
            }

            if (!isF7) {
                billList.clearEntryState();
                billList.clearSelection();
            }
            billList.refresh();
        }
    }
}
