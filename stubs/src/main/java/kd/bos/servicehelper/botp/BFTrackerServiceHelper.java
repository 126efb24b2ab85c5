/*
 * 平台单据关联跟踪服务 BFTrackerServiceHelper 的替身：在内存库的关联记录（botp_billtracker：源单实体 sentitynumber、
 * 源单 sbillid、目标单实体 tentitynumber、目标单 tbillid；由 TmcBotpHelper 等写入）上逐级往上找源单。
 * Stand-in for the platform's bill link tracker service: walks up the link records stored in the
 * in-memory store (botp_billtracker: source entity and bill, target entity and bill) to find every
 * source bill, level by level.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {

    /** 关联记录实体。 */
    private static final String TRACKER_ENTITY = "botp_billtracker";

    private static final String SOURCE_ENTITY = "sentitynumber";

    private static final String SOURCE_BILL_ID = "sbillid";

    private static final String TARGET_ENTITY = "tentitynumber";

    private static final String TARGET_BILL_ID = "tbillid";

    private BFTrackerServiceHelper() {
    }

    /**
     * 单据的全部上游源单（源单的源单也算），按实体；实体按离单据由近到远的先后排列，
     * 每个源单只出现一次，单据本身不算。
     *
     * @param entityNumber 单据的实体
     * @param billIds      单据 id
     * @return 源单实体到源单 id 的表，没有源单时为空表
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        Set<String> visited = new HashSet<>();
        Map<String, Set<Long>> level = new LinkedHashMap<>();
        Set<Long> start = new LinkedHashSet<>();
        for (Long id : billIds == null ? new Long[0] : billIds) {
            if (id != null && visited.add(entityNumber + "#" + id)) {
                start.add(id);
            }
        }
        level.put(entityNumber, start);
        while (!level.isEmpty()) {
            Map<String, Set<Long>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Long>> targets : level.entrySet()) {
                for (DynamicObject link : directSources(targets.getKey(), targets.getValue())) {
                    String sourceEntity = link.getString(SOURCE_ENTITY);
                    long sourceId = link.getLong(SOURCE_BILL_ID);
                    if (visited.add(sourceEntity + "#" + sourceId)) {
                        result.computeIfAbsent(sourceEntity, e -> new HashSet<>()).add(sourceId);
                        next.computeIfAbsent(sourceEntity, e -> new LinkedHashSet<>()).add(sourceId);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /**
     * 目标单为给定单据的关联记录。
     */
    private static List<DynamicObject> directSources(String targetEntity, Set<Long> targetIds) {
        if (targetIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter(TARGET_ENTITY, "=", targetEntity)
                .and(new QFilter(TARGET_BILL_ID, "in", new ArrayList<>(targetIds)));
        return QueryServiceHelper.query(TRACKER_ENTITY, String.join(",", Arrays.asList(SOURCE_ENTITY, SOURCE_BILL_ID)),
                new QFilter[] {filter});
    }
}
