/*
 * Runs a tree-list page that manages the dimensions and members of one model (the "bodysystem"
 * id). The tree lists dimensions and the list shows the members of the focused dimension. Click
 * handlers, confirm callbacks and close callbacks share one DimManagerInfo selection. That
 * selection lives in the dimInfo field and is copied as Base64 into the page cache under
 * "dimInfo", so later events can rebuild it. Static per-dimension tables choose which buttons and
 * list columns appear. Member changes pass dimension-specific validators before a platform
 * operation runs, and imported tree nodes are turned into new member objects; successful changes
 * end with a tree or member refresh.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.dimmanager.validate.AbstractDimFormOpValidator;
import kd.tmc.fpm.formplugin.dimmanager.validate.DimFormOperateValidateFactory;
import kd.tmc.fpm.formplugin.dimmanager.validate.DimFormOperateValidator;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Page-level state is the dimInfo field plus the page cache; the static tables below are read-only
 * after class initialisation and shared by every page instance.
 */
public class MemberManagerListPlugin extends AbstractTreeListPlugin {


    /**
     * Toolbar item keys; each must match a control key on the form, because registerListener, the
     * itemClick and treeToolbarClick switches and setBtnVissible compare against these strings.
     */
    private final static String BTN_REFRESH = "tblrefresh";
    private final static String BTN_ADDDIM = "btnnew";
    private final static String BTN_EDITDIM = "btnedit";
    private final static String BTN_DELDIM = "btndel";
    private final static String BTN_BATCHADD = "btn_batchadd";
    private final static String BTN_ADDMEMBER = "btn_addmember";
    private final static String BTN_DELMEMBER = "btn_delmember";
    private final static String BTN_UPMEMBER = "btn_upmove";
    private final static String BTN_DOWNMEMBER = "btn_downmove";
    private final static String BTN_ENABLE = "btn_enable";
    private final static String BTN_DISABLE = "btn_disable";
    private final static String BTN_SYSIMPORT = "btn_sysimport";
    private final static String BTN_FILEEXPORT = "btn_fileexport";
    private final static String BTN_BARITEMAP = "baritemap";

    /**
     * Callback id for the member-delete confirmation; confirmCallBack routes on it, while the
     * dimension delete uses the literal "callBackId" instead.
     */
    private final static String CONFIRM_KEY_DELDIM = "deldimconfirm";
    /**
     * Prefix that turns a button key into the key of the separator drawn before it, e.g.
     * "btn_enable" becomes "sep_btn_enable"; setBtnVissible hides and shows these together with
     * the buttons.
     */
    private final static String SEQ = "sep_";

    /**
     * Keyed by dimension number: the left array lists the buttons shown for that dimension and the
     * right array lists the list-column field keys kept in beforeCreateListColumns. A dimension
     * number that has no entry here gets no buttons and no column filtering.
     */
    private static final Map<String, Pair<String[], String[]>> btnAndFeildMaps = new HashMap<>(0);
    /**
     * Every dimension-dependent button; setBtnVissible first hides this whole set and then reveals
     * the subset for the current dimension, so a button must be listed here to ever be hidden
     * again.
     */
    private static final String[] ALLBTNKEYS = new String[]{
            BTN_BATCHADD, BTN_ADDMEMBER, BTN_DELMEMBER, BTN_UPMEMBER, BTN_DOWNMEMBER,
            BTN_SYSIMPORT, BTN_BARITEMAP, BTN_FILEEXPORT, BTN_ENABLE, BTN_DISABLE
    };

    /**
     * Action ids passed to CloseCallBack when child forms open; closedCallBack switches on them to
     * decide which refresh runs after the child form closes.
     */
    private static final String CLOSE_ADDDIM = "addDimCloseBack";
    private static final String CLOSE_REFESHMEMBER = "refreshMemberCloseBack";
    private static final String CLOSE_BATCHADDPERIOD = "batchaddperiod";
    private static final String CLOSE_EDITDIMCLOSE = "editdimclose";

    static {
        // Org dimension: members are loaded from the organisation structure, so there is no manual
        // add button, and the columns include the hierarchy fields longnumber, level and issum.
        btnAndFeildMaps.put(DimsionEnums.ORG.getNumber(),
                Pair.of(new String[]{
                                BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT, BTN_FILEEXPORT
                        },
                        new String[]{
                                "fseq", "longnumber",
                                "number", "name", "level", "issum", "description", "enable",
                                "modifier.name", "modifytime", "serial"
                        }));
        // Period dimension: members are created in bulk through the batch-add form, and its
        // columns include report type and date range.
        btnAndFeildMaps.put(DimsionEnums.PERIOD.getNumber(),
                Pair.of(new String[]{
                                BTN_BATCHADD, BTN_ENABLE, BTN_DISABLE
                        },
                        new String[]{
                                "fseq", "longnumber",
                                "number", "name", "reporttype.name", "reporttype","startdate", "enddate", "enable",
                                "modifier.name", "modifytime", "serial"
                        }));
        // Flat dimensions such as settlement, currency and company show no hierarchy columns;
        // currency lacks the manual add button that settlement and company have.
        btnAndFeildMaps.put(DimsionEnums.SETLTMENT.getNumber(),
                Pair.of(new String[]{
                                BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT
                        },
                        new String[]{
                                "fseq",
                                "number", "name", "description", "enable",
                                "modifier.name", "modifytime", "serial"
                        }));
        btnAndFeildMaps.put(DimsionEnums.CURRENCY.getNumber(),
                Pair.of(new String[]{
                                BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT
                        },
                        new String[]{
                                "fseq",
                                "number", "name", "description", "enable",
                                "modifier.name", "modifytime", "serial"
                        }));
        // Company rows also show the related capital organisation, which nodeToDynamicObjectList
        // fills from bos_org when company members are imported.
        btnAndFeildMaps.put(DimsionEnums.COMPANY.getNumber(),
                Pair.of(new String[]{
                                BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT
                        },
                        new String[]{
                                "fseq",
                                "number", "name", "description", "relcaporg.name", "enable",
                                "modifier.name", "modifytime", "serial"
                        }));

        // Subject dimension: the widest column set (flow, ways, formula and linked subject) and
        // the extra baritemap button.
        btnAndFeildMaps.put(DimsionEnums.SUBJECT.getNumber(),
                Pair.of(new String[]{
                                BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT, BTN_BARITEMAP
                        },
                        new String[]{
                                "fseq",
                                "fullname", "longnumber", "number", "name","flow", "level","beginorendmark", "linksubject.name", "ways",
                                "formula", "formulavalue", "enable", "org.name",
                                "modifier.name", "modifytime", "description", "serial"
                        }));
    }

    /**
     * Selection shared by the handlers: model id, dimension and optionally a member. It is null
     * until a handler calls getDimManagerInfo, and it is set back to null when a filter search
     * runs so that it is rebuilt from the page cache.
     */
    private DimManagerInfo dimInfo = null;


    /**
     * Registers the button keys so itemClick and treeToolbarClick are raised for them; the second
     * array covers the tree-toolbar dimension buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ALLBTNKEYS);
        this.addItemClickListeners(new String[]{BTN_ADDDIM, BTN_EDITDIM, BTN_DELDIM, BTN_DISABLE, BTN_ENABLE});
    }

    /**
     * A new filter search may change the model, so the cached selection is discarded before the
     * tree is rebuilt.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Both the field and the cached copy must be cleared; otherwise getDimManagerInfo would
        // return the old selection instead of starting from the page-cache "bodysystem" value.
        this.dimInfo = null;
        this.getPageCache().remove("dimInfo");
        this.refreshTree();

        // After refreshTree, the focused node (if any) is clicked again so the member list reloads
        // for it; the focus map is expected to hold "parentid" and "id".
        Map<String, Object> tFocusNode = this.getTreeListView().getTreeView().getTreeState()
                .getFocusNode();

        if (tFocusNode != null) {
            this.getTreeListView().getTreeView().treeNodeClick(tFocusNode.get("parentid").toString(),
                    tFocusNode.get("id").toString());
        }
        // Rebuilt last so that it reflects the state after the tree refresh and node click above.
        this.dimInfo = this.getDimManagerInfo();
    }

    /**
     * Refresh is handled before the click completes, so the tree is rebuilt even though itemClick
     * has no case for this key.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_REFRESH:
                this.refreshTree();
                break;
        }
    }

    /**
     * Every member button needs a model, so the selection is refreshed and checked first and
     * nothing runs without a model id. After the switch the selection is written to the page cache
     * so later events see the same model, dimension and member.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.dimInfo = this.getDimManagerInfo();
        if (this.dimInfo.getModel() == null || this.dimInfo.getModel().getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin"));
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            // setMemberId must run first; it records the selected list row as the parent member
            // (or clears a stale one) before addNewMember reads dimInfo.getMember().
            case BTN_ADDMEMBER:
                this.setMemberId();
                this.addNewMember(key);
                break;
            // getSelectedIds(true) shows its own error and returns null when no row is selected;
            // the actual delete waits for the confirm dialog, which calls deleteMem through
            // confirmCallBack.
            case BTN_DELMEMBER:
                Object[] deleteItems = this.getSelectedIds(true);
                if (deleteItems == null) {
                    break;
                }

                // 提示用户
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_KEY_DELDIM, this);
                this.getView().showConfirm(ResManager.loadKDString("本操作将会删除所选编报组织及其下级所有的组织成员信息，请再次确认是否均删除。",
                        "MemberManagerListPlugin_1", "tmc-fpm-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel,
                        confirmCallBacks);
                break;
            case BTN_SYSIMPORT:
                this.systemImport();
                break;
            case BTN_BATCHADD:
                this.batchAddDim();
                break;
            // The operate key string is passed on unchanged as the platform operation key and also
            // picks the enable or disable validator set.
            case BTN_DISABLE:
                this.enableOrDisable("disable");
                break;
            case BTN_ENABLE:
                this.enableOrDisable("enable");
                break;
        }

        //操作完成之后需要刷新主界面，将主界面当前选中的数据给缓存起来
        this.cacheDimManagerInfo();
    }

    /**
     * Handles the dimension-level buttons on the tree toolbar; like itemClick, it refuses to act
     * until a model is selected.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        super.treeToolbarClick(e);
        this.dimInfo = this.getDimManagerInfo();
        if (this.dimInfo.getModel() == null || this.dimInfo.getModel().getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin"));
            return;
        }
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case BTN_ADDDIM:
                this.addNewDim();
                break;
            case BTN_EDITDIM:
                this.editDim();
                break;
            case BTN_DELDIM:
                // Deleting needs a focused dimension; checkDim then rejects the request when the
                // focus is on a member node under a dimension instead of on the dimension itself.
                if (this.dimInfo.getDimension() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin"));
                    return;
                }
                //提示用户
                if (this.checkDim()) {
                    // Member deletion is done from the list instead, so the user is told to use
                    // the list's delete button.
                    this.getView().showTipNotification(ResManager.loadKDString("若需要删除维度成员信息，请通过选择具体的执行数据后，点击【删除】按钮进行操作",
                            "MemberManagerListPlugin_2", "tmc-fpm-formplugin", new Object[]{}));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                        "MemberManagerListPlugin_3", "tmc-fbp-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("callBackId", this));
                break;
        }
    }

    /**
     * Both confirmations act only when the result equals Yes; any other result leaves the data
     * unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // CONFIRM_KEY_DELDIM belongs to the member delete from the list; the literal "callBackId"
        // is the id treeToolbarClick gives the dimension delete.
        if (callBackId.equals(CONFIRM_KEY_DELDIM) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.deleteMem();
        } else if (callBackId.equals("callBackId") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.delDim();
        }
    }

    /**
     * After a successful "dimmap" operation, the dimension-member list opens in a new main tab; a
     * failed operation opens nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("dimmap") && args.getOperationResult().isSuccess()) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("fpm_dimensionmember");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 删除成员信息
     */
    private void deleteMem() {
        // Deletes the selected members together with all their descendants. The whole id set is
        // validated first by the dimension's delete validators, and a single operation deletes
        // only when every check passes. Messages are joined one per line; on operation failure
        // only the first error is shown.
        this.dimInfo = this.getDimManagerInfo();
        // Expands each selected id into its subtree, e.g. selecting 10 when 11 is a child of 10
        // and 12 a child of 11 yields [10, 11, 12]; a null selection gives an empty list.
        List<Long> deleteItems = this.getAllChildNodeID(this.getSelectedIds(true));
        // 参数检查
        if (deleteItems.size() < 1) {
            return;
        }
        // 获取对应成员
        DynamicObject[] validator = BusinessDataServiceHelper.load(deleteItems.toArray(new Long[deleteItems.size()]),
                EntityMetadataCache.getDataEntityType("fpm_member"));

        // 执行校验器
        List<AbstractDimFormOpValidator> delValidators = DimFormOperateValidateFactory.getDelValidators(this.dimInfo.getDimension().getNumber(), validator);
        // The left value tells whether every validator passed, and the right value holds the
        // messages to show when one did not.
        Pair<Boolean, List<String>> validateResult = new DimFormOperateValidator(delValidators).excute();

        if (!validateResult.getLeft()) {
            List<String> errorInfos = validateResult.getRight();
            String errorInfo = String.join("\n", errorInfos.toArray(new String[errorInfos.size()]));
            this.getView().showErrorNotification(errorInfo);
            return;
        }

        // 删除操作
        OperationResult execOperate = TmcOperateServiceHelper.execOperate("delete"
                , this.getSelectDimName(),
                deleteItems.toArray(new Long[deleteItems.size()]), OperateOption.create());

        // On success the list is refreshed through refreshMember, which also resets button
        // visibility.
        if (execOperate.isSuccess()) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功",
                    "DimensionManagerList_5", "tmc-fpm-formplugin")));
            this.refreshMember();
        } else {
            this.getView().showErrorNotification(execOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * 获取某父节点的所有子节点
     */
    private List<Long> getAllChildNodeID(Object[] parentIDs) {
        List<Long> childItems = new ArrayList<>();
        // Collects each selected id plus all its descendants within the current model and
        // dimension. One query loads every member's id and parent, and the recursion runs in
        // memory, so there is a single database round trip whatever the tree depth.
        if (parentIDs == null) {
            return childItems;
        }
        this.dimInfo = this.getDimManagerInfo();
        // Limiting the query to this model and dimension keeps the walk from following parent
        // links into other models or dimensions.
        DynamicObjectCollection col = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "parent"), new QFilter[]{
                        new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()))
                                .and("dimtype", "=", this.dimInfo.getDimension().getNumber())
                });
        // Each selected id is added before its descendants, so the list is ordered parent-first
        // within each selected subtree.
        for (Object parentID : parentIDs) {
            childItems.add(Long.valueOf(parentID.toString()));
            childItems.addAll(this.getChildNodeID(col, Long.valueOf(parentID.toString())));
        }
        // Selecting both a parent and one of its children adds the child's subtree twice, e.g.
        // [10, 11, 12, 11, 12]; distinct keeps the first occurrence, giving [10, 11, 12].
        childItems = childItems.stream().distinct().collect(Collectors.toList());
        return childItems;
    }

    /**
     * 通过递归获取某父节点的所有子节点
     */
    private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        // Depth-first search: for every row whose parent equals parentID, adds that row and then
        // its own descendants, so a child is always listed before its siblings' subtrees.
        List<Long> childItems = new ArrayList<>();
        for (DynamicObject dynamicObject : col) {
            // compareTo on Long compares by value; this avoids the reference comparison that ==
            // would do on boxed Long objects.
            if (parentID.compareTo(dynamicObject.getLong("parent")) == 0) {
                Long par1 = dynamicObject.getLong("id");
                childItems.add(par1);
                childItems.addAll(this.getChildNodeID(col, par1));
            }
        }
        return childItems;
    }

    /**
     * 维度信息判断
     */
    private boolean checkDim() {
        // Returns true when the focused tree node's parent is not the root, meaning a node below
        // dimension level is focused. It returns false when nothing is focused or a direct child
        // of the root (a dimension) is focused. The search depth of 99 looks deep enough to find
        // any node.
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = this.getControl("treeview");
        if (treeview.getTreeState().getFocusNodeId() != null) {
            TreeNode tFocusDimNode = tRefreshTreeNode.getTreeNode(treeview.getTreeState().getFocusNodeId(), 99);
            if (!tRefreshTreeNode.getId().equals(tFocusDimNode.getParentid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除维度
     */
    private void delDim() {
        // The org, period and currency dimensions cannot be deleted; any other dimension loses all
        // its members in this model first and then the dimension record itself, both inside one
        // new transaction.
        this.dimInfo = this.getDimManagerInfo();
        String dimensionNumber = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        // Example: with the period dimension focused, dimEnums is PERIOD, so the user gets an
        // error naming the dimension and nothing is loaded or deleted.
        if (dimEnums == DimsionEnums.ORG || dimEnums == DimsionEnums.PERIOD || dimEnums == DimsionEnums.CURRENCY) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s为固定维度，不可删除",
                    "DimensionManagerList_7", "tmc-fpm-formplugin"), dimEnums.getName()));
            return;
        }
        //删除维度下的所有成员
        DynamicObject[] validator = BusinessDataServiceHelper.load(dimEnums.getMetadata(), "id,bodysystem,enable,parent,isleaf", new QFilter[]{
                new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId())),
                new QFilter("dimtype", "=", dimEnums.getNumber())
        });

        // result stays null when the member delete throws; the dimension delete and the final
        // refresh then both depend on it being non-null and successful.
        OperationResult result = null;
        // TX.requiresNew opens a separate transaction; try-with-resources closes the handle when
        // the block ends, and markRollback in either catch makes that close undo the work.
        try (TXHandle h = TX.requiresNew("delete")) {
            //先删除成员
            try {
                // The member delete runs against the dimension's own member entity from
                // getSelectDimName, not the generic fpm_member, so that entity's delete operation
                // and its validators apply.
                result = TmcOperateServiceHelper.execOperate("delete", this.getSelectDimName(),
                        validator, OperateOption.create());
            } catch (Exception e) {
                h.markRollback();
                this.getView().showErrorNotification(e.getMessage());
            }
            //再删除维度
            if (result != null && result.isSuccess()) {
                // Runs only when every member was deleted; result is reset so that a throw from
                // this delete leaves it null and blocks the refresh below.
                try {
                    result = null;
                    result = TmcOperateServiceHelper.execOperate("delete", "fpm_dimension",
                            new Object[]{Long.valueOf(this.dimInfo.getDimension().getId())}, OperateOption.create());
                    if (result != null && result.isSuccess()) {
                        // Only the success of both deletes clears the rollback flag on the handle.
                        h.setRollback(false);
                    }
                } catch (Exception e) {
                    h.markRollback();
                    this.getView().showErrorNotification(e.getMessage());
                }
            }

        }

        // The tree is rebuilt only after the dimension record itself was deleted.
        if (result != null && result.isSuccess()) {
            this.refreshTree();
        }
    }


    /**
     * 编辑维度
     */
    private void editDim() {
        // Opens the focused dimension record in an edit form. As with delete, it is refused when
        // no dimension is focused or when a member node rather than the dimension is focused.
        if (this.dimInfo.getDimension() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin"));
            return;
        }
        //提示用户
        if (this.checkDim()) {
            this.getView().showTipNotification(ResManager.loadKDString("若需要修改维度成员信息，请在右侧列表中点击相应的维度成员编码链接进行修改", "MemberManagerListPlugin_4", "tmc-fpm-formplugin"));
            return;
        }
        // The dimension id from the selection is the primary key of the fpm_dimension record that
        // the form edits.
        String id = this.dimInfo.getDimension().getId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("fpm_dimension");
        baseShowParameter.setPkId(id);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCaption(ResManager.loadKDString("维度-修改", "DimensionManagerList_27", "tmc-fpm-formplugin"));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        baseShowParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        // On close, closedCallBack runs forceRefreshTree so an edited name or setting appears in
        // the tree.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_EDITDIMCLOSE));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 启用或者禁用当前节点
     */
    private void enableOrDisable(String operateKey) {
        // Enables or disables the selected members and their whole subtrees. Unlike delete, this
        // does not stop on the first validation failure: ids the validator flags are dropped, and
        // the operation runs on the rest as long as at least one id remains.
        this.dimInfo = this.getDimManagerInfo();
        // getSelectedIds(false) shows no message, so with no selection the method returns silently
        // when the list comes back empty.
        List<Long> ableItems = this.getAllChildNodeID(this.getSelectedIds(false));
        if (ableItems.size() < 1) {
            return;
        }
        DynamicObject[] validator = BusinessDataServiceHelper.load(ableItems.toArray(new Long[ableItems.size()]),
                EntityMetadataCache.getDataEntityType("fpm_member"));
        List<AbstractDimFormOpValidator> enableValidators = null;
        // The operate key selects enable or disable validators for this dimension number; both
        // sets get the same loaded member objects.
        if (operateKey.equals("enable")) {
            enableValidators = DimFormOperateValidateFactory.getEnableValidators(dimInfo.getDimension().getNumber(), validator);
        } else {
            enableValidators = DimFormOperateValidateFactory.getDisableValidators(dimInfo.getDimension().getNumber(), validator);
        }
        // 执行校验器

        DimFormOperateValidator tDimFormOperateValidator = new DimFormOperateValidator(enableValidators);
        Pair<Boolean, List<String>> validateResult = tDimFormOperateValidator.excute();

        // The count is taken before flagged ids are removed, so the check below can tell whether
        // every selected id failed.
        int selectedCount = ableItems.size();
        // Flagged ids are subtracted only while some id would remain; e.g. 5 selected with 2
        // flagged leaves 3, but 5 selected with 5 flagged leaves the list unchanged.
        if (ableItems.size() > tDimFormOperateValidator.getErrorIds().size()) {
            ableItems = ListUtils.subtract(ableItems,tDimFormOperateValidator.getErrorIds());
        }
        // The errors are shown and nothing runs when validation failed and either no id was
        // flagged, every selected id was flagged, or nothing is left. Example: failure with 2 of 5
        // flagged goes on with the 3 good ids; failure with 0 flagged stops here.
        if (!validateResult.getLeft() && (tDimFormOperateValidator.getErrorIds().size() < 1
                || (selectedCount <= tDimFormOperateValidator.getErrorIds().size())
                || ableItems.size() < 1)) {
            List<String> errorInfos = validateResult.getRight();
            String errorInfo = String.join("\n", errorInfos.toArray(new String[errorInfos.size()]));
            this.getView().showErrorNotification(errorInfo);
            return;
        }

        // The operation runs on the member entity of the current dimension; only the first error
        // is shown when it fails.
        OperationResult execOperate = TmcOperateServiceHelper.execOperate(operateKey, this.getSelectDimName(),
                ableItems.toArray(new Long[ableItems.size()]), OperateOption.create());
        if (execOperate.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                    "DimensionManagerList_5", "tmc-fpm-formplugin"));
            this.refreshMember();
        } else {
            this.getView().showErrorNotification(execOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * 添加维度
     */
    private void addNewDim() {
        // Only the settlement and company base data can be added as new dimensions here. The add
        // form opens unless both are already dimensions of this model.
        String[] tBaseData = {DimsionEnums.SETLTMENT.getNumber(), DimsionEnums.COMPANY.getNumber()};
        QFilter[] tQFilter = {new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId())),
                new QFilter("basedata", "in", tBaseData)};

        // The loaded row count is compared with 2. Example: only company is present, so 1 row is
        // loaded, 1 != 2, and the form opens; with both present, 2 == 2 and the tip is shown
        // instead.
        boolean exists = TmcDataServiceHelper.load("fpm_dimension", "basedata", tQFilter).length == tBaseData.length;
        if (!exists) {
            //打开维度表单进行添加
            BaseShowParameter showParameter = new BaseShowParameter();

            showParameter.setFormId("fpm_dimension");
            showParameter.setCaption(ResManager.loadKDString("维度-新增", "DimensionManagerList_1", "tmc-fpm-formplugin"));
            showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);

            CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_ADDDIM);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所有基础资料已作为体系内的可选维度，不可再次选择作为新增维度",
                    "DimensionManagerList_2", "tmc-fpm-formplugin"));
        }
    }

    /**
     * 导入体系
     */
    private void systemImport() {
        // Opens the dimension's import form as a modal dialog. Candidate source data goes on the
        // left, the model's existing members go on the right, and the dialog's answer comes back
        // through CLOSE_REFESHMEMBER to refreshMemberNew.
        this.dimInfo = this.getDimManagerInfo();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(this.dimInfo.getDimension().getNumber());

        TreeDataSelectedPluginParam pluginData = this.getTreeDataParam(dimEnums);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(dimEnums.getImportMatedata());
        showParameter.setAppId("fpm");
        // The tree settings travel as a JSON string under the parameter class's full name; the
        // import form must read them under the same key.
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
        showParameter.setCustomParam("number", this.dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        // On close, refreshMemberNew turns the returned new nodes into member objects and saves
        // them.
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_REFESHMEMBER));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the parameters for the two-tree import dialog. The right tree always holds this
     * model's members of the focused dimension, and the left tree comes from the
     * dimension-specific builder. A dimension without a builder branch, such as period, keeps the
     * default left-tree settings of a new parameter object.
     */
    private TreeDataSelectedPluginParam getTreeDataParam(DimsionEnums dimEnums) {
        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
        QFilter rightQFilter = new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()))
                .and(new QFilter("dimtype", "=", this.dimInfo.getDimension().getNumber()));

        // One query per call gives both id lists: sourceid values of every member (enabled or not)
        // and ids of enabled members only.
        DynamicObjectCollection tMembers = QueryServiceHelper.query("fpm_member", "id,sourceid,enable",
                new QFilter[]{rightQFilter});
        List<Object> sourceIds = new ArrayList<>(tMembers.size());
        List<Object> memIds = new ArrayList<>(tMembers.size());
        // Example: members (id 1, source 100, enabled) and (id 2, source 200, disabled) give
        // sourceIds [100, 200] but memIds [1].
        for (DynamicObject tMember : tMembers) {
            sourceIds.add(tMember.getLong("sourceid"));
            if (tMember.getBoolean("enable")) {
                memIds.add(tMember.getLong("id"));
            }
        }
        if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
            pluginData = getTreeDataParamByOrg(pluginData);
        } else if (DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
            pluginData = getTreeDataParamByCompany(pluginData);
        } else if (DimsionEnums.CURRENCY.getNumber().equals(dimEnums.getNumber())) {
            pluginData = getTreeDataParamByCurrency(pluginData);
        } else if (DimsionEnums.SETLTMENT.getNumber().equals(dimEnums.getNumber())) {
            pluginData = getTreeDataParamBySetltment(pluginData);
        } else if (DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
            pluginData = getTreeDataParamBySubject(pluginData);
        }


        // The right tree is always fpm_member linked through parent.id, whatever the left-tree
        // source.
        pluginData.setRightTreeEntityName("fpm_member");
        pluginData.getRightTreeProp().setParentIdPropName("parent.id");
        pluginData.setRightPkList(memIds);
        pluginData.setRightSourcePkList(sourceIds);
        pluginData.setTitle(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3", "tmc-fpm-formplugin", dimEnums.getName()));

        return pluginData;
    }

    /**
     * Left tree for the subject dimension: cash-flow items filtered by enable, status and control
     * strategy and then by the model's owning organisation. SETPARENT is used because these items
     * form a hierarchy.
     */
    private TreeDataSelectedPluginParam getTreeDataParamBySubject(TreeDataSelectedPluginParam pluginData) {
        QFilter leftQFilter =  new QFilter("enable", "=", "1").and("status", "=", "C")
                .and("ctrlstrategy", "!=", "7");
        // 按体系所属组织过滤现金流量项目
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                "id,number,org", new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(this.dimInfo.getModel().getId()))
                });
        // When the model record is missing, no organisation filter is added.
        if (Objects.nonNull(bodySysManager)){
            Object org = bodySysManager.get("org");
            // A model without an organisation uses org id 0L for the base data filter.
            Long orgId = org == null?0L:Long.parseLong(org.toString());
            leftQFilter.and(BaseDataServiceHelper.getBaseDataFilter("cas_fundflowitem", orgId));
        }
        pluginData.setLeftTreeEntityName("cas_fundflowitem");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);

        return pluginData;
    }

    private TreeDataSelectedPluginParam getTreeDataParamBySetltment(TreeDataSelectedPluginParam pluginData) {
        // Settlement types are a flat list: the tree property names are blanked and NOTREESTRU is
        // used, so no parent, long number, leaf or level fields are read.
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_settlementtype");
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);

        return pluginData;
    }

    private TreeDataSelectedPluginParam getTreeDataParamByCurrency(TreeDataSelectedPluginParam pluginData) {
        // Currency uses the same flat layout as settlement, but over bd_currency.
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_currency");
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
        return pluginData;
    }

    private TreeDataSelectedPluginParam getTreeDataParamByCompany(TreeDataSelectedPluginParam pluginData) {
        // Company candidates come from organisation structure rows whose view tree type and view
        // number both equal the literal shown and whose organisation is enabled and not frozen.
        // The ids, numbers and names are read through the org reference, and the list is shown
        // flat.
        String viewTreetype = "08";
        String viewNumber = "08";
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and("view.treetype", "=", viewTreetype);
        qFilter.and("view.number", "=", viewNumber);
        // The frozen-state condition is added to the same filter that already carries the enable
        // and view conditions.
        QFilter leftQFilter = qFilter.and("isfreeze", "!=", "1");
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
        return pluginData;
    }

    private TreeDataSelectedPluginParam getTreeDataParamByOrg(TreeDataSelectedPluginParam pluginData) {
        // Org candidates use the organisation structure as a real tree (SETPARENT). The view tree
        // type comes from the dimension's basedatabiz record when one is set and otherwise stays
        // at the default literal.
        String caporgtreetype = "08";
        DynamicObject tBasedataBiz = BusinessDataServiceHelper.loadSingle("fpm_dimension",
                "basedatabiz", new QFilter[]{
                        new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()))
                                .and(new QFilter("basedata", "=", this.dimInfo.getDimension().getNumber()))});
        // Every link in the chain is null-checked, so a missing dimension row, missing basedatabiz
        // or missing fnumber keeps the default tree type.
        if (tBasedataBiz != null && tBasedataBiz.getDynamicObject("basedatabiz") != null && tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber") != null) {
            caporgtreetype = tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber");
        }

        // Unlike company, org filters on the tree type only, not on a view number.
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and("view.treetype", "=", caporgtreetype);
        QFilter leftQFilter = qFilter.and("isfreeze", "!=", "1");
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
        return pluginData;
    }

    /**
     * 获取所选择数据的id
     */
    private Object[] getSelectedIds(boolean showMsg) {
        // Returns the primary keys of the selected list rows, or null when nothing is selected;
        // showMsg chooses whether the user is told about the empty selection.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Callers must handle the null return; getAllChildNodeID turns it into an empty list.
        if (selectedRows.size() <= 0) {
            if (showMsg) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据!", "MemberManagerListPlugin_5", "tmc-fpm-formplugin"));
            }
            return null;
        } else {
            return selectedRows.getPrimaryKeyValues();
        }
    }

    /**
     * 批量新增期间
     */
    private void batchAddDim() {
        // Opens the period batch-add form with the model and dimension ids; the form is expected
        // to create the period members itself.
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("fpm_period_batchadd");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
        showParameter.setStatus(OperationStatus.ADDNEW);

        // On close, closedCallBack expects a Pair of a success flag and a message, or empty return
        // data when the user cancelled.
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_BATCHADDPERIOD);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 新增维度成员
     */
    private void addNewMember(String key) {
        // Opens an add form for a new member of the focused dimension. When a parent member is
        // selected, its id and its level plus one are passed, so a child of a level-2 member opens
        // with level "3". Subject members get their own form in a main tab; the other dimensions
        // use the default member form as a modal dialog.
        BaseShowParameter showParameter = new BaseShowParameter();

        // With no member selected, no id or level is passed and the form starts without a parent.
        if (this.dimInfo.getMember() != null) {
            showParameter.setCustomParam("id", this.dimInfo.getMember().getId());
            showParameter.setCustomParam("level", String.valueOf(this.dimInfo.getMember().getLevel() + 1));
        }
        showParameter.setCustomParam("dimensionName", this.dimInfo.getDimension().getName());
        showParameter.setCustomParam("memberKey", this.dimInfo.getDimension().getMembermodel());
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        showParameter.setCustomParam("dimensionNumber", this.dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("isSysDim", this.dimInfo.getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
        showParameter.setCustomParam("addcontinue", "0");

        showParameter.setCaption(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3", "tmc-fpm-formplugin", this.dimInfo.getDimension().getName()));

        // Subject children need extra checks on the focused tree node before the form opens.
        if (DimsionEnums.SUBJECT.getNumber().equals(this.dimInfo.getDimension().getNumber())) {
            showParameter.setFormId(DimsionEnums.SUBJECT.getMetadata());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            ITreeModel tm = this.getTreeModel();
            Object node = tm.getCurrentNodeId();
            DynamicObject treeNode = null;
            // The member id is the text after the last "#" in the node id, e.g. "x#123" gives
            // "123"; an id without "#" is used whole.
            String nodeid = node.toString().substring(node.toString().lastIndexOf("#") + 1);
            // When the root is focused, no parent lookup happens and the cached parent id is
            // removed.
            if (!tm.getRoot().getId().equals(node)) {
                QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()))
                        .and(new QFilter("dimtype", "=", this.dimInfo.getDimension().getNumber()))
                        .and("id", "=", Long.valueOf(nodeid));
                treeNode = QueryServiceHelper.queryOne("fpm_member", "id,number,ways,name,enable",
                        new QFilter[]{tQFilter});

                if (treeNode != null) {
                    String ways = treeNode.getString("ways");
                    // A subject filled in as detailed report is treated as a leaf, so it cannot
                    // get children and the form does not open.
                    if (WaysEnum.DETAILED_REPORT.getValue().equals(ways)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("%s科目填报方式为“明细填报”，故默认已是叶子节点科目，不可新增下级科目。",
                                        "SubjectMemberTreePlugin_02",
                                        "tmc-fpm-formplugin", treeNode.getString("name"))
                        );
                        return;
                    }
                    // Disabled subjects are stored with enable "0"; adding under them is refused.
                    if ("0".equals(treeNode.getString("enable"))) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("%s科目当前为禁用状态，暂不可新增下级科目。",
                                        "SubjectMemberTreePlugin_03",
                                        "tmc-fpm-formplugin", treeNode.getString("name"))
                        );
                        return;
                    }
                }
                // The parent subject id goes to the page cache under "cache_subjectmember_id", or
                // null when the node no longer matches a member of this model and dimension.
                this.getView().getPageCache().put("cache_subjectmember_id", treeNode == null ? null : treeNode.getString("id"));
            } else {
                this.getView().getPageCache().remove("cache_subjectmember_id");
            }
        } else {
            // Non-subject dimensions share one default member form, shown as a modal dialog.
            showParameter.setFormId("fpm_member_default");

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_REFESHMEMBER));
        this.getView().showForm(showParameter);
    }

    /**
     * Handles every CLOSE_REFESHMEMBER close. Null return data means a cancel and does nothing.
     * Import results (TreeDataSelectedReturnData) are converted and saved. Any other non-null
     * return data just refreshes the member list.
     */
    private void refreshMemberNew(ClosedCallBackEvent evt) {
        Object tReturnData = evt.getReturnData();
        if (tReturnData != null) {
            // Only nodes marked new are saved; when none are new, nothing is saved and no refresh
            // runs.
            if (tReturnData instanceof TreeDataSelectedReturnData) {
                TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) tReturnData;
                List<DynamicObject> needSaveDynamicObjectLists = this.nodeToDynamicObjectList(returnData);

                if (needSaveDynamicObjectLists.size() > 0) {
                    this.dimInfo = this.getDimManagerInfo();
                    String memberkey = this.dimInfo.getDimension().getNumber();
                    DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
                    String metadata = dimEnums.getMetadata();
                    OperationResult execOperate = null;
                    // Org, company and subject first run their own save operation on the same
                    // objects; other dimensions go straight to the generic save.
                    if (DimsionEnums.ORG.getNumber().equals(memberkey)) {
                        execOperate = OperationServiceHelper.executeOperate("saveorg", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[]{}), OperateOption.create());
                    } else if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                        execOperate = OperationServiceHelper.executeOperate("savecompany", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[]{}), OperateOption.create());
                    } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                        execOperate = OperationServiceHelper.executeOperate("savesubject", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[]{}), OperateOption.create());
                    }
                    // The generic "save" runs only when no dimension-specific operation ran or
                    // when that operation succeeded, so a failing specific operation's result
                    // reaches the error handling below.
                    if (execOperate == null || execOperate.isSuccess()) {
                        execOperate = OperationServiceHelper.executeOperate("save", metadata, needSaveDynamicObjectLists.toArray(new DynamicObject[]{}), OperateOption.create());
                    }
                    // The list is refreshed only after a successful save; on failure the
                    // validation messages are shown and the list stays as it was.
                    if (!execOperate.isSuccess()) {
                        ValidateResultCollection tValidateResult = execOperate.getValidateResult();
                        List<String> errorMsgs = new ArrayList<>();
                        tValidateResult.getValidateErrors().forEach(
                                validateError -> {
                                    validateError.getAllErrorInfo().forEach(
                                            errorInfo -> {
                                                // Messages of the form "name: reason" are shown as
                                                // the name in brackets followed by the trimmed
                                                // reason. Only the first two parts of the split are
                                                // used, so text after a second colon is dropped.
                                                String[] errMsg = errorInfo.getMessage().split(":");
                                                if (errMsg.length > 1) {
                                                    errorMsgs.add(ResManager.loadKDString("【%s】%s",
                                                            "DimensionManagerList_28",
                                                            "tmc-fpm-formplugin", errMsg[0], errMsg[1].trim()));
                                                } else {
                                                    errorMsgs.add(errorInfo.getMessage());
                                                }
                                            }
                                    );
                                }
                        );

                        if (errorMsgs.size() > 0) {
                            // The messages are joined one per line in a single message box;
                            // orElseGet covers the empty case, although the size check above
                            // already excludes it.
                            this.getView().showMessage(errorMsgs.stream().reduce((a, b) -> a + "\n" + b).orElseGet(() -> ""));
                        }
                    } else {
                        this.refreshMember();
                    }
                }
            } else {
                // A non-import return, such as from a member edit form opened through
                // beforeShowBill, only needs the list reloaded.
                this.refreshMember();
            }
        }
    }

    /**
     * Turns the new nodes returned by the import dialog into unsaved member objects of the
     * dimension's entity. Ids are generated in advance so that a parent that is also new can be
     * referenced by its new id. The list is returned sorted by level.
     */
    private List<DynamicObject> nodeToDynamicObjectList(TreeDataSelectedReturnData returnData) {
        List<DynamicObject> newMemberList = new ArrayList<>(0);
        // Nodes already present on the right are skipped; an empty result makes refreshMemberNew
        // skip saving.
        List<TreeDataSelectedNode> tRightNodeList = returnData.getRightNodeList().stream().filter(o1 -> o1.isNew()).collect(Collectors.toList());
        if (tRightNodeList.size() < 1) {
            return newMemberList;
        }

        this.dimInfo = this.getDimManagerInfo();
        String modelId = this.dimInfo.getModel().getId();
        String memberkey = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();

        // The model record is loaded once and set as the bodysystem reference on each new member.
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "fpm_bodysysmanage");
        Map<String, DynamicObject> bosOrgMap = new HashMap<>(0);
        Map<String, DynamicObject> tFundFlowMap = new HashMap<>(0);
        DynamicObject bodySysManager = null;
        // Org and company need the bos_org record of each node (the node id is an org id here);
        // subject needs each cash-flow item's direction. Both lookups go into maps keyed by id
        // text, keeping the last record on duplicate keys.
        if (DimsionEnums.ORG.getNumber().equals(memberkey) || DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load(tRightNodeList.stream().map(item -> Long.valueOf(item.getId())).toArray(),
                    EntityMetadataCache.getDataEntityType("bos_org"));
            bosOrgMap = Arrays.asList(bosOrgs).stream().collect(Collectors.toMap(item -> item.getPkValue().toString(),
                    item -> item, (key1, key2) -> key2));
        } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
            bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                    "id,number,org", new QFilter[]{
                            new QFilter("id", "=", Long.valueOf(modelId))
                    });
            // One query loads the direction of every selected cash-flow item, instead of one query
            // per node.
            tFundFlowMap = QueryServiceHelper
                    .query("cas_fundflowitem", "id,direction", new QFilter[]{new QFilter("id", "in",
                            tRightNodeList.stream().map(item -> Long.valueOf(item.getId())).collect(Collectors.toList()))})
                    .stream()
                    .collect(Collectors.toMap(item -> item.getString("id"), item -> item
                            , (key1, key2) -> key2));
        }

        String userId = RequestContext.get().getUserId();
        Date curTime = new Date();
        // 预先生成成员主键，用于替换父级引用
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        // One id per new node, taken in node order; the queue is never short because exactly
        // tRightNodeList.size() ids were generated.
        Deque<Long> newIdQueue = new LinkedList<>(Arrays.stream(newIDArr).boxed().collect(Collectors.toList()));
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        // realIdMap maps each node's source id to its new member id, e.g. source 500 gets new id
        // 9001.
        for (TreeDataSelectedNode tRightNode : tRightNodeList) {
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject(metadata);
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);
            // Dots in source numbers become hyphens, e.g. "1001.01" is stored as "1001-01".
            treeMem.set("number", tRightNode.getNumber().replace(".", "-"));
            treeMem.set("name", tRightNode.getName());
            treeMem.set("fullname",tRightNode.getName());
            treeMem.set("status", BillStatusEnum.AUDIT.getValue());
            treeMem.set("creator", userId);
            treeMem.set("enable", "1");
            treeMem.set("modifier", userId);
            // The source id is stored both as masterid and, below, as sourceid; getTreeDataParam
            // reads sourceid to mark existing members in the import dialog.
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            treeMem.set("createtime", curTime);
            treeMem.set("modifytime", curTime);
            treeMem.set("bodysystem", bodysystem);
            treeMem.set("dimtype", memberkey);
            // nanoTime gives each member a distinct, increasing serial within this loop, in node
            // order.
            treeMem.set("serial", System.nanoTime());

            // Only org and subject are hierarchies: they keep the node's level, leaf flag and
            // parent, while the other dimensions are stored as level-1 leaves.
            if (DimsionEnums.ORG.getNumber().equals(memberkey)
                    || DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                treeMem.set("level", tRightNode.getLevel());
                treeMem.set("isleaf", tRightNode.isLeaf());
                // 赋值父级
                if (tRightNode.getParentId() != null && tRightNode.getParentId().length() > 0) {
                    // The parent is first set to the source parent id; the second loop below
                    // replaces it with the new id when that parent is also being imported.
                    DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                    parent.set("id", Long.valueOf(tRightNode.getParentId()));
                    treeMem.set("parent", parent);
                    treeMem.set("sourceparentid", Long.valueOf(tRightNode.getParentId()));
                }
                if (DimsionEnums.ORG.getNumber().equals(memberkey)) {
                    // 编报组织维度，需要赋值给caporg
                    treeMem.set("caporg", bosOrgMap.get(tRightNode.getId()));
                }
            } else {
                // Flat dimensions are always stored at level 1 as leaves, whatever the node
                // reports.
                treeMem.set("level", 1);
                treeMem.set("isleaf", Boolean.TRUE);
            }

            // Every member records the dimension id from the current selection, so the dimension
            // must still be focused when the dialog closes.
            treeMem.set("sourceid", Long.valueOf(tRightNode.getId()));
            treeMem.set("dimension", Long.valueOf(this.dimInfo.getDimension().getId()));

            // Company members link to their bos_org record as related capital org; org members got
            // it as caporg above.
            if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                treeMem.set("relcaporg", bosOrgMap.get(tRightNode.getId()));
            } else {
                if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                    treeMem.set("bodysysmanage", bodysystem);
                    if(Objects.nonNull(bodySysManager)){
                        treeMem.set("org", bodySysManager.get("org"));
                    }
                    // 根据现金流量项目的方向设置科目的方向
                    DynamicObject fundflowitem = tFundFlowMap.get(tRightNode.getId());
                    // A cash-flow item with no direction row leaves flow unset.
                    if (fundflowitem != null){
                        treeMem.set("flow", fundflowitem.getString("direction"));
                    }
                    // Leaf subjects are filled in manually and non-leaf subjects are summary
                    // items.
                    if (tRightNode.isLeaf()) {
                        treeMem.set("ways", WaysEnum.MANUAL_INPUT.getValue());
                    } else {
                        treeMem.set("ways", WaysEnum.SUMMARY_ITEM.getValue());
                    }
                }
            }
            newMemberList.add(treeMem);
        }


        // Second pass: rewrites parent references that point at nodes imported in this same batch.
        List<DynamicObject> updateMemberList = new ArrayList<>(1);
        for (DynamicObject newMember : newMemberList) {
            // Example: nodes 500 (parent 400, already a member) and 501 (parent 500) get new ids
            // 9001 and 9002. 501's parent id 500 is in the map, so it becomes 9001, while 500
            // keeps parent 400 because 400 was not imported.
            Long realId = realIdMap.get(newMember.getLong("parent.id"));
            if (realId != null) {
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                parent.set("id", realId);
                newMember.set("parent", parent);
            }
            updateMemberList.add(newMember);
        }

        // 按层次等级进行排序
        updateMemberList = updateMemberList.stream().sorted(Comparator.comparingInt(v -> v.getInt("level"))).collect(Collectors.toList());
        // Sorted by ascending level, so parents come before their children; the stable sort keeps
        // the input order within a level.
        return updateMemberList;
    }

    /**
     * Resets the buttons for the current dimension, then reloads the focused dimension's members.
     */
    private void refreshMember() {
        this.setBtnVissible();
        this.forceRefreshTree();
    }

    /**
     * Reloads the dimension node that contains the focus and clicks it, so its member list is
     * queried again. When nothing is focused, or the focus id has no "/", the root is clicked
     * instead.
     */
    private void forceRefreshTree() {
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = this.getControl("treeview");
        // The first two "/"-separated parts of the focus id name the dimension node, e.g. "a/b/c"
        // gives "a/b"; that node is looked up after the root's children are reloaded.
        if (treeview.getTreeState().getFocusNodeId() != null) {
            String tFocusDimNode = treeview.getTreeState().getFocusNodeId();
            String[] tFocusDimNodes = tFocusDimNode.split("/");
            if (tFocusDimNodes != null && tFocusDimNodes.length > 1) {
                // The root's children are cleared and queried again so getTreeNode can find the
                // dimension node in fresh data.
                tRefreshTreeNode.setChildren(null);
                this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
                tRefreshTreeNode = tRefreshTreeNode.getTreeNode(tFocusDimNodes[0] + "/" + tFocusDimNodes[1], 99);
            }
        }
        // Clearing the children makes the click below load them again instead of using the cached
        // ones.
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * 刷新树节点
     */
    private void refreshTree() {
        // Rebuilds the dimension level of the tree and clicks its first dimension, or the root
        // when the model has none.
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        // Focusing the first dimension makes the list show its members right away after a rebuild.
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * Routes child-form closes by action id: dimension add and edit rebuild the tree, while member
     * and period forms reload the member list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case CLOSE_ADDDIM:
                //刷新
                this.refreshTree();
                break;

            case CLOSE_REFESHMEMBER:
                this.refreshMemberNew(evt);
                break;

            case CLOSE_BATCHADDPERIOD:
                // An empty return means the batch form was cancelled, so nothing is shown and
                // nothing is refreshed.
                if (EmptyUtil.isEmpty(evt.getReturnData())) {
                    return;
                }
                // The form returns a Pair of a success flag and a message; success gives a success
                // notice, otherwise a tip, and the list is refreshed in both cases.
                Pair<Boolean, String> returnData = (Pair<Boolean, String>) evt.getReturnData();
                if (returnData.getLeft()) {
                    this.getView().showSuccessNotification(returnData.getRight());
                } else {
                    this.getView().showTipNotification(returnData.getRight());
                }
                this.refreshMember();
                break;

            // Editing a dimension keeps the focus, so the tree is reloaded around the focused node
            // instead of being rebuilt from the first dimension.
            case CLOSE_EDITDIMCLOSE:
                this.forceRefreshTree();
                break;
        }
    }

    /**
     * When a different node than the focused one is refreshed, the selection is pointed at that
     * node's dimension, or reset to just the model for the root, and written to the page cache.
     * Button visibility is reset in every case.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeView treeview = this.getControl("treeview");
        TreeView.TreeState state = treeview.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();
        if (treeview.getTreeState().getFocusNode() != null) {
            // A refresh of the already-focused node keeps the current selection unchanged.
            if (!e.getNodeId().toString().equals(focusNode.get("id").toString())) {
                this.dimInfo = this.getDimManagerInfo();
                String dimensionId = e.getNodeId().toString();
                if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                    // The dimension number is the text between the first "/" and the first "#",
                    // e.g. "p/ABC#7" gives "ABC"; it is then resolved to an id.
                    this.dimInfo.setDimension(this.getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
                } else {
                    // At the root, only the model is kept, so no dimension buttons show.
                    DimManagerInfo tDimManagerInfo = new DimManagerInfo();
                    if (this.dimInfo.getModel() != null) {
                        tDimManagerInfo.setModel(this.dimInfo.getModel().getId());
                    }
                    this.dimInfo = tDimManagerInfo;
                }
                this.cacheDimManagerInfo();
            }
        }

        this.setBtnVissible();
    }

    /**
     * Resolves a dimension number to its fpm_dimension id within the current model; an empty
     * string is returned when there is no match.
     */
    private String getDimensionId(String nodeNumber) {
        this.dimInfo = this.getDimManagerInfo();
        DynamicObject tDimension = this.queryDimension(this.dimInfo.getModel().getId(), nodeNumber);
        String tDimensionId;
        if (tDimension != null) {
            tDimensionId = tDimension.getString("id");
        } else {
            // An unmatched number gives "" rather than null, so callers get a string in both
            // cases.
            tDimensionId = "";
        }
        return tDimensionId;
    }

    /**
     * 获取当前维度信息
     *
     * @param bodysystemId 模型id
     * @param nodeNumber   维度number
     * @return 当前维度信息
     */
    private DynamicObject queryDimension(String bodysystemId, String nodeNumber) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("bodysystem.id", "=", Long.valueOf(bodysystemId)));
        qFilters.add(new QFilter("basedata", "=", nodeNumber));
        String field = "id,number,name";
        return QueryServiceHelper.queryOne("fpm_dimension", field, qFilters.toArray(new QFilter[]{}));
    }

    /**
     * Before the list builds its columns, the selection is synced to the focused tree node the
     * same way refreshNode does it. The columns are then cut down to the current dimension's
     * column set, and button visibility is updated.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        this.dimInfo = this.getDimManagerInfo();
        TreeView treeview = this.getControl("treeview");
        // Without a focused node, the selection stays as cached and nothing is written back.
        if (treeview.getTreeState().getFocusNode() != null) {
            String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
            if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                // Same node-id parsing as refreshNode: the text between "/" and "#" is the
                // dimension number.
                this.dimInfo.setDimension(this.getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
            } else {
                DimManagerInfo tDimManagerInfo = new DimManagerInfo();
                if (this.dimInfo.getModel() != null) {
                    tDimManagerInfo.setModel(this.dimInfo.getModel().getId());
                }
                this.dimInfo = tDimManagerInfo;
            }
            this.cacheDimManagerInfo();
        }


        // With no dimension, such as when the root is focused, every column is kept.
        if (this.dimInfo.getDimension() != null) {
            List<IListColumn> columns = args.getListColumns();
            List<IListColumn> showColumns = new ArrayList<>(10);
            // Kept columns follow the form's own column order, not the order of this field list; a
            // column whose key is absent from the list is dropped.
            List<String> properties = Arrays.asList(btnAndFeildMaps.get(this.dimInfo.getDimension().getNumber()).getRight());
            Iterator<IListColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                IListColumn column = iterator.next();
                if (properties.contains(column.getListFieldKey())) {
                    showColumns.add(column);
                }
            }

            if (showColumns != null) {
                args.setListColumns(showColumns);
            }
        }
        this.setBtnVissible();
    }


    private void cacheDimManagerInfo() {
        //操作完成之后需要刷新主界面，将主界面当前选中的数据给缓存起来
        this.getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(this.dimInfo));
    }

    /**
     * Returns the field when it is set; otherwise it rebuilds the selection from the page cache
     * without assigning it, so callers assign the result themselves. The page-cache "bodysystem"
     * value, when not blank, overrides the model stored in the cached copy.
     */
    private DimManagerInfo getDimManagerInfo() {
        if (this.dimInfo != null) {
            return this.dimInfo;
        }
        // The cached value is the Base64 text written by cacheDimManagerInfo; when nothing is
        // cached, an empty selection is used.
        String dimInfo = this.getPageCache().get("dimInfo");
        DimManagerInfo tDimManagerInfo;
        if (dimInfo != null) {
            tDimManagerInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfo);
        } else {
            tDimManagerInfo = new DimManagerInfo();
        }
        // The model id from the page cache wins over the serialized one, so a model change is
        // picked up even while an older selection is cached.
        String modelId = this.getPageCache().get("bodysystem");
        if (StringUtils.isNotBlank(modelId)) {
            tDimManagerInfo.setModel(modelId);
        }
        return tDimManagerInfo;
    }

    /**
     * Returns the first selected row's id both as text and as a one-element array; with no
     * selection the text is "0" and the array is empty.
     */
    private Pair<String, Long[]> getSelectMemberId(boolean isContainSon) {
        List<Long> selectMems = new ArrayList<>(0);
        BillList tBillList = this.getControl("billlistap");
        ListSelectedRowCollection tSelectedRows = tBillList.getSelectedRows();
        String selectParentId = "0";
        if (tSelectedRows != null && tSelectedRows.size() > 0) {
            // Only the first selected row counts, even when several rows are selected.
            selectParentId = tSelectedRows.get(0).getPrimaryKeyValue().toString();
            long selectMemId = Long.parseLong(selectParentId);
            selectMems.add(selectMemId);

            return Pair.of(selectParentId, selectMems.toArray(new Long[selectMems.size()]));
        }
        return Pair.of(selectParentId, selectMems.toArray(new Long[selectMems.size()]));
    }

    /**
     * Updates the member part of the selection before a member is added. A selected row becomes
     * the parent member; with no selection, a member left from earlier is dropped by rebuilding
     * the selection from model and dimension only.
     */
    private void setMemberId() {
        this.dimInfo = this.getDimManagerInfo();
        Pair<String, Long[]> selectMemberId = this.getSelectMemberId(false);

        Long[] selectMemberIdArr = selectMemberId.getRight();
        // An id of "0" in the text part would mean no real row, so in that case the member is left
        // unchanged.
        if (selectMemberIdArr.length > 0) {
            String parentId = selectMemberId.getLeft();
            if (!"0".equals(parentId)) {
                this.dimInfo.setMember(String.valueOf(selectMemberIdArr[0]));
            }
        } else if (this.dimInfo.getMember() != null && this.dimInfo.getModel() != null
                && this.dimInfo.getDimension() != null) {
            // A fresh selection without a member makes addNewMember open the form without a parent
            // id or level.
            DimManagerInfo tDimManagerInfo = new DimManagerInfo();
            tDimManagerInfo.setModel(this.dimInfo.getModel().getId());
            tDimManagerInfo.setDimension(this.dimInfo.getDimension().getId());
            this.dimInfo = tDimManagerInfo;
        }
    }

    /**
     * Hides every dimension button and its separator, then shows the current dimension's buttons.
     * The separator of the first shown button stays hidden, so the group starts without a leading
     * separator.
     */
    private void setBtnVissible() {
        this.getView().setVisible(false, ALLBTNKEYS);
        List<String> unShowSeq = Arrays.stream(ALLBTNKEYS).map(v -> SEQ + v).collect(Collectors.toList());
        this.getView().setVisible(false, unShowSeq.toArray(new String[unShowSeq.size()]));

        // With no selection or no dimension, every dimension button stays hidden.
        if (this.dimInfo == null || this.dimInfo.getDimension() == null) {
            return;
        }
        // The button list comes from the static table, e.g. period gives btn_batchadd, btn_enable
        // and btn_disable.
        String[] showBtns = btnAndFeildMaps.get(this.dimInfo.getDimension().getNumber()).getLeft();
        this.getView().setVisible(true, showBtns);
        List<String> showSeq = Arrays.stream(showBtns).map(v -> SEQ + v).collect(Collectors.toList());
        // Example: for period, sep_btn_batchadd is removed, so only sep_btn_enable and
        // sep_btn_disable are shown.
        showSeq.remove(0);
        this.getView().setVisible(true, showSeq.toArray(new String[showSeq.size()]));
    }

    /**
     * When a member is opened from the list, its dimtype sets the caption, subject members open in
     * their own form, and the close is routed to refreshMemberNew so the list reloads after an
     * edit.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        DynamicObject tFpmMember = TmcDataServiceHelper.loadSingle(e.getParameter().getPkId(),
                EntityMetadataCache.getDataEntityType("fpm_member"));
        // The dimension comes from the stored member record, not from the tree selection, so the
        // caption matches the opened member.
        DimsionEnums dimtype = DimsionEnums.getDimsionByNumber(tFpmMember.getString("dimtype"));
        e.getParameter().setCaption(ResManager.loadKDString("%s成员",
                "DimensionManagerList_3",
                "tmc-fpm-formplugin", dimtype.getName()));
        // Only subject members swap the form id; the others keep the form the list would open
        // anyway.
        if (DimsionEnums.SUBJECT.getNumber().equals(dimtype.getNumber())) {
            e.getParameter().setFormId(dimtype.getMetadata());
        }
        e.getParameter().setCloseCallBack(new CloseCallBack(this, CLOSE_REFESHMEMBER));
    }

    /**
     * Maps the current dimension to the entity name used by its delete, enable and disable
     * operations; a dimension must be selected before this is called.
     */
    private String getSelectDimName() {
        String dimensionNumber = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        return dimEnums.getMetadata();
    }
}
