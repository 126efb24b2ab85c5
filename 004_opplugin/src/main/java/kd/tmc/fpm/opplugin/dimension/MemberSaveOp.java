/*
 * Saves dimension members and keeps the tree's level, isleaf and issum fields consistent. First it
 * gathers the batch's current parent ids. It then loads the stored copy of each member to learn
 * its old parent, and loads all current and old parents once into a shared map. For each member it
 * derives the level from the current parent and marks that parent as a summary, and it marks an
 * old parent as a leaf if the member has left it and no other child remains. Finally it renumbers
 * and re-flags all descendants of the member. Each changed parent and descendant set is saved
 * right away.
 */
package kd.tmc.fpm.opplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 
 * <h3>维度的成员保存组件</h3>
 * 
 */
public class MemberSaveOp extends TmcOperationServicePlugIn {

    /**
     * 维度的成员保存，逻辑：
     * <p>1.  当新增成员时，无父级成员节点时，级次为1</p>
     * <p>2.  当更改成员的父级成员，老父级成员不为空时候，判断老父级是否还有其他子级，否则修改老父级的成员：isleaf，issum<p/>
     * <p>3.  如果子级还有子级的关系，把该成员的（isleaf，issum）转换，及修改下级的成员级别</p>
     */
    @Override
    public ITmcBizOppService getBizOppService() {
        return new AbstractTmcBizOppService() {
            @Override
            public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
                super.beforeCommit(dataEntities);
            }

            @Override
            public void process(DynamicObject[] dataEntities) throws KDException {
                // 当前正在操作的成员主键、父级主键
                List<Object> memberIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                // Members without a parent add nothing. The list is reused later to decide whether
                // a member is itself the parent of something in the batch.
                List<Object> memberParentIds = Arrays.stream(dataEntities).filter(v -> Objects.nonNull(v.getDynamicObject("parent"))).map(v -> v.getDynamicObject("parent").getPkValue()).collect(Collectors.toList());

                // 通过数据库查询出来的成员，为了获取老的父级成员
                DynamicObject[] membersFromDB = TmcDataServiceHelper.load(memberIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
                // Members not yet stored are absent from this map, and that absence marks them as
                // new. On a duplicate key the first entry is kept.
                HashMap<Object, DynamicObject> memberFromDBMap = Arrays.stream(membersFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
                // Old parents are added so that their stored copies are loaded too. From here on,
                // membership tests against this list also match ids that are only old parents.
                memberParentIds.addAll(Arrays.asList(membersFromDB).stream().filter(v -> Objects.nonNull(v.getDynamicObject("parent"))).map(v -> v.getDynamicObject("parent").getPkValue()).collect(Collectors.toList()));

                // 获取当前父级成员、老父级成员，为了获取isleaf、issum、level
                memberParentIds = memberParentIds.stream().sorted().collect(Collectors.toList());
                // Parents shared by several members are loaded once. Both the old-parent and the
                // new-parent updates below change the same cached objects.
                DynamicObject[] memberParentIdsFromDB = BusinessDataServiceHelper.load(memberParentIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
                Map<Object, DynamicObject> memberParentFromDBMap = Arrays.asList(memberParentIdsFromDB).stream().collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

                for (DynamicObject member : dataEntities) {

                    // 获取当前的父级成员
                    DynamicObject parent = member.getDynamicObject("parent");
                    Object parentId = null;
                    if (parent != null && parent.getPkValue() != null) {
                        parentId = parent.getPkValue();
                        try {
                            // 维度成员的父级成员isleaf、issum属性变更：
                            // (1) 父级的isleaf属性为true，更改为false、和父级的issum属性为true
                            // (2) 出现异常的话，按当前成员是否为父级更改当前成员的isleaf、issum属性
                            // 维度成员的父级成员level属性变更：当前成员的父级的level属性未设置，默认为1，并且当前成员的level为父级的level+1
                            DynamicObject parentFromDB = memberParentFromDBMap.get(parent.getPkValue());
                            // A leaf parent turns into a summary node as soon as it gains this
                            // child; a parent that is already a non-leaf is left unchanged.
                            if (parentFromDB.getBoolean("isleaf")) {
                                parentFromDB.set("isleaf", false);
                                parentFromDB.set("issum", true);
                            }
                            Object partentlLevel = parentFromDB.get("level");
                            if (partentlLevel == null) {
                                parentFromDB.set("level", 1);
                            }
                            // Example: a parent at level 2 gives the member level 3. A parent with
                            // no level is first set to 1, which gives the member level 2.
                            member.set("level", parentFromDB.getInt("level") + 1);
                            // The parent is saved once per child in the batch, so a parent with
                            // three children in the batch is saved three times.
                            SaveServiceHelper.save(new DynamicObject[] {parentFromDB});
                        } catch (Exception e) {
                            // Any failure above ends up here, including a parent missing from the
                            // map, which makes getBoolean throw on null. In that case the member's
                            // level is left as it was, and only its own flags are set, from
                            // whether some member names it as a parent.
                            if (memberParentIds.contains(member.getPkValue())) {
                                member.set("isleaf", false);
                                member.set("issum", true);
                            } else {
                                member.set("isleaf", true);
                                member.set("issum", false);
                            }
                        }

                    } else {
                        // A member without a parent is a root and always gets level 1.
                        member.set("level", 1);
                    }

                    // 如果老父级不为空且已变更，老父级的子级信息中无其他数据，老父级的isleaf属性为true，issum属性为false，更新老父级信息
                    DynamicObject memberFromDB = memberFromDBMap.getOrDefault(member.getPkValue(), null);
                    if (EmptyUtil.isNoEmpty(memberFromDB)) {
                        parent = memberFromDB.getDynamicObject("parent");
                        // The old parent is handled only if it exists and differs from the new
                        // one. When the member now has no parent, parentId is null, so any old
                        // parent counts as changed.
                        if (parent != null && parent.getPkValue() != null && !parent.getPkValue().equals(parentId)) {
                            // The exists query leaves out this member. If the old parent has no
                            // other child left, it becomes a leaf and stops being a summary. Its
                            // stored copy is in the map because old parent ids were loaded above.
                            if (!QueryServiceHelper.exists("fpm_member", new QFilter[] {new QFilter("parent", "=", parent.getPkValue()).and("id", "!=", member.getPkValue())})) {
                                parent = memberParentFromDBMap.get(parent.getPkValue());
                                parent.set("isleaf", true);
                                parent.set("issum", false);
                                SaveServiceHelper.save(new DynamicObject[] {parent});
                            }
                        }
                    }
                    // 当前操作是新增成员
                    else {
                        // A new member starts as a summary only if another member in this batch,
                        // or a stored copy of one, names it as parent.
                        if (memberParentIds.contains(member.getPkValue())) {
                            member.set("isleaf", false);
                            member.set("issum", true);
                        } else {
                            member.set("isleaf", true);
                            member.set("issum", false);
                        }
                    }

                    // 获取当前成员的所有子级，更改级次和isleaf状态，子级级次为父级级次+1
                    List<DynamicObject> tChildren = getAllChildNodeID(member, member.getInt("level"));
                    if (tChildren != null && tChildren.size() > 0) {
                        // Having any descendant overrides the leaf flags set earlier: the member
                        // becomes a non-leaf summary.
                        member.set("isleaf", false);
                        member.set("issum", true);
                        // Only descendants are saved here. The member itself is left for the
                        // framework's own save of the batch.
                        SaveServiceHelper.save(tChildren.toArray(new DynamicObject[tChildren.size()]));
                    }
                }
            }

            // Every member of the same body system and dimension type is loaded once, and the tree
            // is then walked in memory, so no query runs per level. The member must carry a body
            // system.
            private List<DynamicObject> getAllChildNodeID(DynamicObject member, int tParentLevel) {
                List<DynamicObject> childItems = new ArrayList<>(0);
                // Only the fields the walk reads or rewrites are loaded, and those are the ones
                // saved back for descendants.
                DynamicObject[] col = BusinessDataServiceHelper.load("fpm_member", "id,number,name,parent.id,level,isleaf,issum",
                        new QFilter[] {new QFilter("bodysystem", "=", member.getDynamicObject("bodysystem").getPkValue()).and("dimtype", "=", member.getString("dimtype"))});
                childItems.addAll(getChildNodeID(col, member.getLong("id"), tParentLevel));
                return childItems;
            }

            // Returns every descendant of parentID in depth-first order, each node followed by its
            // own descendants. Example: a member at level 2 with child C and grandchild G gives C
            // level 3 and G level 4. G is marked a leaf and C a non-leaf.
            private List<DynamicObject> getChildNodeID(DynamicObject[] col, Long parentID, int tParentLevel) {
                List<DynamicObject> childItems = new ArrayList<>(0);
                // The increment changes only this call's copy of the level, so sibling nodes all
                // get the same level.
                tParentLevel++;
                for (DynamicObject dynamicObject : col) {
                    // The parent id is matched by numeric comparison against the boxed value of
                    // each row.
                    if (parentID.compareTo(dynamicObject.getLong("parent.id")) == 0) {
                        dynamicObject.set("level", tParentLevel);
                        // 判断是否存在下级
                        List<DynamicObject> tChildItems = getChildNodeID(col, dynamicObject.getLong("id"), tParentLevel);
                        if (tChildItems == null || (tChildItems != null && tChildItems.size() < 1)) {
                            dynamicObject.set("isleaf", Boolean.TRUE);
                            dynamicObject.set("issum", Boolean.FALSE);

                        } else {
                            // Only isleaf is cleared for a node that has children; its issum value
                            // is kept as loaded.
                            dynamicObject.set("isleaf", Boolean.FALSE);
                        }
                        // 存入子级成员
                        childItems.add(dynamicObject);
                        if (tChildItems != null) {
                            childItems.addAll(tChildItems);
                        }
                    }
                }
                return childItems;
            }
        };
    }
}
