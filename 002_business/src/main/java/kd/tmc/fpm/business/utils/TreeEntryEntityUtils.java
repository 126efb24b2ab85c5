/*
 * Fills the "treeentryentity" tree entry of a form model from flat member records in depth-first
 * order, each parent row followed by its subtree. Both fill variants group members by parent id
 * into sorted collections, then call the matching recursive expandNextLevel. That method writes
 * one row per child and returns the last row used, so the caller continues below the subtree. The
 * DynamicObject variant adds a generated dimension root and orders siblings by serial, then id.
 * The map variant roots at the parent-0 record and orders by kseq.
 */
package kd.tmc.fpm.business.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class TreeEntryEntityUtils {
    public static final String treeentryentity = "treeentryentity";
    public static final String NUMBER = "number";
    public static final String NAME = "name";

    /**
     * 填充树形分录：首行为维度根节点，成员按 serial 排序挂在其下
     */
    public static void fillTreeEntryEntityUserSeq(DimsionEnums dim, IDataModel model, DynamicObject[] memberColls,
                                                  List<String> propertyList, boolean checkIsLeaf) {
        fillTreeEntryEntityUserSeq(dim, model, memberColls, propertyList, checkIsLeaf, 0L);
    }

    /**
     * 填充树形分录：首行为维度根节点，成员按 serial 排序挂在其下
     */
    public static void fillTreeEntryEntityUserSeq(DimsionEnums dim, IDataModel model, DynamicObject[] memberColls, List<String> propertyList,
                                                  boolean checkIsLeaf, Long parentid) {

        int memberSize = memberColls.length;
        model.getDataEntity(true);

        // Row 0 is the dimension root and rows 1..n take the members, so n members need n + 1
        // rows.
        model.batchCreateNewEntryRow(treeentryentity, memberSize + 1);
        DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
        rowObj.set(NUMBER, dim.getNumber());
        rowObj.set(NAME, dim.getName());
        SecureRandom random = new SecureRandom();
        // The random root id is the key under which top-level members are grouped, and the pid
        // written into their rows.
        long rootId = random.nextLong();
        rowObj.set("id", rootId);
        rowObj.set("pid", 0);
        rowObj.set("parentid", 0);
        rowObj.set("isgroupnode", true);

        if (memberSize == 0) {
            return;
        }

        // parent 字段可能直接是 id，也可能是关联对象
        String parentKey = "parent";
        // Only the last member is checked, so all members must share the same parent
        // representation.
        if (!(memberColls[memberSize - 1].get("parent") instanceof Long)) {
            parentKey = "parent.id";
        }

        List<Long> allMembIds = new ArrayList<>(memberColls.length);

        for (DynamicObject memb : memberColls) {
            allMembIds.add(memb.getLong("id"));
        }

        Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap();

        Comparator<DynamicObject> comparator = getMembDseqComparator().thenComparingLong(o -> o.getLong("id"));

        for (int i = 0; i < memberSize; ++i) {
            DynamicObject memberObject = memberColls[i];
            // A parent outside the set, including 0, moves the member under the root. Members that
            // only point at each other in a cycle never reach the root and are not written.
            long parent = memberObject.getLong(parentKey);
            // 父节点不在成员集合中时挂到根节点下
            if (!allMembIds.contains(parent)) {
                parent = rootId;
            }

            // E.g. A(id 5, serial 2) and B(id 7, serial 1) with outside parents, plus C(id 9,
            // parent 5), give rows 1 B, 2 A, 3 C.
            if (searchChild.containsKey(parent)) {
                searchChild.get(parent).add(memberObject);
            } else {
                // Members with equal serial under the same parent are ordered by id.
                TreeSet<DynamicObject> children = new TreeSet(comparator);
                children.add(memberObject);
                searchChild.put(parent, children);
            }
        }

        expandNextLevel(model, propertyList, 0, rootId, searchChild, checkIsLeaf);
    }

    /**
     * 递归写入 parentId 的子节点，返回最后写入的行号
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Long parentId,
                                       Map<Long, TreeSet<DynamicObject>> searchChild
            , boolean checkIsLeaf) {

        if (searchChild.containsKey(parentId)) {
            TreeSet<DynamicObject> childrenMap = searchChild.get(parentId);

            Iterator<DynamicObject> children = childrenMap.iterator();

            while (children.hasNext()) {
                DynamicObject child = children.next();


                // The row advances before the null test, so for a missing row neither the child
                // nor its subtree is written.
                ++row;
                DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);
                if (null == rowObj) {
                    continue;
                }

                for (int k = 0; k < propertyList.size(); ++k) {
                    String property = propertyList.get(k);
                    rowObj.set(property, child.get(property));
                }

                // id and memberid both take the member id; pid and parentid take the parent id,
                // which is the random root id for top-level members.
                rowObj.set("id", child.getLong("id"));
                rowObj.set("memberid", child.getLong("id"));
                rowObj.set("pid", parentId);
                rowObj.set("parentid", parentId);

                row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild
                        , checkIsLeaf);
            }
        }

        return row;
    }

    public static Comparator<DynamicObject> getMembDseqComparator() {
        Comparator<DynamicObject> comparator = new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {

                // Compares serial only; ties count as equal, which is why the caller adds an id
                // tiebreak.
                return Long.compare(o1.getLong("serial"), o2.getLong("serial"));
            }
        };
        return comparator;
    }

    /**
     * 填充树形分录：parent 为 0 的成员作为首行，子节点按 kseq 排序
     *
     * @param model
     * @param memberColls
     * @param propertyList
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, List<Map<String, Object>> memberColls, List<String> propertyList) {

        // An empty list writes nothing; a null list throws at isEmpty.
        if (memberColls.isEmpty()) {
            return;
        }
        // The root is one of the records, so exactly one row per record is created.
        model.batchCreateNewEntryRow(treeentryentity, memberColls.size());

        Map<String, Object> root = null;

        Map<Long, TreeMap<Integer, List<Map<String, Object>>>> searchChild = new HashMap<>();

        if (memberColls != null && memberColls.size() > 0) {
            for (Map<String, Object> dd : memberColls) {
                Object data = dd.get("parent");
                // Parent is parsed from its string form and kseq must be a String, so a null
                // parent or a non-String kseq throws.
                Long parent = Long.parseLong(data + "");
                int dseq = Integer.parseInt((String) dd.get("kseq"));
                // With several parent-0 records the last one wins; the earlier ones are neither
                // root nor child and get no row.
                if (Long.valueOf(0).equals(parent)) {
                    root = dd;
                } else {
                    // Children with the same kseq under one parent keep their list order.
                    searchChild.computeIfAbsent(parent, k -> new TreeMap<>()).computeIfAbsent(dseq, k -> new ArrayList<>()).add(dd);
                }
            }
        }

        DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);

        for (int k = 0; k < propertyList.size(); ++k) {
            String property = propertyList.get(k);
            // Without a root, row 0 gets only pid 0 and no further rows are filled.
            if (root != null) {
                rowObj.set(property, root.get(property));
            }
        }

        rowObj.set("pid", 0);

        if (root != null) {
            int row = 0;

            expandNextLevel(model, propertyList, row, root, searchChild);
        }
    }

    /**
     * 递归写入 parent 的子节点，返回最后写入的行号
     *
     * @param model
     * @param propertyList
     * @param parent
     * @param searchChild
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Map<String, Object> parent
            , Map<Long, TreeMap<Integer, List<Map<String, Object>>>> searchChild) {

        // The keys are Long, so a record's "id" must be a Long for its children to be found; an
        // Integer or String id leaves its subtree unwritten.
        if (searchChild.containsKey(parent.get("id"))) {
            TreeMap<Integer, List<Map<String, Object>>> childrenMap = searchChild.get(parent.get("id"));

            List<Map<String, Object>> children = new ArrayList<>();
            // Flattening the TreeMap gives ascending kseq: kseq 2 [X] and kseq 1 [Y, Z] become Y,
            // Z, X.
            childrenMap.values().forEach(children::addAll);

            Iterator<Map<String, Object>> iy = children.iterator();

            while (iy.hasNext()) {
                Map<String, Object> child = iy.next();

                ++row;
                DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);

                for (int k = 0; k < propertyList.size(); ++k) {
                    String property = propertyList.get(k);
                    rowObj.set(property, child.get(property));
                }

                rowObj.set("pid", parent.get("id"));

                row = expandNextLevel(model, propertyList, row, child, searchChild);
            }
        }

        return row;
    }
}
