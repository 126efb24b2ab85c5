/*
 * Sets the hierarchy fields of organization dimension members before they are stored: each
 * member's level and the isleaf/issum pair that marks a leaf or a summary node. process loads the
 * stored copies of the whole batch in one call and keys them by primary key. It then sets each
 * member's flags from whether it has a parent, whether it was stored before, and whether another
 * member of the batch names it as parent. Last, getAllChildNodeID walks the stored tree under the
 * member, and any descendant turns a leaf into a summary node. createNewObj builds a summary child
 * member from a given parent.
 */
package kd.tmc.fpm.business.opservice.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class OrgMemberSaveService extends AbstractTmcBizOppService {

    private static final String ORGMEMBER = "fpm_member";

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the members themselves are changed here. Parents and descendants are stored by the
        // "save" operation that runs next (MemberSaveOp), and only if that save passes.
        List<Object> memberIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Parent keys named by the batch. A new root, or a member whose parent cannot be loaded,
        // that appears here has children in this same request, so it becomes a summary node.
        // Members without a parent are filtered out first so that getPkValue is never called on
        // null.
        List<Object> memberParentIds = Arrays.stream(dataEntities).filter(v -> Objects.nonNull(v.getDynamicObject("parent")))
                .map(v -> v.getDynamicObject("parent").getPkValue()).collect(Collectors.toList());
        DynamicObject[] membersFromDB = TmcDataServiceHelper.load(memberIds.toArray(), EntityMetadataCache.getDataEntityType(ORGMEMBER));
        // On a duplicate key the first entry is kept. Members not yet stored have no entry, so the
        // lookup below yields null for them.
        HashMap<Object, DynamicObject> memberFromDBMap = Arrays.stream(membersFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        for (DynamicObject member : dataEntities) {
            DynamicObject memberFromDB = memberFromDBMap.getOrDefault(member.getPkValue(), null);
            DynamicObject parent = member.getDynamicObject("parent");
            // Root branch. The member gets level 1. If its stored copy had a parent, it is being
            // moved to the top. When no other member still points at that old parent, the old
            // parent is reloaded and flagged as a leaf again.
            if(parent == null || parent.getPkValue() == null) {
                // 最顶级 默认为1
                member.set("level", 1);
                // For a root that was already stored, isleaf keeps its present value here. Only
                // the descendant check at the end can change it.
                if(EmptyUtil.isNoEmpty(memberFromDB)) {
                    parent = memberFromDB.getDynamicObject("parent");
                    if(parent != null && parent.getPkValue() != null) {
                        // 原父节点如果已无其他子节点 更新原父节点为叶子节点
                        if(!QueryServiceHelper.exists(ORGMEMBER, new QFilter[] {new QFilter("parent", "=", parent.getPkValue())
                                .and("id", "!=", member.getPkValue())})) {
                            parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), EntityMetadataCache.getDataEntityType(ORGMEMBER));
                            parent.set("isleaf", true);
                            parent.set("issum", false);
                        }
                    }
                } else {
                    // 新增成员 如果是本批其他成员的父节点 修改为非叶子节点 否则为叶子节点
                    if (memberParentIds.contains(member.getPkValue())) {
                        member.set("isleaf", false);
                        member.set("issum", true);
                    } else {
                        member.set("isleaf", true);
                        member.set("issum", false);
                    }
                }
            } else {
                try {

                    // If the parent cannot be loaded, the catch below sets the flags the same way
                    // as for a new root, and the member's level is left unchanged. A parent that
                    // is still a leaf becomes a summary node because it now has this child.
                    DynamicObject parentFromDB = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), EntityMetadataCache.getDataEntityType(ORGMEMBER));
                    if(parentFromDB.getBoolean("isleaf")) {
                        parentFromDB.set("isleaf", false);
                        parentFromDB.set("issum", true);
                    }
                    Object partentlLevel = parentFromDB.get("level");
                    if(partentlLevel == null) {
                        parentFromDB.set("level", 1);
                    }
                    // A parent with no level is treated as level 1. Example: a parent at level 2
                    // gives this member level 3, and a parent with a null level gives level 2.
                    member.set("level", parentFromDB.getInt("level") + 1);
                } catch (Exception e){
                    // 如果在数据库没查到父节点 说明在同一请求下父节点没有被保存
                    if (memberParentIds.contains(member.getPkValue())) {
                        member.set("isleaf", false);
                        member.set("issum", true);
                    } else {
                        member.set("isleaf", true);
                        member.set("issum", false);
                    }
                }
            }
            // The level passed in is the depth the search counts from. Children found below it are
            // given that level plus one.
            List<DynamicObject> tChildren = getAllChildNodeID(member, member.getInt("level"));
            boolean isLeaf = member.getBoolean("isleaf");
            // 存在子项时需要将叶子节点修改为非叶子
            if(isLeaf && tChildren.size() > 0) {
                member.set("isleaf", false);
                member.set("issum", true);
            }
        }
    }

    /**
     * 获取当前节点下的所有孩子节点，包括孙子节点
     * @param member - 当前节点
     * @param tParentLevel - 当前节点层级
     * @return - List 所有孩子节点
     */
    private List<DynamicObject> getAllChildNodeID(DynamicObject member, int tParentLevel){
        List<DynamicObject> childItems = new ArrayList<>(0);
        // One query loads every member of the same bodysystem and dimtype, so the recursion below
        // runs in memory without further queries. bodysystem must be set on the member.
        DynamicObject[] col = BusinessDataServiceHelper.load(ORGMEMBER, "id,number,name,parent.id,level",
                new QFilter[]{
                        new QFilter("bodysystem","=", member.getDynamicObject("bodysystem").getPkValue())
                                .and("dimtype", "=", member.getString("dimtype"))});
        childItems.addAll(getChildNodeID(col, member.getLong("id"), tParentLevel));

        return childItems;
    }

    private List<DynamicObject> getChildNodeID(DynamicObject[] col, Long parentID, int tParentLevel){
        List<DynamicObject> childItems = new ArrayList<>();
        // Each recursion depth adds one. Example: under a level-1 member, children get level 2 and
        // grandchildren get level 3.
        tParentLevel++;
        for (DynamicObject dynamicObject : col) {
            // Depth-first walk: each matching child is added and then immediately followed by its
            // own subtree. Stored members whose parent.id differs from parentID are skipped.
            if (parentID.compareTo(dynamicObject.getLong("parent.id")) == 0){
                dynamicObject.set("level", tParentLevel);
                childItems.add(dynamicObject);
                childItems.addAll(getChildNodeID(col, dynamicObject.getLong("id"), tParentLevel));
            }
        }
        return childItems;
    }

    /**
     * The new member is a leaf one level below parentMem. Its number and longnumber are "Com-"
     * plus the parent's number, and its name and fullname come from a localized pattern filled
     * with the parent's name.
     */
    private DynamicObject createNewObj(DynamicObject parentMem) {
        DynamicObject defaultOrg = BusinessDataServiceHelper.newDynamicObject(ORGMEMBER);
        defaultOrg.set("number", "Com-" + parentMem.getString("number"));
        defaultOrg.set("name", String.format(
                ResManager.loadKDString("%s（汇总）", "OrgMemberSaveService_0", "tmc-fpm-business",
                        new Object[0]), parentMem.getString("name")));
        defaultOrg.set("fullname", String.format(
                ResManager.loadKDString("%s（汇总）", "OrgMemberSaveService_0", "tmc-fpm-business",
                        new Object[0]), parentMem.getString("name")));
        defaultOrg.set("status", "C");
        defaultOrg.set("creator", RequestContext.get().getUserId());
        defaultOrg.set("enable", "1");
        defaultOrg.set("level", parentMem.getInt("level") + 1);
        defaultOrg.set("isleaf", 1);
        defaultOrg.set("parent", parentMem.get("id"));
        defaultOrg.set("modifier", RequestContext.get().getUserId());
        defaultOrg.set("createtime", new Date());
        defaultOrg.set("modifytime", new Date());
        defaultOrg.set("bodysystem", parentMem.get("bodysystem"));
        defaultOrg.set("dimtype", DimsionEnums.ORG.getNumber());
        defaultOrg.set("longnumber", "Com-" + parentMem.getString("number"));
        // The id is generated here rather than at save time, so the new object can be referenced
        // as soon as it is returned.
        defaultOrg.set("id", DBServiceHelper.genGlobalLongId());
        return defaultOrg;
    }

}
