/*
 * 财资公共库单据转换关系帮助类 TmcBotpHelper 的替身：把源单与目标单的关联关系作为 botp_billtracker 数据存进内存库，
 * 已有的同一关系不重复存；平台的 BFTrackerServiceHelper 从同一实体查源单。
 * Stand-in for the treasury library's bill relation helper: stores source-target bill links as
 * botp_billtracker objects, skipping links already stored, where BFTrackerServiceHelper finds them.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据关联关系帮助类。
 */
public class TmcBotpHelper {

    /**
     * 关联关系实体
     */
    private static final String TRACKER_ENTITY = "botp_billtracker";

    private static final String SOURCE_ENTITY = "sentitynumber";

    private static final String SOURCE_BILL_ID = "sbillid";

    private static final String TARGET_ENTITY = "tentitynumber";

    private static final String TARGET_BILL_ID = "tbillid";

    private TmcBotpHelper() {
    }

    /**
     * 保存源单（sourceEntity）到目标单（targetEntity）的关联关系。
     *
     * @param relations 每项为（源单 id，目标单 id）
     */
    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> relations) {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        Set<String> stored = new HashSet<>(16);
        QFilter filter = new QFilter(SOURCE_ENTITY, "=", sourceEntity).and(TARGET_ENTITY, "=", targetEntity);
        for (DynamicObject row : QueryServiceHelper.query(TRACKER_ENTITY, String.join(",", SOURCE_BILL_ID, TARGET_BILL_ID),
                new QFilter[]{filter})) {
            stored.add(row.getLong(SOURCE_BILL_ID) + "|" + row.getLong(TARGET_BILL_ID));
        }
        List<DynamicObject> newRelations = new ArrayList<>(relations.size());
        for (Pair<Long, Long> relation : relations) {
            if (relation == null || relation.getLeft() == null || relation.getRight() == null
                    || !stored.add(relation.getLeft() + "|" + relation.getRight())) {
                continue;
            }
            DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject(TRACKER_ENTITY);
            tracker.set(SOURCE_ENTITY, sourceEntity);
            tracker.set(SOURCE_BILL_ID, relation.getLeft());
            tracker.set(TARGET_ENTITY, targetEntity);
            tracker.set(TARGET_BILL_ID, relation.getRight());
            newRelations.add(tracker);
        }
        if (!newRelations.isEmpty()) {
            SaveServiceHelper.save(newRelations.toArray(new DynamicObject[0]));
        }
    }
}
