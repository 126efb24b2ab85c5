/*
 * Converts intelligent-gather results between model objects and the persisted collection log.
 * createGatherRecord turns a processed bill into one GatherRecord. createGatherLogger wraps a list
 * of records with the scheme and a summary into a GatherLogger. convert maps that logger onto a
 * new fpm_collectlog object with its applyorg members and one entry row per record; the returned
 * object is not saved here.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class GatherLoggerConvert {

    /**
     * The same user is written as creator, modifier and auditor; long texts are stored twice,
     * whole in the _tag field and passed through GatherLoggerHelper.cut in the display field.
     */
    public static DynamicObject convert(GatherLogger logger, DynamicObject user) {
        DynamicObject gatherLoggerDy = TmcDataServiceHelper.newDynamicObject("fpm_collectlog");
        gatherLoggerDy.set("billno", logger.getBillNo());
        gatherLoggerDy.set("billstatus", logger.getBillStatus());
        gatherLoggerDy.set("creator", user);
        gatherLoggerDy.set("modifier", user);
        gatherLoggerDy.set("auditor", user);
        gatherLoggerDy.set("auditdate", logger.getAuditDate());
        gatherLoggerDy.set("modifytime", logger.getModifyTime());
        gatherLoggerDy.set("createtime", logger.getCreateTime());
        gatherLoggerDy.set("executedetail", logger.getExecuteDetail());
        gatherLoggerDy.set("sourcebill", logger.getSourceBill());
        gatherLoggerDy.set("collectcase", logger.getCollectCase());
        gatherLoggerDy.set("gathercount", logger.getGatherCount());
        gatherLoggerDy.set("errorinfo_tag", logger.getErrorInfo());
        gatherLoggerDy.set("errorinfo", GatherLoggerHelper.cut(logger.getErrorInfo()));

        Set<Long> orgIds = logger.getApplyOrgIds();
        // Organisations are loaded only when ids exist; generateMultiPropValue wraps the loaded
        // bos_org objects into the multi-select applyorg collection.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            DynamicObject[] orgs = TmcDataServiceHelper.load(orgIds.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
            DynamicObjectCollection memberList = TmcDataServiceHelper.generateMultiPropValue(gatherLoggerDy, gatherLoggerDy.getDynamicObjectType(), "applyorg", orgs);
            gatherLoggerDy.set("applyorg", memberList);
        }

        DynamicObjectCollection gatherRecordEntry = gatherLoggerDy.getDynamicObjectCollection("entryentity");
        List<GatherRecord> records = logger.getRecords();
        // The logger's records must be non-null; each one adds a new row to entryentity.
        for (GatherRecord record : records) {
            DynamicObject recordDy = gatherRecordEntry.addNew();
            recordDy.set("sourcebillid", record.getSourceBillId());
            recordDy.set("execdetail_tag", record.getExecDetail());
            recordDy.set("execdetail", GatherLoggerHelper.cut(record.getExecDetail()));
            recordDy.set("executeresult", record.getExecuteResult());
            recordDy.set("sourcebilleid", record.getSourceEntryId());
            recordDy.set("sourcebillnumber", record.getSourceNumber());
        }

        return gatherLoggerDy;
    }

    /**
     * For a source bill, the id is the primary key and the number is read from the field the bill
     * type declares as its bill number, so bill must be of a BillEntityType; the entry id then
     * stays 0. Otherwise bill is read as an object carrying sourcebillid, sourcebillnumber and
     * sourcebillentryid fields, with 0 or an empty string used when a value is null.
     */
    public static GatherRecord createGatherRecord(DynamicObject bill, String message, Boolean result, Boolean isSourceBill) {
        GatherRecord mutexRecord = new GatherRecord();
        mutexRecord.setExecDetail(message);
        mutexRecord.setExecuteResult(result);

        Long sourceBillId = 0L;
        String sourceNumber = "";
        Long entryId = 0L;

        if (isSourceBill) {
            sourceBillId = Long.valueOf(bill.getPkValue().toString());
            BillEntityType entityType = (BillEntityType) bill.getDataEntityType();
            sourceNumber = bill.getString(entityType.getBillNo());
        } else {
            sourceBillId = Optional.ofNullable(bill.getLong("sourcebillid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
            sourceNumber = Optional.ofNullable(bill.getString("sourcebillnumber")).map(o -> o).orElseGet(() -> "");
            entryId = Optional.ofNullable(bill.getLong("sourcebillentryid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        }
        mutexRecord.setSourceBillId(sourceBillId);
        mutexRecord.setSourceNumber(sourceNumber);
        mutexRecord.setSourceEntryId(entryId);
        return mutexRecord;
    }

    /**
     * Stamps one Date on audit, create and modify times, uses a random UUID as bill number and
     * sets status C. records must be non-null, since records.size() is called on it directly.
     */
    public static GatherLogger createGatherLogger(int count, String breakError, List<GatherRecord> records, Set<Long> orgIds, IntelligentGatherScheme scheme) {
        GatherLogger gatherLogger = new GatherLogger();
        gatherLogger.setRecords(records);
        gatherLogger.setErrorInfo(breakError);
        gatherLogger.setGatherCount(count);
        gatherLogger.setApplyOrgIds(orgIds);
        Date date = new Date();
        gatherLogger.setBillNo(UUID.randomUUID().toString());
        gatherLogger.setSourceBill(scheme.getSourceBill());
        gatherLogger.setCollectCase(scheme.getId());
        //执行结果详细信息等下生成
        long success = Optional.ofNullable(records).map(o -> o.stream().filter(Objects::nonNull).filter(record -> record.getExecuteResult()).count()).orElseGet(() -> 0L);
        String execDetail = String.format(ResManager.loadKDString("本次采集共产生 %d 日志记录，其中成功 %d 条，失败 %d 条", "GatherLoggerConvert_01",
                "tmc-fpm-business"), records.size(), success, records.size() - success);

        gatherLogger.setExecuteDetail(execDetail);
        gatherLogger.setAuditDate(date);
        gatherLogger.setBillStatus("C");
        gatherLogger.setCreateTime(date);
        gatherLogger.setModifyTime(date);
        return gatherLogger;
    }

}
