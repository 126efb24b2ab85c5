/*
 * Runs one gather pass of a scheme over a batch of source bills and returns a per-bill log of
 * outcomes. The constructor resolves source and target entity metadata and the full target field
 * list once. work then takes a mutex per source bill and loads the non-abandoned target bills that
 * match the scheme's unique-value filter. It asks a BalancePoolBillGatherServiceImpl to split each
 * bill's output into updates and new bills, and saves both groups through the platform save
 * operation. Locks acquired by work are released in its finally block whatever the outcome.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherWorker;

import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class AbsIntelligentGatherWorker implements IGatherWorker {

    private static final Log logger = LogFactory.getLog(AbsIntelligentGatherWorker.class);

    /**
     * Lock group passed together with the source bill entity name to MutexServiceHelper, so
     * acquiring and releasing must use the same pair.
     */
    private final static String MUTEXLOCK_MARK = "INTELLIGENT_GATHER_SCHEME_SOURCEBILL_LOCK_KEY";

    private IntelligentGatherScheme scheme;

    private MainEntityType targetMainEntityType;
    private MainEntityType sourceMainEntityType;

    // 目标单实体全属性字段
    private Set<String> targetAllProps;
    private DynamicObject currUser; // 执行采集的操作用户

    public AbsIntelligentGatherWorker(IntelligentGatherScheme scheme, DynamicObject currUser) {
        this.scheme = scheme;
        this.currUser = currUser;
        this.targetMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getTargetBill());
        this.sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
        // Every target property name, later joined with commas as the select list when loading
        // existing target bills.
        this.targetAllProps = MetadateDealHelper.collectBillAllProp(targetMainEntityType);
    }

    protected List<GatherRecord> work(DynamicObject[] sourceBills, Set<String> attrs) {

        // Null bills are dropped and each bill is keyed by its primary key string; a repeated key
        // makes toMap throw before any lock is taken.
        Map<String, DynamicObject> billMap = Arrays.stream(sourceBills).filter(Objects::nonNull).collect(Collectors.toMap(bill -> bill.getPkValue().toString(), Function.identity()));
        List<String> lockIds = new ArrayList<>(billMap.keySet());
        // Each key maps to true if its lock was acquired; false means another gather already holds
        // that bill.
        Map<String, Boolean> batchRequest = MutexServiceHelper.batchRequest(lockIds, scheme.getSourceBill(), MUTEXLOCK_MARK);

        List<String> successLockIds = new ArrayList<>(10);
        List<String> failedLockIds = new ArrayList<>(5);
        List<GatherRecord> records = new ArrayList<>(10);

        try {
            for (Map.Entry<String, Boolean> entry : batchRequest.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    successLockIds.add(key);
                } else {
                    failedLockIds.add(key);
                }
            }

            // Example: for bills 101 and 102 where 102 is already locked, 102 gets a failure
            // record here and only 101 goes on to be gathered.
            if (failedLockIds.size() > 0) {
                for (String failedLockId : failedLockIds) {
                    DynamicObject sourceBill = billMap.get(failedLockId);
                    String message = String.format(ResManager.loadKDString("单据【%s】正在采集中，无法重复进行采集",
                            "IntelligentGatherWorker_04", "tmc-fpm-business"), sourceBill.getPkValue());
                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true);
                    records.add(gatherRecord);
                }
            }

            // 需要再次过滤出采集的数据
            List<DynamicObject> needGatherBills = Arrays.stream(sourceBills).filter(Objects::nonNull).filter(bill -> successLockIds.contains(bill.getPkValue().toString())).collect(Collectors.toList());
            // Keys are parsed as Long, so primary keys must be numeric; a bill that fails in the
            // loop below is removed from this map.
            Map<Long, DynamicObject> idMappingDyMap = needGatherBills.stream().filter(Objects::nonNull).collect(Collectors.toMap(bill -> Long.valueOf(bill.getPkValue().toString()), Function.identity()));
            // When no lock was won, only the lock-failure records are returned; the finally block
            // still runs with an empty release list.
            if (EmptyUtil.isEmpty(needGatherBills)) {
                return records;
            }

            // Field properties come from the first bill alone, so every bill in the batch must
            // share its structure.
            Map<String, DynamicProperty> fldProperties = MetadateDealHelper.initFieldPropRelation(needGatherBills.get(0), attrs);
            // 组装唯一值查询参数
            QFilter uniqueFilter = SchemeGatherHelper.assemblyUniqueQFilter(scheme,
            sourceMainEntityType, targetMainEntityType, needGatherBills, fldProperties);

            // 只查询未废弃的目标单
            QFilter abandonFilter = new QFilter("abandonstatus", "=", "0");
            DynamicObject[] balancePoolBillArr = null;
            try {
                // Target bills are loaded once here and passed to every per-bill gather service,
                // so matching against them happens in memory.
                balancePoolBillArr = BusinessDataServiceHelper.load(scheme.getTargetBill(), targetAllProps.stream().collect(Collectors.joining(",")),
                        new QFilter[]{uniqueFilter, abandonFilter});
            } catch (Exception e) {
                // 唯一值字段与目标单字段类型不一致时的查询异常
                if (e.getMessage().contains("You might need to add explicit type casts")) {
                    // The type-cast text is matched on the exception message to give a
                    // scheme-specific hint; any other load error is rethrown unchanged and reaches
                    // the outer catch.
                    String errMsg = ResManager.loadKDString("数据判断规则唯一值字段查询目标单数据异常，可能原因是方案配置中来源值和目标单字段类型不一致导致，请检查【%s】智能采集方案配置。\r\n 异常信息：%s",
                            "AbsIntelligentGatherWorker_01", "tmc-fpm-business");
                    throw new KDBizException(String.format(errMsg, scheme.getName(), ExceptionUtils.getStackTrace(e)));
                } else {
                    throw e;
                }
            }

            List<DynamicObject> saveBills = new ArrayList<>(10);
            List<DynamicObject> updateBills = new ArrayList<>(10);

            for (DynamicObject sourceBill : needGatherBills) {
                try {
                    // A new service is built for each bill, but each shares the same loaded target
                    // bills and field properties.
                    IGatherService gatherService = new BalancePoolBillGatherServiceImpl(
                            balancePoolBillArr, fldProperties, targetMainEntityType, sourceMainEntityType, this.currUser);
                    Tuple<List<DynamicObject>, List<DynamicObject>> gathers = gatherService.gather(this.scheme, sourceBill);

                    // item1 holds target bills to update and item2 holds new target bills to save.
                    updateBills.addAll(gathers.item1);
                    saveBills.addAll(gathers.item2);
                } catch (Exception e) {
                    // A bill that throws is logged and skipped; the rest of the batch continues,
                    // and its lock is still released in finally.
                    idMappingDyMap.remove(Long.valueOf(sourceBill.getPkValue().toString()));
                    String message = String.format(ResManager.loadKDString("单据【%s】采集失败，异常信息：\n %s",
                            "IntelligentGatherWorker_06", "tmc-fpm-business"), sourceBill.getPkValue(), ExceptionUtils.getStackTrace(e));
                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true);
                    records.add(gatherRecord);
                }
            }

            // Both groups go through the same save operation, updates first, and each result is
            // turned into records under its own log tag.
            OperationResult updateResult = OperationServiceHelper.executeOperate("save", scheme.getTargetBill(), updateBills.toArray(new DynamicObject[0]), OperateOption.create());
            List<GatherRecord> upRecords = GatherLoggerHelper.gatherExecLogger("update-op", updateResult, updateBills);
            records.addAll(upRecords);
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", scheme.getTargetBill(), saveBills.toArray(new DynamicObject[0]), OperateOption.create());
            List<GatherRecord> saRecords = GatherLoggerHelper.gatherExecLogger("save-op", saveResult, saveBills);
            records.addAll(saRecords);

            logger.info("%s 采集方案采集数据结束，结束时间：%s", scheme.getName(), DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss"));
        } catch (Exception e) {
            // 采集过程异常日志记录
            logger.error("采集中断错误: ", e);
            // Any error outside the per-bill catch, including a failed save, discards the
            // collected records and surfaces as a business exception carrying the stack trace.
            throw new KDBizException(ExceptionUtils.getStackTrace(e));
        } finally {
            // 取消采集锁
            MutexServiceHelper.batchRelease(successLockIds, scheme.getSourceBill(), MUTEXLOCK_MARK);
        }
        return records;
    }

}
