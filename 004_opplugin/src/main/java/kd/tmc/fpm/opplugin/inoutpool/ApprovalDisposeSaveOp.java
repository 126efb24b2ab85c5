/*
 * Keeps fpm_inoutcollect bills in step with the entries of the fpm_approvaldispose bills being
 * saved, inside the save transaction. It first gives new bills an id and maps each entry's
 * collection id to its bill. It then reads the stored entries of already-saved bills to learn the
 * earlier links. A collection bill dropped from a bill is reset to not-approved and lowers that
 * bill's in/out counter. A newly added one is set to approving, stamped with the bill number and
 * id, and raises the counter. Finally, the link from every current collection bill to its bill is
 * recorded through TmcBotpHelper.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 审规单保存回调
 */
public class ApprovalDisposeSaveOp extends TmcOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //收支采集单ID-审规单
        Map<Long, DynamicObject> collectIdApprovalMap = new HashMap<>(dataEntities.length * 8);
        //已存在的审规单
        Map<Long, DynamicObject> existsBillMap = new HashMap<>(dataEntities.length);
        //将审规单中已存在的审规单id以及采集单id填充，如果审规单已存在也进行填充
        fillCollectIdMapAndExistBillMap(dataEntities, collectIdApprovalMap, existsBillMap);
        //收支采集单id
        Set<Long> allCollectIds = new HashSet<>(16);
        //已关联的收支采集单id-审规单id
        Map<Long, Long> entryExistCollectMap = getExistCollectIdMap(existsBillMap.keySet());
        // Despite the name, these are collection ids that stored entries already link to, limited
        // to the bills in this save.
        Set<Long> existsBillIds = entryExistCollectMap.keySet();
        Set<Long> collectIdSet = collectIdApprovalMap.keySet();
        //包含审规单中新增的收支采集单以及原来已存在的差异化数据
        allCollectIds.addAll(existsBillIds);
        // The union covers removed links (stored only), added links (in memory only) and unchanged
        // links (both).
        allCollectIds.addAll(collectIdSet);
        // Nothing was linked before or now, so there is nothing to update or relate.
        if (CollectionUtils.isEmpty(allCollectIds)) {
            return;
        }
        String selectFields = String.join(",", "id", "inoutdirection",
                "approvalstatus", "approvalbillno","approvalbillid");
        //加载收支采集单
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{new QFilter("id", "in", allCollectIds)});
        for (DynamicObject dynamicObject : load) {
            //净流入流出增减计数器
            int addOrDelete = 0;
            //收支采集单id
            Long collectBillId = (Long) dynamicObject.getPkValue();
            String inoutDirection = dynamicObject.getString("inoutdirection");
            // Example: stored entries A and B, saved entries B and C. A is stored only, so it
            // lands here, is reset, and lowers its direction's counter by one. C takes the next
            // branch. B matches neither branch and stays as it is.
            if (!collectIdSet.contains(collectBillId)) {
                dynamicObject.set("approvalstatus",InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
                dynamicObject.set("approvalbillno","");
                dynamicObject.set("approvalbillid",0L);
                // The stored link gives the bill id, and existsBillMap turns it into the in-memory
                // entity, so the counter change lands on the bill being saved.
                Long approvalBillId = entryExistCollectMap.get(collectBillId);
                DynamicObject approvalBill = existsBillMap.get(approvalBillId);
                addOrDelete = -1;
                updateFlowCounts(addOrDelete, inoutDirection, approvalBill);
            }else if(!existsBillIds.contains(collectBillId)){
                DynamicObject approvalBill = collectIdApprovalMap.get(collectBillId);
                dynamicObject.set("approvalstatus",InoutCollectApprovalStatusEnum.APPROVING.getCode());
                dynamicObject.set("approvalbillno",approvalBill.getString("billno"));
                // For a new bill this id was generated in fillCollectIdMapAndExistBillMap, so it
                // is set by now.
                dynamicObject.set("approvalbillid",approvalBill.get("id"));
                addOrDelete = 1;
                updateFlowCounts(addOrDelete,inoutDirection,approvalBill);
            }
        }
        TmcDataServiceHelper.save(load);

        //收支采集单id-审规单id
        List<Pair<Long,Long>> pairList = collectIdApprovalMap.entrySet()
                .stream().map(entry->Pair.of(entry.getKey(),(Long)entry.getValue().getPkValue()))
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(pairList)){
            return;
        }
        //建立流程关系
        TmcBotpHelper.batchSaveRelation("fpm_inoutcollect","fpm_approvaldispose",pairList);
    }

    /**
     * 更新审规单上的净流入和净流出计数器
     * @param addOrDelete 加或者减
     * @param inoutDirection 收支方向
     * @param approvalBill 审规单
     */
    private void updateFlowCounts(int addOrDelete, String inoutDirection, DynamicObject approvalBill) {
        // Skips when no in-memory bill was found for the link.
        if(approvalBill == null){
            return;
        }
        // Adds addOrDelete (+1 or -1) to flowincount for IN or to flowoutcount for OUT. Any other
        // direction leaves both counters as they are. Only the passed entity is changed, and
        // nothing is saved here.
        if (StringUtils.equals(inoutDirection, InoutCollectInoutDirectionEnum.IN.getCode())) {
            int inCount = approvalBill.getInt("flowincount");
            approvalBill.set("flowincount", inCount + addOrDelete);
        } else if (StringUtils.equals(inoutDirection, InoutCollectInoutDirectionEnum.OUT.getCode())) {
            int outCount = approvalBill.getInt("flowoutcount");
            approvalBill.set("flowoutcount", outCount + addOrDelete);
        }
    }

    /**
     * 查询数据库中已存在的审规单获取采集单id以及审规单id的映射关系
     * @param existsBillIds 已存在的审规单id
     * @return key-收支采集单id，value-审规单id
     */
    private Map<Long, Long> getExistCollectIdMap(Set<Long> existsBillIds) {
        // Without already-saved bills there are no stored links, and every current link then
        // counts as new.
        if (CollectionUtils.isEmpty(existsBillIds)) {
            return Collections.emptyMap();
        }
        String entryApplyBillIdField = String.join(".", "entryentity", "entry_applyinfoid");
        String existBillEntryIdSelectFields = String.join(",", "id", entryApplyBillIdField);
        // Loads the entries from storage rather than from the in-memory entities passed in, so the
        // two can be compared.
        DynamicObject[] existBill = TmcDataServiceHelper.load("fpm_approvaldispose", existBillEntryIdSelectFields, new QFilter[]{new QFilter("id", "in", existsBillIds)});
        Map<Long, Long> map = new HashMap<>(existsBillIds.size());
        for (DynamicObject dynamicObject : existBill) {
            final DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                // If one collection id appears in several stored bills, the last one read wins.
                map.put(entry.getLong("entry_applyinfoid"), dynamicObject.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 填充采集单id以及审规单的映射关系
     *
     * @param dataEntities             审规单
     * @param collectIdApprovalMap key-采集单id value-审规单
     */
    private void fillCollectIdMapAndExistBillMap(DynamicObject[] dataEntities
            , Map<Long, DynamicObject> collectIdApprovalMap, Map<Long, DynamicObject> existsBillMap) {
        for (DynamicObject entity : dataEntities) {
            Long approvalId = entity.getLong("id");
            // An empty id marks a bill that is not yet saved. It gets a fresh id from the entity's
            // alias so later steps can reference it, and it stays out of existsBillMap because it
            // has no stored entries.
            if (EmptyUtil.isEmpty(approvalId)) {
                approvalId = DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_approvaldispose").getAlias());
                entity.set("id", approvalId);
            } else {
                existsBillMap.put(approvalId, entity);
            }
            DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("entryentity");
            if(CollectionUtils.isEmpty(dynamicObjectCollection)){
                continue;
            }
            for (DynamicObject collectBill : dynamicObjectCollection) {
                // A collection id listed by several bills in the batch maps to the last of them.
                collectIdApprovalMap.put(collectBill.getLong("entry_applyinfoid"), entity);
            }
        }
    }
}
