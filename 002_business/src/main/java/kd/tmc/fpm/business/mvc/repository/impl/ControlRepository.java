/*
 * Loads and saves fund-plan control objects: bill match rules, plan execute records, control
 * strategies, control times and control execution-time rules. Stored entities are mapped to and
 * from domain models through converter classes. Most loaders first query matching ids with
 * QueryServiceHelper, then load the full entities by those ids in one batch and convert them.
 * Match-rule conversion also fetches dimension member mappings through the DimensionRepository
 * held in a field. The delete and save paths each open a new transaction, mark it for rollback
 * when the write fails, and close it in a finally block.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.mvc.converter.BillMatchRuleConverter;
import kd.tmc.fpm.business.mvc.converter.ControlExecTimeConverter;
import kd.tmc.fpm.business.mvc.converter.PlanExecuteRecordConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;

/**
 * @apiNote 控制策略仓储实现
 * 控制的各种对象，都在这里处理
 */
public class ControlRepository implements IControlRepository {
    /**
     * Used only by converterMatchRule to resolve the member mappings that rule entries point to.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();
    private static Log logger = LogFactory.getLog(ControlRepository.class);

    /**
     * 未实现，始终返回 null
     */
    @Override
    public BillMatchRule loadBillMatchRule(long id) {
        return null;
    }


    /**
     * 加载执行控制用的已启用匹配规则
     *
     * @return 匹配规则，无数据时为 null
     */
    @Override
    public List<BillMatchRule> loadControlMatchRule(String entityType) {
        // Matches rules whose business bill is entityType, whose purpose is execution control and
        // whose enable flag is "1"; only the id column is read from these rows.
        DynamicObjectCollection datas = QueryServiceHelper.query("fpm_matchrule", "id,name,number",
                new QFilter[]{new QFilter("businessbill", "=", entityType), new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode()), new QFilter("enable", "=", "1")});
        if (datas == null || datas.size() == 0) return null;
        // Null rows are dropped, then all matched rules are loaded fully in one call so their
        // entry collections are available to the converter.
        List<Long> ids = datas.stream().filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());
        DynamicObject[] matchRules = TmcDataServiceHelper.load(ids.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        return converterMatchRule(matchRules);
    }

    /**
     * 加载体系下编报用的已启用匹配规则
     *
     * @return 匹配规则，无数据时为 null
     */
    @Override
    public BillMatchRule loadPlanMatchRule(String entityType, Long systemId) {
        // Like loadControlMatchRule, but narrowed to one plan system and the plan-report purpose;
        // only the id of the found row is used, to load the full rule.
        DynamicObject dbDataObj = QueryServiceHelper.queryOne("fpm_matchrule", "id,name,number",
                new QFilter[]{new QFilter("businessbill", "=", entityType),
                        new QFilter("bodysys", "=", systemId),
                        new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                        new QFilter("enable", "=", "1")});
        if (dbDataObj == null) {
            return null;
        }

        DynamicObject dbData = TmcDataServiceHelper.loadSingle(dbDataObj.get("id"), EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        // Reuses the batch converter on a one-element array and returns its first result.
        List<BillMatchRule> billMatchRules = converterMatchRule(Collections.singletonList(dbData).toArray(new DynamicObject[0]));
        return billMatchRules.get(0);
    }

    @Override
    public List<BillMatchRule> loadBillMatchRule(List<Long> idList) {
        // Unlike the two loaders above, no enable or purpose filter applies: every id passed in is
        // loaded as is.
        DynamicObject[] matchRules = TmcDataServiceHelper.load(idList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        return converterMatchRule(matchRules);
    }


    /**
     * Gathers the dimension-member id of every entry in every rule, loads all those mappings in a
     * single repository call, groups them by id and passes that map to the converter, so each
     * entry can look up its own mapping.
     */
    private List<BillMatchRule> converterMatchRule(DynamicObject[] matchRules) {
        List<Long> memberIds = new ArrayList<>(10);
        for (DynamicObject matchRule : matchRules) {
            DynamicObjectCollection matchRuleMappingEntrys = matchRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject matchRuleMappingEntry : matchRuleMappingEntrys) {
                Long memberId = matchRuleMappingEntry.getLong(String.join(".", "entry_dimensionmembermap", "id"));

                // Entries whose member reference reads 0 are skipped, so they add nothing to the
                // mapping load.
                if (memberId != null && Long.compare(memberId, 0L) != 0) {
                    memberIds.add(memberId);
                }
            }
        }

        List<DimMemberMapping> memberMappings = dimRepo.loadDimMemberMapping(memberIds);
        // Keys are mapping ids, and each value is a list because groupingBy keeps every mapping
        // that shares an id.
        Map<Long, List<DimMemberMapping>> memberMappingInfoMaps = memberMappings.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getId()));
        List<BillMatchRule> billMatchRules = BillMatchRuleConverter.batchConvertToBillMatchRule(matchRules, memberMappingInfoMaps);
        return billMatchRules;
    }


    /**
     * 按id加载计划执行记录
     *
     * @return 计划执行记录
     */
    @Override
    public PlanExecuteRecord loadPlanExecuteRecord(Long id) {
        // Loads one record by primary key and hands the entity straight to the converter.
        DynamicObject executeRecordDO = TmcDataServiceHelper.loadSingle(id, "fpm_executeplan");
        PlanExecuteRecord planExecuteRecord = PlanExecuteRecordConverter.converterToExecuteRecord(executeRecordDO);
        return planExecuteRecord;
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> entityIds, String entityType, String version) {
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Only records of the given bills and bill type that are not soft-deleted (deleteflag "0")
        // match.
        qFilterList.add(new QFilter("bizbillid", "in", entityIds));
        qFilterList.add(new QFilter("billbizetype", "=", entityType));
        qFilterList.add(new QFilter("deleteflag", "=", "0"));
        // The version filter is added only when a version is given, so a null version returns
        // records of every version.
        if (version != null) {
            qFilterList.add(new QFilter("version", "=", version));
        }

        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        // No match yields null here, while loadRelatePlanExecuteRecord yields an empty list in the
        // same case.
        if (CollectionUtils.isEmpty(idColl)) {
            return null;
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // The full records are loaded in one batch by the queried ids.
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        List<PlanExecuteRecord> planExecuteRecords = PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
        return planExecuteRecords;
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(List<Long> entityIds, String entityType, Set<Long> systemIdS) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("bizbillid", "in", entityIds));
        qFilterList.add(new QFilter("billbizetype", "=", entityType));
        qFilterList.add(new QFilter("deleteflag", "=", "0"));
        // Same query as the version-based loader, but the extra condition limits records to the
        // given plan systems.
        qFilterList.add(new QFilter("bodysys.id", "in", systemIdS));

        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(idColl)) {
            return null;
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public int[] deletePlanExecuteRecord(List<Long> ids) {
        // Soft delete: each record is loaded and given deleteflag "1", then saved. Loaders that
        // filter on deleteflag "0" then no longer return it.
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        for (DynamicObject dynamicObject : executeRecordDOArr) {
            dynamicObject.set("deleteflag", "1");
        }

        // Runs in a new transaction apart from the caller's. A failed save marks it for rollback
        // and is rethrown as a KDBizException that carries only the message.
        TXHandle h = TX.requiresNew();
        Throwable primaryError = null;

        try {
            try {
                SaveServiceHelper.save(executeRecordDOArr);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(e.getMessage());
            }
        } catch (Throwable t) {
            // The first error is kept so that a failure in close() below is attached to it as
            // suppressed, instead of replacing it.
            primaryError = t;
            throw t;
        } finally {
            if (h != null) {
                if (primaryError != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
            }

        }

        return new int[0];
    }

    @Override
    public List<Long> savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords) {
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
        // Domain records are turned into entity objects before the transaction opens.
        List<DynamicObject> dynamicObjectList = PlanExecuteRecordConverter.converterToDO(planExecuteRecords);


        List<Long> idList = null;
        TXHandle h = TX.requiresNew();
        Throwable primaryError = null;

        try {
            try {
                Object[] save = SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
                // Ids are read from the saved objects that save returns, in the order it returns
                // them.
                idList = Arrays.stream(save).map(item -> ((DynamicObject) item).getLong("id")).collect(Collectors.toList());
            } catch (Exception e) {
                h.markRollback();
                // The error is logged and the original exception is rethrown unchanged; the delete
                // path wraps it instead.
                logger.error("保存执行记录异常",e);
                throw e;
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (h != null) {
                if (primaryError != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
            }

        }
        return idList;
    }


    @Override
    public List<ControlStrategy> loadStrategy(Long systemId, boolean filterDisabled) {
        // Always limited to the plan system; the enable = "1" condition is added only when
        // filterDisabled is true.
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        if (filterDisabled) {
            qFilter.and("enable", "=", "1");
        }

        // Only the id property is selected here, and ConverterUtils.convert builds the
        // ControlStrategy models from these objects.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter});

        return ConverterUtils.convert(ControlStrategy.class, Arrays.asList(dynamicObjects), true);
    }


    @Override
    public ControlStrategy loadStrategy(Long systemId, Long reportTypeId, Long reportOrgId, boolean filterDisabled) {
        logger.info("体系id：{}，编报类型id：{}，编报主体id：{}", systemId, reportTypeId, reportOrgId);

        // Resolution order: a strategy that covers reportTypeId and names reportOrgId wins.
        // Otherwise the first strategy that covers the type and has no apply orgs is used, else
        // null. Example: A has type 5 and no orgs, B has type 5 and orgs {9}. Org 9 picks B, org 7
        // picks A.
        List<ControlStrategy> controlStrategies = loadStrategy(systemId, filterDisabled);
        if (CollectionUtils.isEmpty(controlStrategies)) return null;

        // The default candidate has a null or empty apply-org list, and its report types include
        // reportTypeId; the first such strategy in load order is taken.
        ControlStrategy defaultControlStrategy = controlStrategies.stream()
                .filter(controlStrategy -> CollectionUtils.isEmpty(controlStrategy.getApplyReportOrgs()))
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getReportType()))
                .filter(controlStrategy ->
                        controlStrategy.getReportType().stream()
                                .map(ReportType::getId)
                                .collect(Collectors.toSet()).contains(reportTypeId))
                .findFirst()
                .orElse(null);


        // When several strategies fit both type and org, the first in load order is returned.
        return controlStrategies.stream()
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getReportType()))
                .filter(controlStrategy ->
                        controlStrategy.getReportType().stream()
                                .map(ReportType::getId)
                                .collect(Collectors.toSet()).contains(reportTypeId))
                .filter(controlStrategy -> Objects.nonNull(controlStrategy.getApplyReportOrgs()))
                .filter(controlStrategy ->
                        controlStrategy.getApplyReportOrgs().stream()
                                .map(ApplyReportOrg::getReportOrgId)
                                .collect(Collectors.toSet()).contains(reportOrgId))
                .findFirst()
                .orElse(defaultControlStrategy);
    }

    @Override
    public List<ControlTime> loadControlTime(Long systemId, boolean filterDisabled) {
        // Single-system form of loadControlTimes.
        return loadControlTimes(Collections.singletonList(systemId), filterDisabled);
    }

    @Override
    public List<ControlTime> loadControlTimes(Collection<Long> systemIds, boolean filterDisabled) {
        // Every listed system is matched with an in filter, and the enable condition is added only
        // when filterDisabled is true.
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        if (filterDisabled) {
            qFilter.and("enable", "=", "1");
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(ControlTime.class, Arrays.asList(dynamicObjects), true);
    }


    @Override
    public List<PlanExecuteRecord> loadRelatePlanExecuteRecord(List<Long> ids) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Finds records that point to any of the given ids through relaterecordid and are not
        // soft-deleted.
        qFilterList.add(new QFilter("relaterecordid", "in", ids));
        qFilterList.add(new QFilter("deleteflag", "=", "0"));

        DynamicObjectCollection idColl = QueryServiceHelper.query("fpm_executeplan", "id", qFilterList.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(idColl)) {
            // No related record gives an empty list, not null.
            return Collections.emptyList();
        }
        List<Long> idList = idColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> ids) {
        // Loads by id with no deleteflag check, so soft-deleted records are returned too.
        DynamicObject[] executeRecordDOArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));

        // Returns an empty list when nothing could be loaded.
        if (Objects.isNull(executeRecordDOArr) || executeRecordDOArr.length == 0)
            return Collections.emptyList();

        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(executeRecordDOArr));
    }

    @Override
    public List<Long> writeControlExecTimeService(List<ControlExecTimeRule> controlExecTimeRules) {
        // 获取操作数据包
        List<DynamicObject> bizRuleDyLst = ControlExecTimeConverter.converterToDO(controlExecTimeRules);
        List<Long> idList = null;
        TXHandle h = TX.requiresNew();
        Throwable primaryError = null;

        try {
            try {
                // Saves through the platform operation service on bos_opbizruleset rather than
                // SaveServiceHelper. The returned ids come from successPkIds, so objects the
                // operation does not report as successful are absent from the list.
                OperationResult saveResult = TmcOperateServiceHelper.execOperate("save",
                        "bos_opbizruleset", bizRuleDyLst.toArray(new DynamicObject[0]), OperateOption.create());
                List<Object> successPkIds = saveResult.getSuccessPkIds();
                // Each primary key is cast to Long; a failed cast is thrown inside the try, so it
                // triggers the rollback and is rethrown as a KDBizException.
                idList = successPkIds.stream().map(item -> (Long)item).collect(Collectors.toList());
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(e.getMessage());
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (h != null) {
                if (primaryError != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
            }

        }
        return idList;
    }
}
