/*
 * Coordinates the execution records that tie business bills to fund-plan report data. It filters
 * bill parameters by configured execution timing, resolves each bill's reporting organization and
 * matches bills to report data through the match service. It then converts amounts by report
 * exchange rate and amount unit, runs control-strategy checks, and either hands DTOs to the invoke
 * service or saves records through the control repository. The prepare methods decide what to do
 * and create or save records in INITIALIZE status under a version string; the execute methods load
 * records by bill ids, entity type and that version, so a prepare call normally comes before the
 * execute call with the same version. Helpers share per-call caches passed as arguments: systems
 * by id, match rules by record id, exchange rates by the key from getRateMapKey, and running
 * amounts per report data id, while the balance queries reuse matching and strategy loading
 * without writing anything.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.DimensionCombination;
import kd.tmc.fpm.business.domain.model.control.ExecuteNumberCancel;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.domain.model.control.RecordAmount;
import kd.tmc.fpm.business.domain.model.control.RelateRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.domain.service.impl.ControlService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.dto.CancelPreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.CanceleRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.dto.ReleasePreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleaseRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WritePreOccupyParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WriteRealAmountParamDTO;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.MessageHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 控制-业务服务实现类
 */
public class ControlBizService implements IControlBizService {

    /**
     * 维度仓储
     */
    private IDimensionRepository dimRepo;

    /**
     * 控制仓储
     */
    private IControlRepository controlRepo;

    /**
     * 控制匹配服务
     */
    private IControlMatchService controlMatchService;

    /**
     * 控制数据查询服务
     */
    private IControlDataQueryService controlDataQueryService;

    /**
     * 报表仓储
     */
    private IReportRepository repository;
    //执行数据核心接口
    private IControlInvokeService controlInvokeService;

    /**
     * 控制策略服务 - 用于执行控制检查
     */
    private IControlService controlService;
    private IReportDataQueryService dataQueryService;
    /**
     * Answers whether a system, business operation name and entity type have an execution timing
     * configured for a given operation type; the prepare methods use it to drop parameters that
     * need no action.
     */
    private IExecuteTimeService executeTimeService;

    /**
     * 追踪服务 - 用于获取执行记录
     */
    private IControlTraceService traceService;

    /**
     * A second ControlService instance seen through IReportDataMatchService; queryBalance uses it
     * to move from matched report data to the parent-period row and to the main-table row.
     */
    private IReportDataMatchService reportDataMatchService;
    private StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
    /**
     * 日志记录组件
     */
    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * Every instance builds its own repositories and services here, so no dependency is shared
     * between instances; controlService and reportDataMatchService are two separate ControlService
     * objects.
     */
    public ControlBizService() {
        dimRepo = new DimensionRepository();
        controlMatchService = new ControlMatchService();
        controlRepo = new ControlRepository();
        controlInvokeService = new ControlInvokeService();
        repository = new ReportRepository();
        dataQueryService = new ReportDataQueryService();
        controlService = new ControlService();
        reportDataMatchService = new ControlService();
        controlDataQueryService = new ControlDataQueryService();
        executeTimeService = new ExecuteTimeServiceImpl();
        traceService = new ControlTraceServiceImpl();
    }

    /**
     * Prepares actual (WRITE) execution for a batch of bill parameters. Parameters whose system,
     * operation and entity type lack a WRITE timing are removed, the rest get their reporting
     * organization resolved by prepareFilter, and prepareExecute receives the survivors with the
     * version. The success list holds the bill id of each surviving parameter, so a bill with
     * several entries or rules appears several times; an empty input, a fully filtered batch or a
     * failed prepareExecute leaves it unset.
     */
    @Override
    public ControlResult writeRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("执行数写入预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        // The entity type of the first parameter is used for the whole batch, so all parameters
        // are expected to belong to one bill type.
        String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
        List<ControlExcuteServiceLogParamDTO> needRemoveParamS = new ArrayList<>(paramDTOs.size());
        // hasConfig answers are cached under "systemId#bizOpName#entityType", so each distinct
        // combination is asked once; ten parameters of system 5 with one operation name cost a
        // single lookup.
        Map<String, Boolean> configMap = new HashMap<>(paramDTOs.size());
        for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
            String configMapKey = String.format("%s#%s#%s", param.getMatchRule().getSystemId(), param.getBizOpName(), entityType);
            if (!configMap.containsKey(configMapKey)){
                boolean hasConfig = executeTimeService.hasConfig(param.getMatchRule().getSystemId(), param.getBizOpName(), entityType, PlanExecuteOpType.WRITE);
                configMap.put(configMapKey, hasConfig);
            }
            if (!configMap.get(configMapKey)) {
                needRemoveParamS.add(param);
            }
        }
        // removeAll works on the caller's list, so the caller sees the filtered parameters
        // afterwards; removal goes through equals, so any parameter equal to a removed one is
        // dropped as well.
        paramDTOs.removeAll(needRemoveParamS);
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(paramDTOs.size());
        // prepareFilter fills systemMap as it loads systems and leaves out parameters whose
        // organization value resolves to no organization member; when nothing survives, nothing is
        // prepared.
        List<ExecuteRecordBizAddParamDTO> addParamDTOS = prepareFilter(paramDTOs, systemMap);
        if (CollectionUtils.isEmpty(addParamDTOS)) {
            return controlResult;
        }
        // A failure of the batch call is reported as one message joined with ";" and no bill is
        // listed as successful.
        FpmOperateResult result = controlInvokeService.prepareExecute(addParamDTOS, version);
        if (!result.isSuccess()) {
            String errMsg = String.join(";", result.getMessageList());
            logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(addParamDTOS), version, errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        List<Long> billIdList = addParamDTOS.stream().map(item -> item.getBillBizInfo().getBillId()).collect(Collectors.toList());
        controlResult.setSuccessIdList(billIdList);
        return controlResult;
    }

    /**
     * Prepares returns of actual amounts. For each configured parameter with a non-zero amount it
     * reads the bill's successful WRITE and RELEASE records of the parameter's system and spreads
     * the amount over the writes that still hold unreturned amounts, creating one RELEASE record
     * per write with a negative amount. A bill with no such records of its own is passed to
     * releaseRealAmtIfNeed, which returns against upstream bills instead. All release records of
     * the batch are saved in one call and the distinct bill ids of those records form the success
     * list.
     */
    @Override
    public ControlResult releaseRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("释放实占预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));

        ControlExcuteServiceLogParamDTO paramDTO = paramDTOs.get(0);
        String entityType = paramDTO.getBillBizInfo().getEntityType();
        // Collects release records for the whole batch; releaseRealAmtIfNeed also appends to it
        // and reads it back, so returns made earlier in this call count as already returned.
        List<PlanExecuteRecord> currentReleaseRealRecordList = new ArrayList<>(64);
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(paramDTOs.size());
        for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
            BillBizInfo billBizInfo = param.getBillBizInfo();
            Long billId = billBizInfo.getBillId();
            String billNo = billBizInfo.getBillNo();
            Long entryId = billBizInfo.getEntryId();
            Long systemId = param.getMatchRule().getSystemId();

            // Unlike the write path, this timing check is not cached and runs once per parameter.
            if (!executeTimeService.hasConfig(systemId, param.getBizOpName(), entityType, PlanExecuteOpType.RELEASE)) {
                logger.info("单据id：{}，单据编号：{}，体系：{}，操作：{}未配置返还(释放)实际扣减执行时机", billId, billNo, systemId, param.getBizOpName());
                continue;
            }

            BigDecimal opAmount = param.getOpAmount();
            // A null or zero amount means nothing to return; negative amounts are not filtered
            // here and go through the allocation below.
            if (Objects.isNull(opAmount) || opAmount.compareTo(BigDecimal.ZERO) == 0) {
                logger.info("单据编号:{},分录id：{}，返还金额为0，不执行返还操作", billNo, entryId);
                continue;
            }
            // 粒度为【体系】
            Set<PlanExecuteOpType> filter = new HashSet<>(2);
            // The trace is restricted to successful WRITE and RELEASE records of this parameter's
            // system, so records of other systems on the same bill do not absorb this return.
            filter.add(PlanExecuteOpType.WRITE);
            filter.add(PlanExecuteOpType.RELEASE);
            ControlTraceDetailInfo controlTraceDetailInfo = traceService.getControlTraceDetailInfo(billBizInfo, planExecuteRecord ->
                    filter.contains(planExecuteRecord.getExecuteOpType()) &&
                            Objects.equals(planExecuteRecord.getSystemId(), systemId) &&
                            planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL);
            // hasCurrent is false when the bill itself has no matching records; the upstream path
            // is then taken and this parameter's own allocation is skipped.
            if (!controlTraceDetailInfo.hasCurrent()) {
                releaseRealAmtIfNeed(controlTraceDetailInfo, param, systemMap, currentReleaseRealRecordList, controlResult, version);
                continue;
            }

            // The operation name written onto these release records is read from the first
            // parameter of the batch.
            String bizOpName = paramDTO.getBizOpName();
            List<PlanRecordInfo> currentPlanRecordInfo = controlTraceDetailInfo.getCurrentPlanRecordInfo();
            Map<PlanExecuteOpType, List<PlanRecordInfo>> planExecuteRecordListMap = currentPlanRecordInfo.stream().collect(Collectors.groupingBy(PlanRecordInfo::getPlanExecuteOpType));
            List<PlanRecordInfo> planRecordInfoList = planExecuteRecordListMap.get(PlanExecuteOpType.WRITE);
            List<PlanRecordInfo> releaseRecordList = planExecuteRecordListMap.getOrDefault(PlanExecuteOpType.RELEASE, Collections.emptyList());
            // Release records are grouped by originalRecordId, the id of the write they return, so
            // each write can find what has already been returned against it.
            Map<Long, List<PlanRecordInfo>> releaseRecordListMap = releaseRecordList.stream().collect(Collectors.groupingBy(planRecordInfo1 -> planRecordInfo1.getPlanExecuteRecord().getOriginalRecordId()));
            // Only writes linked to report data can be returned. When the parameter carries no
            // entry id, every write of the bill qualifies; otherwise only writes of the same
            // entry.
            List<PlanRecordInfo> factRecordList = planRecordInfoList.stream().filter(planRecordInfo1 -> {
                if (Objects.isNull(planRecordInfo1.getPlanExecuteRecord().getReportData())) {
                    return false;
                }
                if (EmptyUtil.isEmpty(entryId)) {
                    return true;
                }
                return Objects.equals(entryId, planRecordInfo1.getPlanExecuteRecord().getBillBizInfo().getEntryId());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(factRecordList)) {
                logger.info("单据：{}，对应的分录id:{}，未找到实占记录", billNo, entryId);
                continue;
            }
            // Allocation walks the writes in trace order and stops once the amount is used up. For
            // example, a return of 500 against writes of 300 and 400 with no earlier returns
            // yields releases of -300 and -200.
            for (PlanRecordInfo planRecordInfo : factRecordList) {
                if (opAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
                PlanExecuteRecord originalPlanExecuteRecord = planRecordInfo.getPlanExecuteRecord();
                Long originalId = originalPlanExecuteRecord.getId();
                List<PlanRecordInfo> releasedRecordList = releaseRecordListMap.get(originalId);
                BigDecimal originalActAmount = originalPlanExecuteRecord.getActAmount();
                BigDecimal actAmount = originalActAmount;
                // The release record is built before knowing whether anything is left on the
                // write; when the write turns out to be fully returned it is simply not added.
                PlanExecuteRecord releaseRecord = getReleasePlanExecuteRecord(version, bizOpName, originalPlanExecuteRecord);
                // With no earlier returns the release is the smaller of the write amount and what
                // is still to be returned.
                if (CollectionUtils.isEmpty(releasedRecordList)) {
                    actAmount = originalActAmount.compareTo(opAmount) >= 0 ? opAmount : originalActAmount;
                    logger.info("单据：{}，实占记录：{}，没有返还记录，待返还金额：{}，实占金额：{}，最终返还金额：{}", billNo, originalPlanExecuteRecord, opAmount, originalActAmount, actAmount);
                } else {
                    // Earlier returns are stored negative, so summing them and adding the sum to
                    // the write amount gives what remains; a write of 300 with a return of -100
                    // leaves 200, and a pending return of 150 then takes 150.
                    BigDecimal releaseAmt = BigDecimal.ZERO;
                    for (PlanRecordInfo recordInfo : releasedRecordList) {
                        // 当前占用为负数，减去
                        releaseAmt = releaseAmt.add(recordInfo.getActAmt());
                    }
                    // 当前实占为负，要加上
                    actAmount = actAmount.add(releaseAmt);
                    // Nothing is left on this write (remaining zero or below), so it is skipped
                    // without using any of the pending amount.
                    if (actAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        logger.info("单据：{}，实占记录：{}，有返还记录，待返还金额：{},已返还金额：{}=实占金额：{}", billNo, originalPlanExecuteRecord, opAmount, releaseAmt, originalActAmount, actAmount);
                        continue;
                    }
                    // The release is capped by the pending amount, so a write with 200 left and
                    // 500 pending releases 200.
                    actAmount = actAmount.compareTo(opAmount) >= 0 ? opAmount : actAmount;
                    logger.info("单据：{}，实占记录：{}，有返还记录，待返还金额：{}，实占金额：{}，已返还金额：{}，最终返还金额：{}", billNo, originalPlanExecuteRecord, opAmount, originalActAmount, releaseAmt, actAmount);
                }
                // The remaining amount is written back to the parameter as well as to the local
                // variable, so the caller's DTO ends with whatever could not be returned.
                opAmount = opAmount.subtract(actAmount);
                param.setOpAmount(opAmount);
                // The chosen amount is stored negated, the sign that the earlier-return sums above
                // rely on.
                releaseRecord.setActAmount(actAmount.negate());
                currentReleaseRealRecordList.add(releaseRecord);
            }
        }
        if (!CollectionUtils.isEmpty(currentReleaseRealRecordList)) {
            logger.info("开始保存实占返还记录：{}", currentReleaseRealRecordList);
            controlRepo.savePlanExecuteRecord(currentReleaseRealRecordList);
            // distinct collapses several release records of one bill into one success id; bills
            // for which nothing was created are not listed.
            controlResult.setSuccessIdList(currentReleaseRealRecordList.stream().map(PlanExecuteRecord::getBillBizInfo).map(BillBizInfo::getBillId).distinct().collect(Collectors.toList()));
        }
        return controlResult;
    }

    /**
     * Prepares cancellation of actual amounts. Bills are kept only for systems with a CANCEL
     * timing, their live successful WRITE records of those systems are loaded sorted by bill id,
     * and each is cloned into a CANCEL record in INITIALIZE status that points at the write
     * through relateRecordId. cancelRealAmount later loads these CANCEL records by version.
     */
    @Override
    public ControlResult cancelRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("执行数删除预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
        // Maps each bill id to the systems still configured for CANCEL; bills left with no system
        // are absent, so they are neither loaded nor reported.
        Map<Long, Set<Long>> billSystemSetMap = filterByCheckConfig(paramDTOs, PlanExecuteOpType.CANCEL);
        List<Long> billIdList = new ArrayList<>(billSystemSetMap.keySet());
        // Records are loaded by the keys of billSystemSetMap, so each record's bill id is expected
        // to be a key of that map.
        Predicate<PlanExecuteRecord> predicate = planExecuteRecord1 -> billSystemSetMap.get(planExecuteRecord1.getBillBizInfo().getBillId()).contains(planExecuteRecord1.getSystemId());
        // No version is passed, so the write records are not restricted to a particular version.
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(billIdList, entityType, PlanExecuteOpType.WRITE, PlanExecuteStatus.SUCCESSFUL, null, null, predicate);
       if (CollectionUtils.isEmpty(planExecuteRecords)){
           logger.info("单据：{}，没有对应的实占记录", billIdList);
           return controlResult;
       }
        List<PlanExecuteRecord> cancelRecordList = new ArrayList<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            logger.info("当前待取消预占记录：{}", FpmSerializeUtil.serialize(planExecuteRecord));
            // The clone keeps the write's bill, report data, amount and match rule; only identity,
            // type, status, timing and links are changed below.
            PlanExecuteRecord cancelRecord = planExecuteRecord.clone();
            // A fresh id is generated from the alias of the fpm_executeplan entity, so saving the
            // clone adds a record instead of overwriting the write it was copied from.
            cancelRecord.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
            cancelRecord.setExecuteDate(DateUtils.getCurrentDate());
            cancelRecord.setExecuteOpType(PlanExecuteOpType.CANCEL);
            // This second date assignment replaces the one just above, so the execute date kept is
            // the current time.
            cancelRecord.setExecuteDate(new Date());
            cancelRecord.setBizOpName(paramDTOs.get(0).getBizOpName());
            cancelRecord.setVersion(version);
            cancelRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
            // relateRecordId is the link cancelRealAmount follows to find the write being
            // cancelled.
            cancelRecord.setRelateRecordId(planExecuteRecord.getId());

            cancelRecordList.add(cancelRecord);
        }
        logger.info("开始保存取消实占执行记录：{}", FpmSerializeUtil.serialize(cancelRecordList));
        controlRepo.savePlanExecuteRecord(cancelRecordList);
        // 返回所有取消实占的结果
        controlResult.setSuccessIdList(billIdList);
        // Every configured bill id is returned as successful, including bills that had no write
        // record when other bills did.
        return controlResult;
    }

    /**
     * Marks a version's execution as failed through the invoke service, but only when records
     * exist for the ids, entity type and version; with none, an empty result comes back and the
     * invoke service is not called.
     */
    @Override
    public ControlResult failExecuteRecord(List<Long> entityIds, String entityType, String version, String errMsg) {
        logger.info(String.format("执行失败处理，【entityIds：%s】|【entityType：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version, errMsg));
        ControlResult controlResult = new ControlResult();
        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }
        // The invoke service receives the ids rather than the loaded records; the load above
        // serves as an existence check.
        FpmOperateResult result = controlInvokeService.failExecute(entityIds, entityType, version, errMsg);
        if (!result.isSuccess()) {
            String errMsgResult = String.join(";", result.getMessageList());
            logger.error(String.format("执行失败处理失败，【entityIds：%s】|【entityType：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version, errMsgResult));
            controlResult.setErrMsg(errMsgResult);
            return controlResult;
        }
        controlResult.setSuccessIdList(entityIds);
        return controlResult;
    }

    /**
     * Executes actual (WRITE) amounts prepared under a version. The loaded records are matched
     * again to report data, each match result is tied back to its record, rate and unit
     * information is attached, and all results go to the invoke service in one call. On success
     * every requested id is listed, whether or not it had records.
     */
    @Override
    public ControlResult writeRealAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("执行数写入，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        ControlResult controlResult = new ControlResult();
        StopWatchWithSummary.createUnstarted();
        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }

        // Each distinct system is loaded once before matching, because matchData and the currency
        // lookup below read systems only from this map.
        List<Long> systemIdList = planExecuteRecords.stream().map(PlanExecuteRecord::getSystemId).distinct().collect(Collectors.toList());
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(systemIdList.size());
        for (Long systemId : systemIdList) {
            // 获取资金计划体系
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(systemId);
            systemMap.put(systemId, fundPlanSystem);
        }

        // Matching reruns the records' match rules against current report data instead of relying
        // on report data stored on the records.
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = matchData(planExecuteRecords, systemMap);
        if (!matchedDataResult.isSuccess()) {
            String errMsg = String.join(";", matchedDataResult.getMessageList());
            logger.error(String.format("单据匹配异常，【entityIds：%s】|【entityType：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version, errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        List<MatchDataResultDTO> matchResultDTOS = matchedDataResult.getData();
        // Marks records already paired with a match result; it is a HashMap keyed by the record
        // itself, so it depends on PlanExecuteRecord's equals and hashCode.
        Map<PlanExecuteRecord, Boolean> recordMap = new HashMap<>(planExecuteRecords.size());
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        List<WriteRealAmountParamDTO> writeRealAmountParamDTOS = new ArrayList<>(matchResultDTOS.size());
        for (MatchDataResultDTO matchResultDTO : matchResultDTOS) {
            // A match result belongs to the first record with the same bill id, entry id and match
            // rule id; the search is linear over all records for every result.
            Optional<PlanExecuteRecord> first = planExecuteRecords.stream().filter(item -> item.getBillBizInfo().getBillId().equals(matchResultDTO.getBillBizInfo().getBillId()) && Objects.equals(item.getBillBizInfo().getEntryId(), matchResultDTO.getBillBizInfo().getEntryId()) && item.getMatchRuleId().equals(matchResultDTO.getMatchRule().getId())).findFirst();
            PlanExecuteRecord planExecuteRecord = null;
            // A result with no record of its own gets a new empty PlanExecuteRecord; a found
            // record is reused for its first result only.
            if (first.isPresent()) {
                planExecuteRecord = first.get();
                // 已经匹配过，不要覆盖
                if (recordMap.get(planExecuteRecord) != null && recordMap.get(planExecuteRecord)) {
                    planExecuteRecord = planExecuteRecord.clone();
                    planExecuteRecord.setId(null);
                } else {
                    recordMap.put(planExecuteRecord, true);
                }
            } else {
                // 执行记录
                planExecuteRecord = new PlanExecuteRecord();
            }

            Long systemId = matchResultDTO.getMatchRule().getSystemId();
            FundPlanSystem system = systemMap.get(systemId);
            // The currency dimension is the first dimension of type CURRENCY in the system; get()
            // throws NoSuchElementException if the system has none.
            Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
            List<ReportData> reportDataList = matchResultDTO.getReportDataList();

            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
            // Rates are looked up only for results with report data and cached per rule, bill
            // currency and report; a null map is cached too, so a key without matched data is not
            // looked up again.
            if (matchResultDTO.getReportData() != null) {
                String rateInfoAllMapKey = getRateMapKey(matchResultDTO.getMatchRule(), matchResultDTO.getBillBizInfo(), matchResultDTO.getReportData().getReportId(), dimension.getId());
                if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                    if (CollectionUtils.isNotEmpty(reportDataList)) {
                        rateInfoMap = this.getRateInfo(matchResultDTO.getMatchRule(), matchResultDTO.getBillBizInfo(),
                                dimension, reportDataList);
                    }
                    rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
                }
                rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
            }

            ReportData reportData = matchResultDTO.getReportData();
            if (reportData != null) {
                planExecuteRecord.setReportData(reportData);

                // 实占数 * 汇率
                BigDecimal realAmount = matchResultDTO.getRealAmount();
                // The record's act amount becomes rate times matched amount, for example 100 at a
                // rate of 7.1 gives 710; with no rate for the report the record keeps the act
                // amount it was loaded with.
                if (rateInfoMap != null) {
                    Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
                    if (rateInfo != null) {
                        planExecuteRecord.setRate(rateInfo.getRight());
                        planExecuteRecord.setRateDate(rateInfo.getLeft());
                        planExecuteRecord.setActAmount(rateInfo.getRight().multiply(realAmount));
                    }
                }
                // 实占数 转 基准单位
                if (realAmount != null) {
                    // The matched amount is converted from unit ONE to the report's unit without
                    // the rate, and this converted value is what the DTO carries. The AmountUnit
                    // constant name must also exist in AmountUnitEnum, otherwise valueOf throws
                    // IllegalArgumentException.
                    AmountUnit amountUnit = reportData.getAmountUnit();
                    realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmount);
                    matchResultDTO.setRealAmount(realAmount);
                }
            }

            WriteRealAmountParamDTO writeRealAmountParamDTO = new WriteRealAmountParamDTO();
            if (rateInfoMap != null) {
                // The DTO takes only the rates keyed by report id; the rate dates stay on the
                // record.
                Map<Long, BigDecimal> rateInfoResultMap = new HashMap<>(rateInfoMap.size());
                for (Iterator<Map.Entry<Long, Pair<Date, BigDecimal>>> iterator = rateInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, Pair<Date, BigDecimal>> next = iterator.next();
                    rateInfoResultMap.put(next.getKey(), next.getValue().getRight());
                }
                writeRealAmountParamDTO.setRateInfo(rateInfoResultMap);
            }
            planExecuteRecord.setMatchedReportDataList(reportDataList);
            Map<TemplateDim, Object> detailMatchInfo = matchResultDTO.getDetailMatchInfo();
            planExecuteRecord.setDetailMatchInfo(detailMatchInfo);
            planExecuteRecord.setAccurateMatch(matchResultDTO.getAccurateMatched());
            // Matched template dimensions are split into detail dimensions and all others (the
            // float dimensions), and only their dimension ids are kept on the record.
            if (detailMatchInfo != null) {
            	List<Long> detailDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() == DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                List<Long> floatDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                planExecuteRecord.setFloatMatchedDimIdS(floatDimS);
                planExecuteRecord.setDetailMatchedDimIdS(detailDimS);
            }

            writeRealAmountParamDTO.setRealAmount(matchResultDTO.getRealAmount());
            writeRealAmountParamDTO.setReportDataList(reportDataList);
            writeRealAmountParamDTO.setExecuteRecord(planExecuteRecord);
            // Failed match results are still passed on, flagged with their error, instead of being
            // dropped here.
            writeRealAmountParamDTO.setMatchSuccess(matchResultDTO.isSuccess());
            writeRealAmountParamDTO.setErrMsg(matchResultDTO.getErrMsg());
            writeRealAmountParamDTOS.add(writeRealAmountParamDTO);
        }
        // The whole batch succeeds or fails together; a failure yields one joined message and no
        // success ids.
        FpmOperateResult writeResult = controlInvokeService.writeRealAmount(writeRealAmountParamDTOS);
        if (!writeResult.isSuccess()) {
            String errMsg = String.join(";", writeResult.getMessageList());
            logger.error(String.format("执行数写入失败，【writeRealAmountParamDTOS：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(writeRealAmountParamDTOS), errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }

        controlResult.setSuccessIdList(entityIds);
        return controlResult;
    }


    /**
     * Executes returns of actual amounts. Each loaded record of the version becomes a DTO carrying
     * its act amount converted to the report's unit, its matched report data and the report rates,
     * and the batch goes to the invoke service in one call.
     */
    @Override
    public ControlResult releaseRealAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("执行数释放，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        ControlResult controlResult = new ControlResult();

        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }

        // Rules are keyed by record id, as the rate overload used below expects.
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(planExecuteRecords);
        // Filled lazily by getFundPlanSystem inside getRateInfo, one load per system.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(matchRuleInfoMap.size());

        List<ReleaseRealAmountParamDTO> releaseRealAmountParamDTOS = new ArrayList<>(16);

        // Shared across records, so records with the same rule, bill currency and report reuse one
        // rate lookup.
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();

        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            ReleaseRealAmountParamDTO releaseRealAmountParamDTO = new ReleaseRealAmountParamDTO();
            ReportData reportData = planExecuteRecord.getReportData();
            BigDecimal realAmount = planExecuteRecord.getActAmount();
            // A missing act amount counts as zero; release records built by
            // releaseRealAmountPrepare carry negative amounts.
            realAmount = Objects.isNull(realAmount) ? BigDecimal.ZERO : realAmount;
            AmountUnit amountUnit = reportData.getAmountUnit();
            // The record's report data is read without a check, so every record reaching this
            // point needs it.
            realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmount);
            releaseRealAmountParamDTO.setRealAmount(realAmount);

            // This overload resolves the record's rule and system, caches by rate key and returns
            // report id to rate, or an empty map when there are no rates.
            Map<Long, BigDecimal> rateInfo = this.getRateInfo(systemMap, matchRuleInfoMap, planExecuteRecord, rateInfoAllMap);

            releaseRealAmountParamDTO.setReportDataList(planExecuteRecord.getMatchedReportDataList());
            releaseRealAmountParamDTO.setExecuteRecord(planExecuteRecord);
            releaseRealAmountParamDTO.setRateInfo(rateInfo);
            releaseRealAmountParamDTOS.add(releaseRealAmountParamDTO);
        }

        FpmOperateResult releaseResult = controlInvokeService.releaseRealAmount(releaseRealAmountParamDTOS);
        if (!releaseResult.isSuccess()) {
            String errMsg = String.join(";", releaseResult.getMessageList());
            logger.error(String.format("执行数释放失败，【releaseRealAmountParamDTOS：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(releaseRealAmountParamDTOS), errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        controlResult.setSuccessIdList(entityIds);
        return controlResult;
    }

    /**
     * Executes cancellation of actual amounts. CANCEL records in INITIALIZE status for the version
     * are loaded, each is expanded into an ExecuteNumberCancel with the write it cancels and that
     * write's related history, amounts and rates are filled in, and the invoke service receives
     * one DTO holding all of them.
     */
    @Override
    public ControlResult cancelRealAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("实占数取消，【entityIds：%s】|【entityType：%s】|【version：%s】",
                FpmSerializeUtil.serialize(entityIds),
                entityType, version));
        // Status INITIALIZE plus the version restrict this to CANCEL records prepared for this
        // run, such as those cancelRealAmountPrepare saves.
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(entityIds, entityType, PlanExecuteOpType.CANCEL, PlanExecuteStatus.INITIALIZE, version, null, null);
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            logger.info("单据：{}，单据元数据编码：{}，版本：{}，没有取消实占的执行记录", entityIds, entityType, version);
            return controlResult;
        }

        List<PlanExecuteRecord> executeRecords = new ArrayList<>(16);
        // executeRecords is an out-parameter: getExecuteNumberCancelList adds every record it
        // touches, so the match rules below cover cancels, writes and their history.
        List<ExecuteNumberCancel> executeNumberCancelList = this.getExecuteNumberCancelList(planExecuteRecords, executeRecords);
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(executeRecords);
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(16);
        // Success and failure are reported per bill, taken from the records actually assembled.
        Set<Long> billIdSet = executeNumberCancelList.stream().map(ExecuteNumberCancel::getPlanExecuteRecord).map(PlanExecuteRecord::getBillBizInfo).map(BillBizInfo::getBillId).collect(Collectors.toSet());

        try {
            CanceleRealAmountParamDTO paramDTO = new CanceleRealAmountParamDTO();
            paramDTO.setExecuteNumberCancelList(executeNumberCancelList);
            this.fillDto(paramDTO, fundPlanSystemMap, matchRuleInfoMap);
            // Only an exception marks the bills as failed; every bill in billIdSet then gets the
            // same message, and the call's return value is not read.
            controlInvokeService.cancelRealAmount(paramDTO);

            controlResult.setSuccessIdList(new ArrayList<>(billIdSet));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.addErrMsg(controlResult, billIdSet, e.getMessage());
        }

        return controlResult;
    }

    /**
     * Prepares pre-occupation (PRE_OCCUPY_WRITE). Unconfigured parameters are removed,
     * organizations are resolved, each parameter is matched to report data, match data is copied
     * onto the record parameters, and every successful match is checked against its control
     * strategy with running totals per report data. Bills with any failed match or check are
     * dropped before prepareExecute saves the rest. Any exception is caught and its full stack
     * trace becomes the error message.
     */
    @Override
    public ControlResult writePreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        StopWatchWithSummary.createUnstarted();
        try {
            if (CollectionUtils.isEmpty(paramDTOs)) {
                logger.warn("执行数预占写入记录为空.");
                return controlResult;
            }
            logger.info(String.format("预占数写入预备工作，【entityIds：%s】|【version：%s】",
                    FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId())
                            .collect(Collectors.toList())), version));
            String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
            List<ControlExcuteServiceLogParamDTO> needRemoveParamS = new ArrayList<>(paramDTOs.size());
            // Same cache as the write path, keyed "systemId#bizOpName#entityType", but checked
            // against PRE_OCCUPY_WRITE.
            Map<String, Boolean> configMap = new HashMap<>(paramDTOs.size());
            for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
                String configMapKey = String.format("%s#%s#%s", param.getMatchRule().getSystemId(), param.getBizOpName(), entityType);
                if (!configMap.containsKey(configMapKey)) {
                    boolean hasConfig = executeTimeService.hasConfig(param.getMatchRule().getSystemId(), param.getBizOpName(), entityType, PlanExecuteOpType.PRE_OCCUPY_WRITE);
                    configMap.put(configMapKey, hasConfig);
                }
                if (!configMap.get(configMapKey)) {
                    logger.info(String.format("未配置操作,【param：%s】", FpmSerializeUtil.serialize(param)));
                    needRemoveParamS.add(param);
                }
            }
            // The caller's list is changed here too.
            paramDTOs.removeAll(needRemoveParamS);
            if (CollectionUtils.isEmpty(paramDTOs)) {
                logger.warn(String.format("移除对应的参数 - needRemoveParamS:{%s}", LoggerPrintHelper.printObjectLoggerByJSON(needRemoveParamS)));
                return controlResult;
            }

            //提前缓存方案体系的所有维度
            Map<Long, FundPlanSystem> systemMap = new HashMap<>(paramDTOs.size());
            //提前生成执行记录
            List<ExecuteRecordBizAddParamDTO> executeRecordBizAddParamLst = prepareFilter(paramDTOs, systemMap);
            if(CollectionUtils.isEmpty(executeRecordBizAddParamLst)){
                logger.warn("生成 ExecuteRecordBizAddParamDTO 预占记录为空.");
                return controlResult;
            }

            // Lets the strategy check find the record parameter of a match by uniqueId; only the
            // first parameter of each group is used there.
            Map<String, List<ExecuteRecordBizAddParamDTO>> recordBizParamByUniqueIdMap = executeRecordBizAddParamLst.stream()
                    .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getUniqueId()));

            // Each parameter becomes one match request carrying its system's dimensions, its
            // resolved reporting organization and its uniqueId.
            List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(executeRecordBizAddParamLst.size());
            for (ExecuteRecordBizAddParamDTO executeRecordBizAddParam : executeRecordBizAddParamLst) {
                BillBizInfo billBizInfo = executeRecordBizAddParam.getBillBizInfo();
                BillMatchRule matchRule = executeRecordBizAddParam.getMatchRule();
                FundPlanSystem system = systemMap.get(matchRule.getSystemId());
                List<Dimension> dimList = system.getDimList();
                MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
                matchParamDTO.setBillBizInfo(billBizInfo);
                matchParamDTO.setMatchRule(matchRule);
                matchParamDTO.setDimensionList(dimList);
                matchParamDTO.setReportOrgId(executeRecordBizAddParam.getReportOrgId());
                matchParamDTO.setUniqueId(executeRecordBizAddParam.getUniqueId());
                matchParamDTOS.add(matchParamDTO);
            }

            //匹配
            FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = controlMatchService
                    .getMatchedData(matchParamDTOS);
            // getData is read before the success check, but the data is only used after it.
            List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
            if (!matchedDataResult.isSuccess()) {
                String errMsg = String.join(";", matchedDataResult.getMessageList());
                logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, errMsg));
                controlResult.setErrMsg(errMsg);
                return controlResult;
            }
            // Failures are tracked per bill id: one failed match or check removes every record of
            // that bill, including those that passed.
            Set<Long> failIds = new HashSet<>(matchDataResultLst.size());
            Map<Long, BigDecimal> unReleaseAmtMaps = new HashMap<>(16);
            Map<Long, BigDecimal> holdAmtMaps = new HashMap<>(16);

            List<MatchDataResultDTO> failMatchList = matchDataResultLst.stream().filter(item -> !item.isSuccess()).collect(Collectors.toList());
            for (MatchDataResultDTO matchDataResultDTO : failMatchList) {
                failIds.add(matchDataResultDTO.getBillBizInfo().getBillId());
                logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, matchDataResultDTO.getErrMsg()));
                // Each failure overwrites the result's main error message, so only the last one's
                // text stays there.
                controlResult.setErrMsg(matchDataResultDTO.getErrMsg());
            }
            //将数据DTO结果关联至ExecuteRecord中
            Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
            List<MatchDataResultDTO> successMathList = matchDataResultLst.stream().filter(MatchDataResultDTO::isSuccess).collect(Collectors.toList());
            // Marks record parameters already paired with a match; as in writeRealAmount, a second
            // match for one parameter works on a clone appended to the list, so each match result
            // yields its own record.
            Map<ExecuteRecordBizAddParamDTO, Boolean> recordMap = new HashMap<>(successMathList.size());

            // 匹配的结果，有可能存在単据被上下两笔引用的情况，但最终单据->匹配单据关系不变，所以不作为匹配规则。
            // 但记录执行记录的时候，需要按匹配结果数量，来确定执行记录数量。
            for (MatchDataResultDTO matchResultDTO : successMathList) {
                // Pairing uses bill id, entry id and match rule id; findFirst keeps returning the
                // original parameter because clones are appended after it.
                Optional<ExecuteRecordBizAddParamDTO> first = executeRecordBizAddParamLst.stream()
                        .filter(item -> item.getBillBizInfo().getBillId().equals(matchResultDTO.getBillBizInfo().getBillId())
                                && Objects.equals(item.getBillBizInfo().getEntryId(), matchResultDTO.getBillBizInfo().getEntryId())
                                && item.getMatchRule().getId().equals(matchResultDTO.getMatchRule().getId()))
                        .findFirst();

                ExecuteRecordBizAddParamDTO planExecuteRecord = null;
                if (first.isPresent()) {
                    planExecuteRecord = first.get();
                    if (recordMap.get(planExecuteRecord) != null && recordMap.get(planExecuteRecord)) {
                        planExecuteRecord = planExecuteRecord.clone();
                        executeRecordBizAddParamLst.add(planExecuteRecord);
                    } else {
                        recordMap.put(planExecuteRecord, true);
                    }
                } else {
                    // A match result with no parameter of its own gets a new empty parameter added
                    // to the list.
                    planExecuteRecord = new ExecuteRecordBizAddParamDTO();
                    executeRecordBizAddParamLst.add(planExecuteRecord);
                }
                planExecuteRecord.setReportData(matchResultDTO.getReportData());
                List<ReportData> reportDataList = matchResultDTO.getReportDataList();
                planExecuteRecord.setMatchedReportDataList(reportDataList);
                Map<TemplateDim, Object> detailMatchInfo = matchResultDTO.getDetailMatchInfo();
                planExecuteRecord.setDetailMatchInfo(detailMatchInfo);
                //精确匹配
                planExecuteRecord.setAccurateMatch(matchResultDTO.getAccurateMatched());
                // The stored amount is the matched amount in the bill's currency; rate and unit
                // are applied later in writePreOccupyAmount.
                planExecuteRecord.setActAmount(matchResultDTO.getRealAmount());
                if (detailMatchInfo != null) {
                    List<Long> detailDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() == DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                    List<Long> floatDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                    planExecuteRecord.setFloatMatchedDimIdS(floatDimS);
                    planExecuteRecord.setDetailMatchedDimIdS(detailDimS);
                }
            }
            // strategyMap and exeRecordMap live for this call only and cache control strategies
            // and trace records across all checks of the batch.
            Map<String, ControlStrategy> strategyMap = new HashMap<>(matchDataResultLst.size());
            Map<String, List<ControlTraceInfo>> exeRecordMap = new HashMap<>(matchDataResultLst.size());
            // Successful matches with report data are grouped by report so related data is queried
            // once per report.
            Map<Long, List<MatchDataResultDTO>> matchDataResultMap =
                    matchDataResultLst.stream().filter(item -> item.isSuccess() && item.getReportData() != null)
                            .collect(Collectors.groupingBy(item -> item.getReportData().getReportId()));
            Set<Map.Entry<Long, List<MatchDataResultDTO>>> entries = matchDataResultMap.entrySet();

            // Reports are loaded in one batch; only their templates are passed on to the strategy
            // check.
            List<Report> reports = repository.loadSimpleReport(matchDataResultMap.keySet()
                    , new ReportNeedPropDTO());
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));

            for (Map.Entry<Long, List<MatchDataResultDTO>> entry : entries) {
                Long reportId = entry.getKey();
                // Related report data for the report, converted to ReportData and shared by every
                // match on this report.
                List<ReportDataQueryResult> reportDataQueryResults = controlDataQueryService.queryRelationData(reportId);
                List<ReportData> relationReportDataLst = ReportHelper.convert(reportDataQueryResults);
                List<MatchDataResultDTO> value = entry.getValue();
                for (MatchDataResultDTO matchDataResultDTO : value) {
                    // unReleaseAmtMaps and holdAmtMaps are shared by every check of the call, so a
                    // later match on the same report data is checked with the amounts held by the
                    // earlier ones in this batch.
                    boolean result = checkOccupyStraregy(matchDataResultDTO, controlResult, systemMap
                            , recordBizParamByUniqueIdMap, unReleaseAmtMaps, holdAmtMaps, strategyMap, exeRecordMap,
                            relationReportDataLst, rateInfoAllMap, reportMap.get(reportId));
                    if (!result) {
                        failIds.add(matchDataResultDTO.getBillBizInfo().getBillId());
                    }
                }
            }
            // Successful matches without report data are checked separately, with no strategy
            // cache, trace cache, related data or report passed.
            List<MatchDataResultDTO> nullDataList = matchDataResultLst.stream().filter(item -> item.isSuccess() && item.getReportData() == null).collect(Collectors.toList());
            for (MatchDataResultDTO matchDataResultDTO : nullDataList) {
                boolean result = checkOccupyStraregy(matchDataResultDTO, controlResult, systemMap, recordBizParamByUniqueIdMap, unReleaseAmtMaps, holdAmtMaps,
                        null, null, null, rateInfoAllMap, null);
                if (!result) {
                    failIds.add(matchDataResultDTO.getBillBizInfo().getBillId());
                }
            }
            // Removes every record parameter of a failed bill, including clones added for extra
            // matches.
            executeRecordBizAddParamLst = executeRecordBizAddParamLst.stream().filter(o-> !failIds.contains(o.getBillBizInfo().getBillId()))
                    .collect(Collectors.toList());
            //入库
            FpmOperateResult result = controlInvokeService.prepareExecute(executeRecordBizAddParamLst, version);
            // prepareExecute saves the remaining parameters; a failure leaves success ids unset.
            if (!result.isSuccess()) {
                String errMsg = String.join(";", result.getMessageList());
                logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, errMsg));
                controlResult.setErrMsg(errMsg);
                return controlResult;
            }
            List<Long> billIdList = executeRecordBizAddParamLst.stream().map(item -> item.getBillBizInfo().getBillId()).collect(Collectors.toList());

            controlResult.setSuccessIdList(billIdList);
        } catch (Exception e) {
            // The full stack trace is used as the message, so a failure anywhere in the
            // preparation ends up in the result instead of being thrown to the caller.
            String errMsg = ExceptionUtils.getStackTrace(e);
            logger.error(String.format("执行准备失败，errMsg：%s", errMsg));
            controlResult.setErrMsg(errMsg);
        }
        return controlResult;
    }

    /**
     * Checks one successful match against its control strategy before pre-occupation. It converts
     * the matched amount to the report's currency and unit, totals the bill's earlier unreleased
     * pre-occupation on the same report, adds totals built up earlier in this batch, and calls
     * checkByStrategy. On success it may send a balance warning and stores the new totals per
     * report data id; on failure it stores a message under the bill id and returns false.
     */
    private boolean checkOccupyStraregy(MatchDataResultDTO matchDataResultDTO, ControlResult controlResult, Map<Long, FundPlanSystem> systemMap, Map<String, List<ExecuteRecordBizAddParamDTO>> recordBizParamByUniqueIdMap, Map<Long, BigDecimal> unReleaseAmtMaps, Map<Long, BigDecimal> holdAmtMaps, Map<String, ControlStrategy> strategyMap, Map<String, List<ControlTraceInfo>> exeRecordMap, List<ReportData> relationReportDataLst, Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap, Report report) {

        StopWatchWithSummary.createUnstarted();

        logger.info("开始校验策略");

        ReportData reportData = matchDataResultDTO.getReportData();

        Long reportOrgId = matchDataResultDTO.getReportOrgId();

        // The strategy is chosen by the match rule's system, the period type of the report data's
        // period member and the reporting organization.
        BillMatchRule matchRule = matchDataResultDTO.getMatchRule();

        // 获取系统
        FundPlanSystem system = systemMap.get(matchRule.getSystemId());

        // 获取期间维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        // 匹配到数据包中的期间
        Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
        // 当前期间
        PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();
        // 控制策略缓存key
        String strategyMapKey = String.format("%s#%s#%s", matchRule.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId);
        // 控制策略
        if (!strategyMap.containsKey(strategyMapKey)) {
            // Strategies are cached under "systemId#periodTypeId#reportOrgId"; a null strategy is
            // cached too, so it is loaded once per key.
            ControlStrategy controlStrategie = controlRepo.loadStrategy(matchRule.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId, true);
            strategyMap.put(strategyMapKey, controlStrategie);
        }
        ControlStrategy controlStrategie = strategyMap.get(strategyMapKey);

        // 获取uniqueId对应的执行记录业务参数
        ExecuteRecordBizAddParamDTO executeRecordBizAddParamDTO = recordBizParamByUniqueIdMap.get(matchDataResultDTO.getUniqueId()).get(0);
        // 未关联到数据：无控制策略则不通过，否则直接通过
        if (reportData == null) {
            // Without report data the outcome depends only on whether a strategy exists: none
            // fails the bill with a message naming the match rule.
            if (controlStrategie == null) {
                String msg = ResManager.loadKDString("%s 匹配规则下无法匹配到计划执行数。", "ControlBizService_2", "tmc-fpm-business", matchRule.getName());
                controlResult.setErrMsg(msg);
                return false;
            }
            // With a strategy, the record parameter is flagged deleted and the check passes.
            if (null != executeRecordBizAddParamDTO) {
                // 将执行记录打上删除标记
                executeRecordBizAddParamDTO.setDeleteStatus(Boolean.TRUE);
            }
            return true;
        }

        BillBizInfo billBizInfo = matchDataResultDTO.getBillBizInfo();

        // 取币别维度
        Dimension currencyDimension = system.getMainDimList().stream().filter(dimension -> dimension.getDimType() == DimensionType.CURRENCY).findFirst().get();

        //汇率缓存key
        String rateInfoAllMapKey = getRateMapKey(matchDataResultDTO.getMatchRule(), matchDataResultDTO.getBillBizInfo(), reportData.getReportId(), currencyDimension.getId());
        // Rates are cached per rule, bill currency and report, and looked up for this single
        // report data row.
        if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
            // 获取对应的汇率
            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
            rateInfoMap = getRateInfo(matchRule, billBizInfo, currencyDimension, Collections.singletonList(reportData));
            rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
        }
        Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);

        // getRateInfo puts an entry for each report it is given and uses 1 when the rate table has
        // no rate, so the report's entry is present here.
        Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
        logger.info(String.format("策略校验-汇率信息，%s;%s",  matchDataResultDTO.getRealAmount(), JSON.toJSONString(rateInfo)));

        // 匹配出来的金额乘以汇率
        BigDecimal actAmount = rateInfo.getRight().multiply(matchDataResultDTO.getRealAmount());

        // 关联报表金额单位，金额转换为报表单位
        AmountUnit amountUnit = reportData.getAmountUnit();
        // The matched amount is multiplied by the rate and then converted from unit ONE to the
        // report's unit; 100 at 7.1 gives 710 before the unit step.
        BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);

        // 执行记录缓存key
        String exeRecordMapKey = String.format("%s#%s#%s", billBizInfo.getBillId(), billBizInfo.getEntityType(), system.getId());
        // Trace records are cached per bill, entity type and system for the call.
        if (!exeRecordMap.containsKey(exeRecordMapKey)) {
            // 获取单据的控制追踪信息
            List<ControlTraceInfo> controlTraceInfoS = traceService.getControlTraceInfo(billBizInfo, system.getId());
            exeRecordMap.put(exeRecordMapKey, controlTraceInfoS);
        }
        List<ControlTraceInfo> controlTraceInfoS = exeRecordMap.get(exeRecordMapKey);
        // Keeps the bill's live, successful pre-occupation writes and releases on this same
        // report.
        List<PlanExecuteRecord> prePlanExecRecords = controlTraceInfoS.stream().filter(Objects::nonNull)
                .map(o -> o.getExecuteRecordList()).filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(o -> o.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL)
                .filter(o -> o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE || o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE)
                .filter(o -> o.getReportData().getReportId().compareTo(reportData.getReportId()) == 0)
                .filter(o -> !o.getDeleteStatus())
                .collect(Collectors.toList());
        // Writes add and releases subtract, using absolute values so the stored sign does not
        // matter; writes of 300 and 200 with a release of -100 leave 400 unreleased.
        BigDecimal unReleasePerOccAmt = BigDecimal.ZERO;
        // 如果为预占写入，金额累加上去，如果为预占释放，金额减去
        for (PlanExecuteRecord planExecuteRecord : prePlanExecRecords) {
            if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE) {
                unReleasePerOccAmt = unReleasePerOccAmt.add(planExecuteRecord.getActAmount().abs());
            } else if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
                unReleasePerOccAmt = unReleasePerOccAmt.subtract(planExecuteRecord.getActAmount().abs());
            }
        }

        // 当前的未释放预占金额转换为实际的金额
        unReleasePerOccAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), rateInfo.getRight().multiply(unReleasePerOccAmt));

        // 待释放数=当前待释放+累加的待释放
        BigDecimal preUnReleaseAmt = BigDecimal.ZERO;
        // 预占数
        BigDecimal preHoldAmt = BigDecimal.ZERO;
        // The unreleased total has just gone through the same rate and unit conversion as the new
        // amount (400 at 7.1 is 2840 before the unit step); it is now combined with totals that
        // earlier matches in this batch stored under the same report data id.
        Long reportDataId = reportData.getId();

        if (unReleaseAmtMaps.containsKey(reportDataId)) {
            preUnReleaseAmt = unReleaseAmtMaps.get(reportDataId);
        }
        if (holdAmtMaps.containsKey(reportDataId)) {
            preHoldAmt = holdAmtMaps.get(reportDataId);
        }

        //待释放数
        BigDecimal waitReleaseAmt = unReleasePerOccAmt.add(preUnReleaseAmt);
        //预占数
        BigDecimal holdAmt = preHoldAmt;

        // The dimensions passed as matched are the system dimensions whose ids appear among the
        // match's template dimensions.
        List<Dimension> dimLstInfos = system.getDimList();
        //匹配维度信息
        Map<TemplateDim, Object> detailMatchInfo = matchDataResultDTO.getDetailMatchInfo();
        Set<Long> dimensionIds = detailMatchInfo.entrySet().stream().filter(Objects::nonNull).map(o -> o.getKey().getDimensionId()).collect(Collectors.toSet());
        List<Dimension> matchDimensionLst = dimLstInfos.stream().filter(Objects::nonNull).filter(o -> dimensionIds.contains(o.getId())).collect(Collectors.toList());

        // The waiting-release total is passed negated, while the new amount and the earlier holds
        // are passed as they are.
        FpmOperateResult<ControlParamResultDTO> resultDTOFpmOperateResult = controlService.checkByStrategy(ControlParamDTO.builder()
                .controlStrategy(controlStrategie)
                .currPeriodMember(currPeriodMember)
                .waitReleaseAmount(waitReleaseAmt.negate())
                .holdAmount(holdAmt)
                .reportData(reportData)
                .relReportDataList(relationReportDataLst)
                .billBizInfo(billBizInfo)
                .realAmount(realAmount)
                .fundPlanSystem(system)
                .accurateMatch(matchDataResultDTO.getAccurateMatched())
                .matchedDimensions(matchDimensionLst)
                .template(report == null ? null : report.getTemplate()).build());

        if (resultDTOFpmOperateResult.isSuccess()) {
            // 控制策略-执行结果
            ControlParamResultDTO result = resultDTOFpmOperateResult.getData();
            // A negative strategy verdict stores the error messages joined with ";" under the bill
            // id.
            if (!result.isSuccess()) {
                logger.info("业务单据类型：{}，业务单据编号：{} 执行控制检查失败，失败原因：{}", billBizInfo.getEntityType(), billBizInfo.getBillNo(),
                        result.getErrorMessageList());
                controlResult.addErrMsg(billBizInfo.getBillId(), result.getErrorMessageList().stream().collect(Collectors.joining(";")));
                return false;
            }
            // 余额预警时发送提醒消息
            if (result.isWarn()) {
                // Warnings do not fail the check; a message goes to the report's auditor and
                // informant.
                logger.info("业务单据类型：{}，业务单据编号：{} 余额预警", billBizInfo.getEntityType(), billBizInfo.getBillNo(), result.getWarnMessageList());
                // A fresh empty map makes getUserIds load the report on every warning.
                Map<Long, Report> reportMap = new HashMap<>(2);
                Set<Long> reportIdSet = new HashSet<>(1);
                Set<Long> userIds = getUserIds(reportMap, reportIdSet, reportData.getReportId());
                MessageParam messageParam = MessageParam.builder()
                        .userIds(userIds)
                        .content(result.getWarnMessageList().stream().collect(Collectors.joining(";")))
                        .title(ResManager.loadKDString("资金计划可用余额不足提醒，请尽快查看和处理。", "ControlBizService_3", "tmc-fpm--business"))
                        .tag(ResManager.loadKDString("资金计划控制策略校验结果", "ControlBizService_4", "tmc-fpm--business"))
                        .formId(billBizInfo.getEntityType())
                        .pkId(billBizInfo.getBillId())
                        .warpMessage(messageInfo -> {
                            // The message's content URL is set to an empty string and the callback
                            // returns nothing.
                            messageInfo.setContentUrl("");
                            return null;
                        })
                        .build();
                MessageHelper.sendMessage(messageParam);
            }
            // 预占数累计
            holdAmt = realAmount.add(preHoldAmt);
            // The totals stored here include this match, so the next match on the same report data
            // starts from them: earlier holds of 500 plus 710 here give 1210.
            unReleaseAmtMaps.put(reportDataId, waitReleaseAmt);
            holdAmtMaps.put(reportDataId, holdAmt);
            return true;
        } else {
            // The service call itself failed, as opposed to the strategy rejecting the amount.
            String errorMessage = resultDTOFpmOperateResult.getMessageList().stream().collect(Collectors.joining(";"));
            logger.info(errorMessage);
            controlResult.addErrMsg(billBizInfo.getBillId(), errorMessage);
            return false;
        }
    }


    /**
     * Prepares deletion of pre-occupations. For bills configured for PRE_OCCUPY_DELETE it loads
     * their successful pre-occupation writes sorted by bill id and, for each write, checks whether
     * the upstream pre-occupations that this bill's releases had freed can be taken again once the
     * write is cancelled. Bills that fail any check are left out; for the others,
     * PRE_OCCUPY_DELETE records in INITIALIZE status are saved, one per write, and the bill ids
     * are returned.
     */
    @Override
    public ControlResult cancelPreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("预占数删除预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil
                .serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        //单据类型必须是统一的
        String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
        // 过滤单据是否需要删除预占
        Map<Long, Set<Long>> billSystemSetMap = filterByCheckConfig(paramDTOs, PlanExecuteOpType.PRE_OCCUPY_DELETE);


        // Bill ids come from the configuration filter, not from the records found.
        List<Long> billIdList = new ArrayList<>(billSystemSetMap.keySet());
        // 执行过的预占记录
        Predicate<PlanExecuteRecord> predicate = planExecuteRecord1 -> billSystemSetMap.get(planExecuteRecord1.getBillBizInfo().getBillId()).contains(planExecuteRecord1.getSystemId());
        // The default sort by bill id keeps each bill's records together, which the bill-change
        // tracking in the loop below depends on.
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(billIdList, entityType, PlanExecuteOpType.PRE_OCCUPY_WRITE, PlanExecuteStatus.SUCCESSFUL, null, null, predicate);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            logger.info("单据：{}，没有对应的预占记录", billIdList);
            return controlResult;
        }
        //查找关联的预占执行记录
        Map<Long, List<PlanExecuteRecord>> relateRecordMap = getRelatePlanExecuteRecordMap(planExecuteRecords, PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        // relateRecordMap maps a write record id to the live PRE_OCCUPY_RELEASE records whose
        // relateRecordId points at it.
        logger.info("待取消的预占记录及其关联的释放预占记录：{}", relateRecordMap);
        // 再查找一次被释放的预占记录
        Map<Long, List<RelateRecord>> relateRelateRecord = getRelateRecordMap(relateRecordMap);
        // relateRelateRecord maps a write record id to RelateRecord groups, one per original
        // record those releases returned, as built by getRelateRecordMap.
        logger.info("释放预占记录对应其释放的原预占记录：{}", relateRelateRecord);
        // 获取编制系统
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(planExecuteRecords.size());
        // 查询匹配规则需要查询多个执行记录
        List<PlanExecuteRecord> queryMatchRulePlan = new ArrayList<>(planExecuteRecords);
        // 要取消的预占记录关联的记录
        queryMatchRulePlan.addAll(relateRecordMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        // 释放预占记录关联的预占记录
        queryMatchRulePlan.addAll(relateRelateRecord.values().stream().flatMap(Collection::stream).map(RelateRecord::getOriginalRecord).collect(Collectors.toList()));
        // 获取单据匹配规则 -- 查询的批量的（尽量）
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(queryMatchRulePlan);
        // 校验失败的单据id
        Set<Long> failedIdSet = new HashSet<>(paramDTOs.size());

        // 获取冻结金额
        Map<Long, BigDecimal> holdAmountMap = new HashMap<>(planExecuteRecords.size());
        // 单个单据的冻结金额
        Map<Long, BigDecimal> billHoldAmount = new HashMap<>(4);
        // 待释放的预占金额
        Map<Long, BigDecimal> waitReleaseAmount = new HashMap<>(4);
        // 用于判断单据切换的set
        Set<Long> concurringIdSet = new HashSet<>(2);
        // 存储各单据报表的汇率信息，重复使用的时候先判断是否已经查询过了
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        // Reports are loaded once so each check can pass its template.
        Set<Long> reportIdList = planExecuteRecords.stream().filter(item -> item.getReportData() != null).map(item -> item.getReportData().getReportId()).collect(Collectors.toSet());
        List<Report> reports = repository.loadSimpleReport(reportIdList, new ReportNeedPropDTO());
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        // Per write: work out the amount it frees, fold the previous bill's totals when the bill
        // changes, then check the upstream records tied to this write.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            logger.info("当前待取消预占记录：{}", planExecuteRecord);
            logger.info("当前待取消预占记录：{}", FpmSerializeUtil.serialize(planExecuteRecord));
            // 每个预占记录都要校验
            Long id = planExecuteRecord.getId();
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            Long billId = billBizInfo.getBillId();
            ReportData reportData = planExecuteRecord.getReportData();
            // Each write record must carry report data, since its id and report id are read
            // without a check.
            Long reportDataId = reportData.getId();
            Long systemId = planExecuteRecord.getSystemId();
            FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
            Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
            // Match rules are keyed by record id, not by rule id.
            String rateInfoAllMapKey = getRateMapKey(matchRuleInfoMap.get(id), billBizInfo, planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            // A null rate map is cached when the write has no matched report data; the amount
            // below is then used with neither rate nor unit conversion.
            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                if (CollectionUtils.isNotEmpty(reportDataList)) {
                    rateInfoMap = getRateInfo(matchRuleInfoMap.get(id), billBizInfo, currencyDimension, planExecuteRecord.getMatchedReportDataList());
                }
                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }
            Map<Long, Pair<Date, BigDecimal>> rateInfo = rateInfoAllMap.get(rateInfoAllMapKey);
            // 计算要释放的金额
            BigDecimal currentReleaseAmount = getRealAmountAndSetRateInfo(rateInfo, planExecuteRecord.getActAmount(), reportData, null).negate();
            // The freed amount is the write's amount through rate and unit, negated; a write of
            // 300 at rate 2 becomes 600 before the unit step and is then negated.
            logger.info("待取消预占记录:{},编制数据id:{},体系:{},汇率:{},当前待释放金额:{}", id, reportDataId, fundPlanSystem.getNumber(),
                    Objects.isNull(rateInfo) ? "" : rateInfo, currentReleaseAmount);
            // 单据切换了，要累计金额了
            if (concurringIdSet.add(billId)) {
                // 如果集合大小大于1，说明单据切换了
                // 获取上一个单据id
                if (concurringIdSet.size() > 1) {
                    // concurringIdSet holds only the current bill id, so when add succeeds and the
                    // size reaches two the other element is the previous bill. With records of
                    // bills A, A, B, the first B record finds A here.
                    Long lastBillId = concurringIdSet.stream().filter(item -> !item.equals(billId)).findFirst().get();
                    logger.info("单据切换，上一个单据：{}，当前单据：{}", lastBillId, billId);
                    // 不在失败的集合中，说明预占成功，累加金额
                    if (!failedIdSet.contains(lastBillId)) {
                        // Totals of a bill that passed all its checks are folded into
                        // holdAmountMap before the per-bill maps are cleared.
                        logger.info("上一个单据：{}校验成功，单据冻结金额：{}", lastBillId, billHoldAmount);
                        // 将单据的冻结金额和单据关联的待释放金额都累计
                        summaryAmount(holdAmountMap, billHoldAmount);
                        summaryAmount(holdAmountMap, waitReleaseAmount);
                    }
                    // 最后清空金额
                    billHoldAmount.clear();
                    // set集合清空
                    concurringIdSet.clear();
                    // The set is reset to the current bill alone, so the next change is detected
                    // the same way.
                    concurringIdSet.add(billId);
                    // 累计后清空
                    waitReleaseAmount.clear();
                }
            }
            // Later records of a failed bill are skipped, and the per-bill maps are cleared so
            // nothing of that bill carries over.
            if (failedIdSet.contains(billId)) {
                logger.info("单据：{}校验失败", billId);
                // 失败直接清空金额，继续执行下一个执行记录
                billHoldAmount.clear();
                // 待释放金额
                waitReleaseAmount.clear();
                continue;
            }
            // 计算累加待释放的预占金额
            addAmount(waitReleaseAmount, reportDataId, currentReleaseAmount);
            // 获取关联的预占信息，一般都是单条
            List<RelateRecord> relateRecordList = relateRelateRecord.getOrDefault(id, Collections.emptyList());
            // 预占释放记录来为了取消之前的预占记录，所以要先提前当前这笔预占的释放金额和原预占记录金额进行绑定--方便后续检测处理
            List<PlanExecuteRecord> originalRecordList = relateRecordList.stream()
                    // 原预占记录的金额改为关联记录的绝对值金额
                    .map(relateRecord -> {
                        // This changes the original record in place. Its actual amount becomes the
                        // amount the release link gave back, so releases of -300 give an original
                        // record of 300 before checkStrategy runs.
                        PlanExecuteRecord originalRecord = relateRecord.getOriginalRecord();
                        originalRecord.setActAmount(relateRecord.getRealAmount().abs());
                        return originalRecord;
                    })
                    .collect(Collectors.toList());
            logger.info("取消预占，待取消预占执行记录：{}，关联的待重新预占执行记录：{}", originalRecordList);
            // The per-bill waiting-release and hold maps persist across this bill's records, so
            // each check sees what earlier writes of the same bill freed and what earlier upstream
            // records re-occupied.
            boolean result = checkStrategy(controlResult, waitReleaseAmount, originalRecordList, fundPlanSystemMap,
                    matchRuleInfoMap, billHoldAmount, rateInfoAllMap, reportMap.get(reportData.getReportId()));
            // 校验不通过直接清空，不再计算
            if (!result) {
                // The bill is marked failed and its per-bill totals are discarded; its remaining
                // records will be skipped.
                failedIdSet.add(billId);
                billHoldAmount.clear();
                // 待释放金额
                waitReleaseAmount.clear();
            }
        }
        // 不是失败的id，就是成功的id

        // 将成功的id对应的执行记录加入进去
        List<PlanExecuteRecord> successRecords = planExecuteRecords.stream()
                .filter(planExecuteRecord -> !failedIdSet.contains(planExecuteRecord.getBillBizInfo().getBillId())).collect(Collectors.toList());
        // 提前处理关联记录的关系
        relateAndAddPlanExecuteRecords(version, successRecords, paramDTOs.get(0).getBizOpName());
        // 成功的id
        List<Long> successBillList = billIdList.stream().filter(id -> !failedIdSet.contains(id)).collect(Collectors.toList());
        logger.info("成功的业务单据：{}，执行记录：{},失败的业务单据：{}", successBillList, successRecords, failedIdSet);
        // When some bills have writes, configured bills without any write still count as
        // successful, since they are never marked failed.
        controlResult.setSuccessIdList(successBillList);
        return controlResult;
    }

    /**
     * Prepares release of pre-occupations. Bills are filtered by PRE_OCCUPY_RELEASE timing,
     * checkIfNeedRelease builds a release for each pre-occupation write with something left, every
     * release gets the first parameter's operation name, and all are saved in one call. Only bills
     * that received at least one release are returned as successful.
     */
    @Override
    public ControlResult releasePreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)){
            return controlResult;
        }
        logger.info(String.format("预占数释放预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        ControlExcuteServiceLogParamDTO excuteServiceLogParamDTO = paramDTOs.get(0);
        String entityType = excuteServiceLogParamDTO.getBillBizInfo().getEntityType();
        // 过滤单据是否需要释放预占，根据规则配置
        Map<Long, Set<Long>> billSystemSetMap = filterByCheckConfig(paramDTOs, PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        // The version goes onto the new release records; existing records are read across
        // versions.
        Map<Long, List<PlanExecuteRecord>> billReportReleaseMap = checkIfNeedRelease(billSystemSetMap, entityType, version);
        if (billReportReleaseMap.isEmpty()) {
            logger.info("没有待释放的预占记录");
            return controlResult;
        }
        logger.info("待释放预占记录:{}", billReportReleaseMap);
        // The operation name is set on each record in place while it is streamed into the save
        // list.
        controlRepo.savePlanExecuteRecord(billReportReleaseMap.values().stream().flatMap(Collection::stream)
                .map(
                        record -> {
                            record.setBizOpName(excuteServiceLogParamDTO.getBizOpName());
                            return record;
                        }
                )
                .collect(Collectors.toList()));
        // 成功的id为有待释放预占记录的单据id
        controlResult.setSuccessIdList(billReportReleaseMap.keySet().stream().collect(Collectors.toList()));
        return controlResult;
    }

    /**
     * Executes pre-occupation writes prepared under a version. Each loaded record gets rates for
     * its report, its act amount is multiplied by the report rate, the matched detail dimensions
     * are recorded, and one DTO per record goes to the invoke service in a single call. On success
     * every requested id is listed.
     */
    @Override
    public ControlResult writePreOccupyAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("执行数写入，【entityIds：%s】|【entityType：%s】|【version：%s】",
                FpmSerializeUtil.serialize(entityIds), entityType, version));
        StopWatchWithSummary.createUnstarted();
        ControlResult controlResult = new ControlResult();
       //①根据业务单据id+单据类型+版本 查预占执行记录

     List<PlanExecuteRecord> planExecuteRecords =controlRepo.loadPlanExecuteRecord(entityIds,entityType,version);
        // Nothing prepared for this version means nothing to write.
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }
     //②根据预占执行记录构建需要的 体系等信息 相当于上下文信息 且避免重复查询
        //提前查好各种体系，避免重复查询
        List<Long> systemIdList = planExecuteRecords.stream().map(item -> item.getSystemId()).distinct().collect(Collectors.toList());
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(systemIdList.size());
        for (Long systemId : systemIdList) {
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(systemId);
            systemMap.put(systemId, fundPlanSystem);
        }
        //单据匹配规则，预占时已保存ID
        Set<Long> ruleIdS = planExecuteRecords.stream().map(PlanExecuteRecord::getMatchRuleId).collect(Collectors.toSet());
        // Rules are loaded once, by the rule ids stored on the records at preparation.
        List<BillMatchRule> billMatchRules = controlRepo.loadBillMatchRule(new ArrayList<>(ruleIdS));
        Map<Long, BillMatchRule> billMatchRuleMap = billMatchRules.stream().collect(Collectors.toMap(BillMatchRule::getId, Function.identity()));
        //③循环执行预占执行记录ids，构造执行数核心服务参数
        List<WritePreOccupyParamDTO> writePreOccupyParamDTOS = new ArrayList<>(planExecuteRecords.size());
        // 存储各单据报表的汇率信息，重复使用的时候先判断是否已经查询过了
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            //单据所在币种
            Long systemId = planExecuteRecord.getSystemId();
            FundPlanSystem system = systemMap.get(systemId);
            Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
            // 预占执行记录匹配的报表数据
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            // The rate key needs the record's report id, so records are expected to carry report
            // data here.
            String rateInfoAllMapKey = getRateMapKey(billMatchRuleMap.get(planExecuteRecord.getMatchRuleId()), planExecuteRecord.getBillBizInfo(), planExecuteRecord.getReportData().getReportId(), dimension.getId());
            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                if (CollectionUtils.isNotEmpty(reportDataList)) {
                    rateInfoMap = getRateInfo(billMatchRuleMap.get(planExecuteRecord.getMatchRuleId()), planExecuteRecord.getBillBizInfo(), dimension, reportDataList);
                }
                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }
            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
            ReportData reportData = planExecuteRecord.getReportData();
            BigDecimal realAmount = planExecuteRecord.getActAmount();
            if (reportData != null) {
                planExecuteRecord.setReportData(reportData);
                // With a rate, the record's act amount becomes rate times stored amount (300 at
                // 7.1 is 2130); without one it keeps the stored amount.
                if (rateInfoMap != null) {
                    Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
                    if (rateInfo != null) {
                        planExecuteRecord.setRate(rateInfo.getRight());
                        planExecuteRecord.setRateDate(rateInfo.getLeft());
                        planExecuteRecord.setActAmount(rateInfo.getRight().multiply(realAmount));
                    }
                }
                if (realAmount != null) {
                    AmountUnit amountUnit = reportData.getAmountUnit();
                    // The amount sent as pre-occupation is the stored amount converted to the
                    // report's unit without the rate; the rates travel separately in the DTO.
                    realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmount);
                }
            }
            //写入执行数
            WritePreOccupyParamDTO writePreOccupyParamDTO = new WritePreOccupyParamDTO();
            if (rateInfoMap != null) {
                // Rate dates are dropped; the DTO carries only report id to rate.
                Map<Long, BigDecimal> rateInfoResultMap = new HashMap<>(rateInfoMap.size());
                Iterator<Map.Entry<Long, Pair<Date, BigDecimal>>> iterator = rateInfoMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Pair<Date, BigDecimal>> next = iterator.next();
                    rateInfoResultMap.put(next.getKey(), next.getValue().getRight());
                }
                writePreOccupyParamDTO.setRateInfo(rateInfoResultMap);
            }
            planExecuteRecord.setMatchedReportDataList(reportDataList);
            // 根据报表数据获取预占金额生成维度信息
            Map<TemplateDim, Object> detailMatchInfo = planExecuteRecord.getDetailMatchInfo();
            planExecuteRecord.setDetailMatchInfo(detailMatchInfo);
            planExecuteRecord.setAccurateMatch(planExecuteRecord.isAccurateMatch());
            // The detail/float split is recomputed from the stored detail match info, as in
            // writeRealAmount.
            if (detailMatchInfo != null) {
                List<Long> detailDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() == DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                List<Long> floatDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                //保存预占执行记录的显示类信息
                planExecuteRecord.setFloatMatchedDimIdS(floatDimS);
                planExecuteRecord.setDetailMatchedDimIdS(detailDimS);
            }
            writePreOccupyParamDTO.setPreOccupyAmount(realAmount);
            writePreOccupyParamDTO.setReportDataList(reportDataList);
            writePreOccupyParamDTO.setSystemId(systemId);
            writePreOccupyParamDTO.setVersion(version);
            writePreOccupyParamDTO.setBillBizInfo(planExecuteRecord.getBillBizInfo());
            writePreOccupyParamDTO.setReportData(reportData);
            writePreOccupyParamDTO.setPlanExecuteRecord(planExecuteRecord);
            writePreOccupyParamDTOS.add(writePreOccupyParamDTO);
        }
        // One call for the batch; a failure returns the joined message with no success ids.
        FpmOperateResult writeResult = controlInvokeService.writePreOccupyAmount(writePreOccupyParamDTOS);
        if (!writeResult.isSuccess()) {
            String errMsg = String.join(";", writeResult.getMessageList());
            logger.error(String.format("预占数写入失败，【entityIds：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        controlResult.setSuccessIdList(entityIds);
        return controlResult;
    }

    ///region cancelPreOccupyAmount

    /**
     * 取消预占，取消的执行记录是初始化，生成的执行记录是取消预占
     *
     * @param entityIds  业务单据，比如付款申请单id
     * @param entityType 业务单据类型
     * @return kd.tmc.fpm.business.domain.service.ControlResult
     */
    @Override
    public ControlResult cancelPreOccupyAmount(List<Long> entityIds, String entityType, String version) {
        // Executes deletion of pre-occupations. PRE_OCCUPY_DELETE records in INITIALIZE status for
        // the version are loaded, each is paired with the pre-occupation write it points at and
        // with that write's release records, rates are attached, and one DTO per deletion goes to
        // the invoke service. The bill ids of all assembled DTOs are either returned as successful
        // or all receive the same error.
        logger.info(String.format("预占数取消，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        // 1、查找初始化状态的占用取消的预算执行记录
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(entityIds, entityType, PlanExecuteOpType.PRE_OCCUPY_DELETE, PlanExecuteStatus.INITIALIZE, version, null, null);
        logger.info("取消预占执行记录：{}", planExecuteRecords);

        // 2、查询关联 - 待取消的预占记录
        Map<Long, PlanExecuteRecord> cancelRelateRecordMap = getWaitPlanExecuteRecordMap(planExecuteRecords);
        // cancelRelateRecordMap maps each deletion record id to the write it cancels.
        logger.info("待取消的预占记录：{}", cancelRelateRecordMap);
        // Release records of those writes, keyed by write id; their rates are stamped on them
        // below.
        Map<Long, List<PlanExecuteRecord>> releaseRecordMap = getRelatePlanExecuteRecordMap(cancelRelateRecordMap.values().stream().collect(Collectors.toList()), PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        logger.info("待取消的预占记录对应的待取消释放的释放记录：{}", releaseRecordMap);
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(planExecuteRecords.size());
        List<PlanExecuteRecord> queryMatchRulePlan = new ArrayList<>(cancelRelateRecordMap.values());
        queryMatchRulePlan.addAll(planExecuteRecords);
        queryMatchRulePlan.addAll(releaseRecordMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        // Rules are resolved for deletions, writes and releases together so every record id can be
        // looked up.
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(queryMatchRulePlan);
        // Sets rate and rate date on each release record that has matched report data.
        setRateInfoForRelateRecord(releaseRecordMap, matchRuleInfoMap, fundPlanSystemMap);
        // 3. 设置取消预占参数
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        List<CancelPreOccAmountParamDTO> preOccAmtCancelParams = new ArrayList<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            logger.info("开始组装参数：{}", planExecuteRecord);
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            // A deletion without matched report data gets an empty list and no rate map.
            reportDataList = Objects.isNull(reportDataList) ? Collections.emptyList() : reportDataList;
            Long systemId = planExecuteRecord.getSystemId();
            Long id = planExecuteRecord.getId();
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            CancelPreOccAmountParamDTO cancelPreOccAmountParamDTO = new CancelPreOccAmountParamDTO();
            cancelPreOccAmountParamDTO.setPlanExecuteRecord(planExecuteRecord);
            cancelPreOccAmountParamDTO.setWaitCancelPlanExecuteRecord(cancelRelateRecordMap.get(id));
            cancelPreOccAmountParamDTO.setBillBizInfo(billBizInfo);
            ReportData reportData = planExecuteRecord.getReportData();
            cancelPreOccAmountParamDTO.setReportData(reportData);
            cancelPreOccAmountParamDTO.setReportDataList(reportDataList);

            FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
            Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);

            BillMatchRule billMatchRule = matchRuleInfoMap.get(id);
            // 通过报表与方案做汇率的缓存map key
            String rateInfoAllMapKey = getRateMapKey(billMatchRule, billBizInfo, planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());
            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                if (CollectionUtils.isNotEmpty(reportDataList)) {
                    rateInfoMap = getRateInfo(billMatchRule, billBizInfo, currencyDimension, reportDataList);
                }
                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }
            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
            if (Objects.nonNull(rateInfoMap)) {
                Map<Long, BigDecimal> rateInfo = rateInfoMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, rateEntry -> rateEntry.getValue().getValue()));
                cancelPreOccAmountParamDTO.setRateInfo(rateInfo);
            }
            // Adds one nested parameter per release of the cancelled write, each with its own
            // rates and converted amount.
            setReleaseRecordRelateInfo(cancelPreOccAmountParamDTO, cancelRelateRecordMap.get(planExecuteRecord.getId()), releaseRecordMap, fundPlanSystemMap, matchRuleInfoMap);
            // 实际金额按报表金额单位换算
            BigDecimal actAmount = planExecuteRecord.getActAmount();
            AmountUnit amountUnit = reportData.getAmountUnit();
            // The deletion's own amount is converted from unit ONE to the report's unit without a
            // rate; rates go separately in the DTO.
            BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);
            cancelPreOccAmountParamDTO.setPreOccupyAmount(realAmount);
            preOccAmtCancelParams.add(cancelPreOccAmountParamDTO);
            logger.info("取消预占参数：{}", cancelPreOccAmountParamDTO);
        }

        // 4、执行预占取消
        ControlResult controlResult = new ControlResult();
        // Success ids are collected before the call, one per DTO, so a bill with several deletions
        // appears more than once.
        List<Long> successIdList = preOccAmtCancelParams.stream().map(cancelParam -> cancelParam.getBillBizInfo().getBillId()).collect(Collectors.toList());
        try {
            logger.info("取消预占参数：{}", SerializationUtils.toJsonString(preOccAmtCancelParams));
            FpmOperateResult<Void> voidFpmOperateResult = controlInvokeService.cancelPreOccupyAmount(preOccAmtCancelParams);
            if (voidFpmOperateResult.isSuccess()) {
                logger.info("业务单据:{},取消预占成功", successIdList);
                controlResult.setSuccessIdList(successIdList);
            } else {
                logger.info("业务单据:{},取消预占失败，错误信息:{}", successIdList, voidFpmOperateResult.getMessageList());
                // A failed result gives every bill the string form of the message list.
                addErrMsg(controlResult, successIdList, voidFpmOperateResult.getMessageList().toString());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            addErrMsg(controlResult, successIdList, e.getMessage());
        }
        return controlResult;
    }
    ///endregion

    ///region releasePreOccupyAmount

    /**
     * 释放预占记录
     *
     * @param entityIds  业务单据id
     * @param entityType 业务单据类型
     * @return kd.tmc.fpm.business.domain.service.ControlResult
     */
    @Override
    public ControlResult releasePreOccupyAmount(List<Long> entityIds, String entityType, String version) {

        // Executes pre-occupation releases. The records loaded for the version, such as those
        // saved by releasePreOccupyAmountPrepare, become DTOs carrying the amount converted to the
        // report's unit and the report rates, and are sent in one call. Success lists each
        // distinct bill id; a failed result or an exception gives all of them the same error.
        logger.info(String.format("预占数释放，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        ControlResult controlResult = new ControlResult();

        // 获取释放预占的执行记录
        List<PlanExecuteRecord> recordList = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("没有释放预占执行记录");
            return controlResult;
        }

        // Rules are keyed by release record id.
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(recordList);
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(recordList.size());
        Set<Long> billIdSet = recordList.stream().map(PlanExecuteRecord::getBillBizInfo).map(BillBizInfo::getBillId).collect(Collectors.toSet());

        try {
            List<ReleasePreOccAmountParamDTO> releasePreOccAmountParamDTOList = new ArrayList<>(recordList.size());
            // 设置释放参数
            Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
            for (PlanExecuteRecord planExecuteRecord : recordList) {
                ReleasePreOccAmountParamDTO paramDTO = new ReleasePreOccAmountParamDTO();
                ReportData reportData = planExecuteRecord.getReportData();
                Long id = planExecuteRecord.getId();
                Long systemId = planExecuteRecord.getSystemId();
                logger.info("开始组装释放预占参数，释放执行记录id：{}", id);
                FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
                Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);

                BillMatchRule billMatchRule = matchRuleInfoMap.get(id);
                String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(), planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());
                // Rates are cached per rule, bill currency and report for this call; no matched
                // report data caches null and sends no rates.
                if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                    Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                    if (CollectionUtils.isNotEmpty(planExecuteRecord.getMatchedReportDataList())) {
                        rateInfoMap = getRateInfo(billMatchRule, planExecuteRecord.getBillBizInfo(), currencyDimension, planExecuteRecord.getMatchedReportDataList());
                    }
                    rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
                }
                Map<Long, Pair<Date, BigDecimal>> rateInfos = rateInfoAllMap.get(rateInfoAllMapKey);
                if (Objects.nonNull(rateInfos)) {
                    Map<Long, BigDecimal> rateInfo = rateInfos.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, rateEntry -> rateEntry.getValue().getValue()));
                    paramDTO.setRateInfo(rateInfo);
                }
                AmountUnit amountUnit = reportData.getAmountUnit();
                // Release records built by checkIfNeedRelease carry negative amounts, and this
                // value is converted to the report's unit as it is.
                BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), planExecuteRecord.getActAmount());
                paramDTO.setPreOccupyAmount(realAmount);
                paramDTO.setReportData(reportData);
                paramDTO.setBillBizInfo(planExecuteRecord.getBillBizInfo());
                paramDTO.setReportDataList(planExecuteRecord.getMatchedReportDataList());
                paramDTO.setPlanExecuteRecord(planExecuteRecord);
                releasePreOccAmountParamDTOList.add(paramDTO);
            }
            // 执行释放
            FpmOperateResult<Void> voidFpmOperateResult = controlInvokeService.releasePreOccupyAmount(releasePreOccAmountParamDTOList);
            if (voidFpmOperateResult.isSuccess()) {
                controlResult.setSuccessIdList(new ArrayList<>(billIdSet));
                logger.info("业务单据：{}，释放预占成功,释放参数：{}", billIdSet, releasePreOccAmountParamDTOList);
            } else {
                logger.info("业务单据：{}，释放参数：{}，错误信息：{}", new Object[]{billIdSet, releasePreOccAmountParamDTOList, voidFpmOperateResult.getMessageList()});
                addErrMsg(controlResult, billIdSet, voidFpmOperateResult.getMessageList().toString());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            addErrMsg(controlResult, billIdSet, e.getMessage());
        }

        return controlResult;
    }
    ///endregion


	/**
	 * 查询编制数封装的业务规则余额
	 */
	@Override
	public BalanceResult queryBalance(List<ControlExcuteServiceLogParamDTO> paramDTOList
			, Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
		// Collects balance information for the report data each bill parameter matches. Parameters
		// are resolved to organizations and matched; for each distinct matched report data row the
		// control strategy of its system, period type and organization is found, the row is moved
		// to the parent period's main row when the strategy asks for it, and the strategy detail
		// for the row's subject is attached. A missing strategy ends the query with a failure
		// naming system, organization and report type.
		Map<Long, FundPlanSystem> systemMap = new HashMap<>(16);
		//准备entityモデル
		List<ExecuteRecordBizAddParamDTO> recordBizAddParamDTOS = this.prepareFilter(paramDTOList, systemMap);
		// No parameter with a resolvable organization means an empty successful result.
		if (CollectionUtils.isEmpty(recordBizAddParamDTOS)) {
			return BalanceResult.success();
		}
		//查询匹配
		String billNo = recordBizAddParamDTOS.get(0).getBillBizInfo().getBillNo();
		// Matching carries organization and uniqueId, and systems missing from systemMap are
		// loaded on demand.
		FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = getMatchedDataResult(systemMap, recordBizAddParamDTOS);
		logger.info("余额查询，当前单据：{}，匹配到的结果：{}", billNo, FpmSerializeUtil.serialize(matchedDataResult));
		if (!matchedDataResult.isSuccess()) {
			String errMsg = String.join(";", matchedDataResult.getMessageList());
			logger.error(String.format("资金计划余额查询失败，【entityIds：" + "%s】|【errMsg：" + "%s】", FpmSerializeUtil.serialize(recordBizAddParamDTOS), errMsg));
			return BalanceResult.fail(errMsg);
		}
		//数据组装
		List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
		List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(matchDataResultLst.size());
		Set<Long> reportDataSet = new HashSet<>(8);//存放匹配到的编制数数据id
		Map<String,ControlStrategy> controlStrategyMap=new HashMap<>(matchDataResultLst.size());
		for (MatchDataResultDTO matchDataResultDTO : matchDataResultLst) {
			String billNO = matchDataResultDTO.getBillBizInfo().getBillNo();
			BillMatchRule matchRule = matchDataResultDTO.getMatchRule();
			String matchRuleNumber = matchRule.getNumber();
			Long systemId = matchRule.getSystemId();
			FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, systemMap);
			String systemName = fundPlanSystem.getName();
			// Failed matches are logged and skipped, not reported.
			if (!matchDataResultDTO.isSuccess()) {
				String errMsg = matchDataResultDTO.getErrMsg();
				logger.info("业务单据：{}，体系：{}，执行取数规则：{}，不匹配，错误信息:{}", billNO, systemName, matchRuleNumber, errMsg);
				continue;
			}
			logger.info("业务单据：{}，体系：{}，执行取数规则：{}，匹配", billNO, systemName, matchRuleNumber);
			ReportData reportData = matchDataResultDTO.getReportData();
			logger.info("业务单据：{}，体系：{}，执行取数规则：{}，匹配到的实际编制数据id:{}", billNO, systemName, matchRuleNumber, reportData.getId());
			//当前编制数数据已存在匹配集合,不再进行编制主体数组装
			if (!reportDataSet.add(reportData.getId())) {
				// Only the first match on a given report data id produces a result, so two bills
				// or rules hitting the same row give one entry.
				logger.info("编制数据:{},已存在存在匹配的同一条编制数据，不进行结果集组装，已存在ids:{}", reportData.getId(), reportDataSet);
				continue;
			}
			//获取期间控制策略
			Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
			Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
			PeriodMember currPeriodMember = (PeriodMember)periodDim.getAllDimMemberList()
					.stream()
					.filter(item -> item.getId().equals(currPeriodMemberId))
					.findFirst()
					.get();
			Long reportOrgId=matchDataResultDTO.getReportOrgId();
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(systemId).append('_').append(currPeriodMember.getPeriodTypeId()).append('_').append(reportOrgId);
			String key=keyBuilder.toString();
			// computeIfAbsent stores nothing when loadStrategy returns null; that case ends the
			// method just below, so within a call a missing strategy is not looked up twice.
			controlStrategyMap.computeIfAbsent(key,v->controlRepo.loadStrategy(systemId,currPeriodMember.getPeriodTypeId(), reportOrgId, true));
			ControlStrategy strategy=controlStrategyMap.get(key);
			Long periodTypeId = currPeriodMember.getPeriodTypeId();
			if (Objects.isNull(strategy)) {
				Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);

				// The organization member and the report period type must both exist in the
				// system, or get() throws NoSuchElementException while the message is being built.
				DimMember orgMember = (DimMember)orgDimension.getAllDimMemberList()
						.stream()
						.filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId()))
						.findFirst()
						.get();
				ReportPeriodType periodType = (ReportPeriodType)fundPlanSystem.getReportTypeList()
						.stream()
						.filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId()))
						.findFirst()
						.get();
				String errorMessage = ResManager.loadKDString("体系【%s】编报主体【%s】编报类型【%s】没有有效的控制策略", "ControlBizService_5", "tmc-fpm-business",
						fundPlanSystem.getName(),
						orgMember.getName(),
						periodType.getName()
				);
				logger.info(errorMessage);
				return BalanceResult.fail(errorMessage);
			}
			// The strategy must contain a report type whose id equals the period type id.
			ReportType currentReportType = (ReportType)strategy.getReportType()
					.stream()
					.filter(reportType -> reportType.getId().equals(periodTypeId))
					.findFirst()
					.get();
			PeriodControlStrategyType periodControlStrategyType = strategy.getPeriodControlStrategyType();
			//当前期间控制策略为"明细控制汇总账时"，并且当前控制期间有细表时，拿父期间编制数数据做校验
			if (Objects.nonNull(currentReportType.getDetailPeriodType()) && periodControlStrategyType == PeriodControlStrategyType.CURRENT_CONTROL) {
				// When the report type has a detail period type and the strategy is
				// CURRENT_CONTROL, the balance comes from the parent period: the parent row is
				// looked up and, if it is not on the main table, the first main-table row among
				// the must-dimension rows replaces it.
				Long parentId = currPeriodMember.getParentId();
				//查询父期间编制数
				reportData = reportDataMatchService.getParentReportData(reportData, matchDataResultDTO.getReportDataList(), parentId, DimensionType.PERIOD);
				if (!reportData.isMainTable()) {
					List<ReportData> mustDimensionReportData = reportDataMatchService.getMustDimensionReportData(reportData, matchDataResultDTO.getReportDataList(), Collections.emptySet());
					reportData = mustDimensionReportData.stream().filter(ReportData::isMainTable).findFirst().get();
				}
			}
			//获取对应科目下的规则信息
			Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS,null);
			// The strategy detail for the row's subject may be absent; null is then passed on.
			ControlStrategyDetail controlStrategyDetail = (ControlStrategyDetail)strategy.getControlStrategyDetails()
					.stream()
					.filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
					.findFirst()
					.orElse(null);
			//组装返回数据集
			balanceResultInfoList.add(BalanceResultInfo.builder()
					.fundPlanSystem(fundPlanSystem)
					.reportData(reportData)
					.controlStrategyDetail(controlStrategyDetail)
					.periodControlStrategy(strategy.getPeriodControlStrategyType())
					.dimensionConfig(configMap)
					.build(new BalanceResultMainInfo()));
		}
		return BalanceResult.success(balanceResultInfoList);
	}

	/**
	 * 查询余额明细
	 */
	@Override
	public BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam) {
		// Returns the rows behind one report data id's balance. The main row is loaded; without a
		// detail control basis in the strategy the result is empty; for a non-main template the
		// main row itself is returned; otherwise child-template rows with the requested dimension
		// values are queried and rows lacking any basis dimension are removed.
		Report report = repository.loadReport(queryDetailParam.getReportId());
		ReportData reportMainData = getReportData(queryDetailParam);
		// An unknown report data id yields an empty success rather than a failure.
		if (Objects.isNull(reportMainData)){
			return BalanceResult.success(Collections.emptyList());
		}

		FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
		List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis = this.getSubjectDetailControlBasis(report, reportMainData,fundPlanSystem);
		if (CollectionUtils.isEmpty(subjectDetailControlBasis)){
			return BalanceResult.success(Collections.emptyList());
		}
        // Limits the configured display columns to those the detail control basis covers.
        Map<String, BalanceResultInfo.DimensionAndDetailType> dimensionConfig = this.filterByDetailControlBasis(queryDetailParam,subjectDetailControlBasis,fundPlanSystem);
		ReportTemplate template = report.getTemplate();
		//这里做明细数据返回时，如果是非主表的编制数，直接返回当前编制数
		if(!template.isMainTable()){
			logger.info("非主表数据，直接返回当前数据的明细项");
			return BalanceResult.success(Collections.singletonList(
					BalanceResultInfo.builder()
							.fundPlanSystem(fundPlanSystem)
							.reportData(reportMainData)
                            .dimensionConfig(dimensionConfig)
							.build())
			);
		}
		//查询明细信息
		Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap = queryDetailParam.getDimensionValMap();
		// The requested dimension values must include a subject; its member id selects the
		// template account setting.
		Object subjectId = dimensionValMap.entrySet()
				.stream()
				.filter(entry -> entry.getKey().getDimensionType() == DimensionType.SUBJECTS)
				.map(Map.Entry::getValue)
				.findFirst()
				.get();
		logger.info("明细查询：计划科目成员id：{}",subjectId);
		TemplateAccountSetting accountSetting = template.getAccountSettings().stream()
				.filter(Objects::nonNull)
				.filter(templateAccountSetting -> Objects.equals(templateAccountSetting.getAccountMemId(),subjectId))
				.findFirst().get();
		ReportInputType inputType = accountSetting.getInputType();
		// Only a subject entered through a detail table has child rows to return.
		if (inputType !=ReportInputType.DETAIL_INPUT){
			logger.info("不存在明细表");
			return BalanceResult.success(Collections.emptyList());
		}
		Long childTemplateId = accountSetting.getChildTemplateId();
		logger.info("明细表模板id:{}",childTemplateId);
		ReportDataQueryObject queryObject = new ReportDataQueryObject();
		queryObject.setMainTable(Boolean.FALSE);
		queryObject.setTemplateId(childTemplateId);
		List<Dimension> dimensionList = new ArrayList<>(8);
		List<List<Object>> dimensionValueList = new ArrayList<>(8);
		// Each requested dimension becomes a query condition with one value; detail dimensions are
		// resolved by their detail type, the others by main dimension type.
		for (Map.Entry<BalanceResultInfo.DimensionAndDetailType, Object> entry : dimensionValMap.entrySet()) {
			BalanceResultInfo.DimensionAndDetailType dimensionAndDetailType = entry.getKey();
			DimensionType dimensionType= dimensionAndDetailType.getDimensionType();
			dimensionList.add(dimensionType==DimensionType.DETAILDIM?fundPlanSystem.getDetailDimensionByDetailType(dimensionAndDetailType.getDetailDimType()):
					fundPlanSystem.getMainDimensionByDimType(dimensionType));
            dimensionValueList.add(Collections.singletonList(entry.getValue()));
		}
		logger.info("查询维度：{},维度值:{}",dimensionList,dimensionValueList);
		if (CollectionUtils.isNotEmpty(dimensionList)) {
			queryObject.setDimIdList(dimensionList);
			queryObject.setDimValList(dimensionValueList);
		}
		//查询出来的数据可能会比分录维度多，因为在细表里面可能存在多维度（3,4个放在一个尺寸里）
		List<ReportDataQueryResult> reportDataQueryResults = controlDataQueryService.queryReportData(queryObject);
		List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
		// Rows are filtered in place before being wrapped as results.
		this.filterReportData(reportDataList,subjectDetailControlBasis);
		ReportHelper.getLoggerInfo(reportDataList, fundPlanSystem);
		List<BalanceResultInfo> balanceResultInfoList=new ArrayList<>(reportDataList.size());
		for (ReportData reportData : reportDataList) {
			balanceResultInfoList.add(BalanceResultInfo.builder()
					.fundPlanSystem(fundPlanSystem)
					.reportData(reportData)
                    .dimensionConfig(dimensionConfig)
					.build());
		}
		return BalanceResult.success(balanceResultInfoList);
	}



	/**
	 * 处理细表数据，只保留明细控制基础维度一样的数据
	 * @param reportDataList 编制数数据
	 * @param subjectDetailControl 明细控制基础维度
	 */
	private void filterReportData(List<ReportData> reportDataList
			, List<ControlStrategyDetail.DetailControlBasis> subjectDetailControl) {
		// Removes in place every row that lacks a dimension of the basis; a detail basis must be
		// present as a detail dimension of the row. With a basis of counterparty (detail) and
		// currency, a row without currency is removed at the first missing dimension, without
		// checking the rest.
		Iterator<ReportData> iterator = reportDataList.listIterator();
		while (iterator.hasNext()) {
			ReportData reportData = iterator.next();
			for (ControlStrategyDetail.DetailControlBasis controlBasis : subjectDetailControl) {
				DimensionType dimensionType = controlBasis.getDimensionType();
				if (dimensionType != DimensionType.DETAILDIM) {
					//判断维度是否存在,不存在移除此条编制数
					if (!reportData.getDimList().stream()
							.filter(templateDim -> Objects.equals(templateDim.getDimensionId(), controlBasis.getDimensionId()))
							.findFirst()
							.isPresent()) {
						iterator.remove();
						break;
					}
				} else {
					if (!reportData.getDimList().stream()
							.filter(TemplateDim::isDetailDim)
							.filter(templateDim -> Objects.equals(templateDim.getDimensionId(), controlBasis.getDimensionId()))
							.findFirst()
							.isPresent()) {
						iterator.remove();
						break;
					}
				}
			}
		}
	}

    /**
     * 明细控制项在界面不存在，不转换成字符串
     */
    private Map<String, BalanceResultInfo.DimensionAndDetailType> filterByDetailControlBasis(QueryDetailParam queryDetailParam, List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis, FundPlanSystem fundPlanSystem) {
        // Builds the display configuration for detail results. Each basis becomes a
        // DimensionAndDetailType; if any basis is a detail dimension, every non-detail configured
        // column is kept along with the detail columns in the basis, otherwise only configured
        // columns in the basis are kept. A counterparty-name column also brings the first
        // counterparty-type column.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Set<BalanceResultInfo.DimensionAndDetailType> detailTypes = subjectDetailControlBasis.stream().map(basis -> {
            if (basis.getDimensionType() != DimensionType.DETAILDIM) {
                return new BalanceResultInfo.DimensionAndDetailType(basis.getDimensionType());
            }
            // The flag is an AtomicBoolean because the lambda cannot assign a local variable.
            atomicBoolean.set(true);
            Optional<Dimension> first1 = fundPlanSystem.getDetailDimList().stream().filter(detail -> Objects.equals(detail.getId(), basis.getDimensionId())).findFirst();
            // The detail dimension of the basis must exist in the system's detail dimensions, or
            // get() throws.
            return new BalanceResultInfo.DimensionAndDetailType(DimensionType.DETAILDIM, first1.get().getDetailDimType());
        }).collect(Collectors.toSet());
        Map<String, BalanceResultInfo.DimensionAndDetailType> map = new HashMap<>(8);
        Map<String, BalanceResultInfo.DimensionAndDetailType> configMap = queryDetailParam.getConfigMap();
        for (Map.Entry<String, BalanceResultInfo.DimensionAndDetailType> entry : configMap.entrySet()) {
            BalanceResultInfo.DimensionAndDetailType detailType = entry.getValue();
            if (atomicBoolean.get() && detailType.getDimensionType() != DimensionType.DETAILDIM) {
                map.put(entry.getKey(), detailType);
                continue;
            }
            // Membership uses DimensionAndDetailType's equals, so a column matches the basis by
            // its dimension type and detail type.
            if (detailTypes.contains(detailType)) {
                //对手方名称需同时带上对手方类型的键值对
                if (detailType.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                    Optional<String> first = configMap.entrySet().stream().filter(en -> en.getValue().getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).map(Map.Entry::getKey).findFirst();
                    if (first.isPresent()) {
                        String key = first.get();
                        map.put(key, configMap.get(key));
                    }
                }
                map.put(entry.getKey(), detailType);
            }
        }
        return map;
    }

    /**
     * 获取执行的计划的明细项
     */
    private List<ControlStrategyDetail.DetailControlBasis> getSubjectDetailControlBasis(Report report, ReportData reportMainData, FundPlanSystem fundPlanSystem) {
        // Resolves the strategy for the row's system, period type and organization and returns the
        // detail control basis of the subject's strategy detail, but only when detail control is
        // switched on and the basis list is non-empty; otherwise an empty list.
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Object currPeriodMemberId = reportMainData.getDimValByDimType(DimensionType.PERIOD, null);

        PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();

        //获取机构id
        Long reportOrgId = (Long) reportMainData.getDimValByDimType(DimensionType.ORG, null);
        //构建控制策略
        ControlStrategy strategy = controlRepo.loadStrategy(report.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId
                , true);
        Object dimValByDimType = reportMainData.getDimValByDimType(DimensionType.SUBJECTS, null);
        //获取控制策略明细
        ControlStrategyDetail controlStrategyDetail = (ControlStrategyDetail) strategy.getControlStrategyDetails().stream().filter(detail -> java.util.Objects.equals(dimValByDimType, detail.getSubjectId())).findFirst().orElse(null);
        //进行控制策略明细的校验
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList;
        // The assignment inside the condition runs only after the detail is found and has detail
        // control on.
        if (!java.util.Objects.isNull(controlStrategyDetail) && controlStrategyDetail.getDetailControl() && !CollectionUtils.isEmpty(detailControlBasisList = controlStrategyDetail.getDetailControlBasisList())) {
            return detailControlBasisList;
        }
        logger.info("计划科目：{},没有开启按明细项控制，或未配置明细控制项"
                , Objects.isNull(controlStrategyDetail) ? "" : controlStrategyDetail.getSubjectName());
        return Collections.emptyList();

    }


    /**
     * 获取报表数据明细-查询直接数据
     */
    private ReportData getReportData(QueryDetailParam queryDetailParam) {
        // Loads one report data row by the id in the query parameter, which must be a Long because
        // it is cast; returns the first converted row or null.
        ReportDataQueryObject queryDataObject = new ReportDataQueryObject();
        queryDataObject.setIdList(Collections.singletonList((Long) queryDetailParam.getReportDataId()));
        List<ReportDataQueryResult> reportDataQueryResults = controlDataQueryService.queryReportData(queryDataObject);
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
        return CollectionUtils.isEmpty(reportDataList) ? null : reportDataList.get(0);
    }

    /**
     * 执行记录与报表进行精确匹配
     *
     * @param planExecuteRecords 执行记录
     * @param systemMap          方案系统
     */
    private FpmOperateResult<List<MatchDataResultDTO>> matchData(List<PlanExecuteRecord> planExecuteRecords, Map<Long, FundPlanSystem> systemMap) {
        // 获取匹配规则
        List<Long> matchRuleIdList = planExecuteRecords.stream().map(item -> {
            return item.getMatchRuleId();
        }).collect(Collectors.toList());
        // Loads the rules for the records' rule ids and builds one match request per record; these
        // requests carry no reporting organization or uniqueId, unlike those from
        // getMatchedDataResult.
        List<BillMatchRule> billMatchRules = controlRepo.loadBillMatchRule(matchRuleIdList);
        Map<Long, BillMatchRule> matchRuleMap = (Map) billMatchRules.stream().collect(Collectors.toMap((item) -> {
            return item.getId();
        }, Function.identity()));

        // 根据执行记录转为匹配请求参数
        List<MatchDataParamDTO> matchParamDTOS = new ArrayList(planExecuteRecords.size());
        // Each record's rule and system must be in the maps; the caller fills the system map
        // beforehand.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            BillMatchRule matchRule = (BillMatchRule) matchRuleMap.get(planExecuteRecord.getMatchRuleId());
            FundPlanSystem system = (FundPlanSystem) systemMap.get(matchRule.getSystemId());
            List<Dimension> dimList = system.getDimList();
            MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
            matchParamDTO.setBillBizInfo(billBizInfo);
            matchParamDTO.setMatchRule(matchRule);
            matchParamDTO.setDimensionList(dimList);
            matchParamDTOS.add(matchParamDTO);
        }
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = this.controlMatchService.getMatchedData(matchParamDTOS);
        return matchedDataResult;
    }

    /**
     * 预处理辅助核算数据
     */
    private List<ExecuteRecordBizAddParamDTO> prepareFilter(List<ControlExcuteServiceLogParamDTO> paramDTOs, Map<Long, FundPlanSystem> systemMap) {
        //获取辅助核算项的映射

        List<DimMemberMapping> dimMemberMappingList = paramDTOs.stream().map(item -> item.getMatchRule().getMappings()).filter(o1 -> !kd.bos.orm.util.CollectionUtils.isEmpty(o1)).
                flatMap(Collection::stream)
                .map(item -> item.getDimMapping())
                .filter(o1 -> o1 != null)
                .collect(Collectors.toList());


        // One provider is built from the dimension mappings of every parameter's rule, so base
        // data for all mappings is gathered before the loop.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        List<ExecuteRecordBizAddParamDTO> finalParamDTOs = new ArrayList(paramDTOs.size());

        // A parameter yields a record parameter only if its organization resolves to a member id,
        // either through the rule's dimension mapping or by name or number among the organization
        // dimension's members.
        for (ControlExcuteServiceLogParamDTO paramDTO : paramDTOs) {
            ExecuteRecordBizAddParamDTO addParamDTO = new ExecuteRecordBizAddParamDTO();
            //业务操作名称
            addParamDTO.setBizOpName(paramDTO.getBizOpName());
            //操作类型
            addParamDTO.setOpType(paramDTO.getServiceType());
            //业务描述信息
            addParamDTO.setBillBizInfo(paramDTO.getBillBizInfo());
            //匹配规则
            addParamDTO.setMatchRule(paramDTO.getMatchRule());
            //业务发生数
            addParamDTO.setActAmount(paramDTO.getOpAmount());
            //唯一标识数据
            addParamDTO.setUniqueId(paramDTO.getUniqueId());


            BillMatchRule matchRule = paramDTO.getMatchRule();
            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
            List<BizProps> bizProps = billBizInfo.getBizProps();
            // Business properties are keyed by property name; on duplicates the first one is kept.
            Map<String, BizProps> bizPropsMap = bizProps.stream().collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));

            //获取匹配规则所属体系
            Long systemId = matchRule.getSystemId();
            // Systems are cached across parameters in the caller's map.
            FundPlanSystem fundPlanSystem = systemMap.get(systemId);
            //缓存没有，重新查询
            if (fundPlanSystem == null) {
                fundPlanSystem = this.dimRepo.loadSystem(systemId);
                systemMap.put(systemId, fundPlanSystem);
            }
            Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
            List<DimMember> allDimMemberList = orgDim.getAllDimMemberList();
            List<MatchMapping> mappings = matchRule.getMappings();
            //组织维度的匹配映射
            MatchMapping orgMatchMapping = (MatchMapping) mappings.stream().filter((item) -> {
                // The rule must map the organization dimension, or get() throws
                // NoSuchElementException.
                return item.getDimId().equals(orgDim.getId());
            }).findFirst().get();
            String bizProp = orgMatchMapping.getBizProp();
            // The organization property must exist on the bill; string values are trimmed before
            // comparison.
            Object bizPropValueObj = bizPropsMap.get(bizProp).getValue();
            Object bizPropValue = bizPropValueObj instanceof String ? ((String) bizPropValueObj).trim() : bizPropValueObj;
            MatchPropType matchPropType = orgMatchMapping.getMatchPropType();
            // Name matching is the default.
            matchPropType = matchPropType == null ? MatchPropType.NAME : matchPropType;

            Long memberId = null;


            DimMemberMapping dimMapping = orgMatchMapping.getDimMapping();
            if (dimMapping != null) {

                logger.info(String.format("rule:[%s]",JSON.toJSONString(matchRule)));
                logger.info(String.format("dimMapping:[%s]",JSON.toJSONString(dimMapping)));

                List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();
                Object assistBizPropValue = null;
                //是否存在辅助项
                if (dimMapping.isAssistEntity()) {
                    String assistBizProp = orgMatchMapping.getAssistBizProp();
                    assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                    assistBizPropValue = assistBizPropValue instanceof String ? ((String) assistBizPropValue).trim() : assistBizPropValue;
                }

                boolean hasMappingInfo = false;
                // Walks the mapping entries until one whose main base data, and assist base data
                // when the mapping has an assist entity, equals the bill's values. The break is
                // checked at the top of the loop, so memberId still holds the matched entry's
                // member when the loop ends.
                for (MappingInfo mappingInfo : dimMappingsInfo) {
                    if (hasMappingInfo) {
                        break;
                    }
                    Long mainId = mappingInfo.getMainId();
                    Long assistId = mappingInfo.getAssistId();
                    memberId = mappingInfo.getMemberId();
                    Map<String, Map<Object, DynamicObject>> baseDataMap =  dimMappingBaseDataProvider.getBaseDataMap();

                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.get(dimMapping.getMainEntityType());

                    logger.info(String.format("baseDataMap:[%s],currMap:[%s],keys:[%s],mainId:[%s]",
                                    baseDataMap.size(),objectDynamicObjectMap==null?null:objectDynamicObjectMap.size()
                            ,objectDynamicObjectMap==null?null:JSON.toJSONString(objectDynamicObjectMap.keySet())
                            ,mainId));
                    // The base data field read is the match type's number in lower case; mainId
                    // must resolve in the provider, since getString is called on the result
                    // directly.
                    String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString(matchPropType.getNumber().toLowerCase());
                    String assistName = null;

                    // With an assist entity, an entry whose assist value differs from the bill's
                    // assist property is skipped before the main value is compared.
                    if (dimMapping.isAssistEntity()) {
                        assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getNumber().toLowerCase());
                        assistName = assistName == null ? null : assistName.trim();
                        //名称不相同，跳过
                        if (assistBizPropValue == null ||
                                !assistBizPropValue.equals(assistName)) {
                            continue;
                        }
                    }
                    if (bizPropValue != null && bizPropValue.equals(mainName)) {
                        //主数据和辅助数据都匹配，匹配成功
                        hasMappingInfo = true;
                    }
                }

                // A mapping hit adds the parameter with the mapped member; a miss clears memberId
                // so the fallback search below runs.
                if (hasMappingInfo) {
                    addParamDTO.setReportOrgId(memberId);
                    finalParamDTOs.add(addParamDTO);
                } else {
                    memberId = null;
                }
            }

            if (memberId == null) {
                //按名称或编码在组织维度成员中匹配
                MatchPropType finalMatchPropType = matchPropType;
                // Fallback: compares the trimmed member name or number with the bill value; any
                // other match type matches nothing, and the parameter is then left out.
                Optional<DimMember> first = allDimMemberList.stream().filter((item) -> {
                    if (finalMatchPropType == MatchPropType.NAME) {
                        return item.getName().trim().equals(bizPropValue);
                    } else if (finalMatchPropType == MatchPropType.NUMBER) {
                        return item.getNumber().trim().equals(bizPropValue);
                    }
                    return false;
                }).findFirst();

                if (first.isPresent()) {
                    memberId = first.get().getId();
                    addParamDTO.setReportOrgId(memberId);
                    finalParamDTOs.add(addParamDTO);
                }
            }
        }
        return finalParamDTOs;
    }

    /**
     * 获取汇率信息及汇率日期
     */
    private Map<Long, Pair<Date, BigDecimal>> getRateInfo(BillMatchRule billMatchRule, BillBizInfo billBizInfo, Dimension dimension, List<ReportData> dataList) {
        // Returns report id to (rate date, rate) for each report among the rows. The source
        // currency is the bill's currency property named by the rule's mapping to the currency
        // dimension, looked up by name in bd_currency; the target currency is the report row's
        // currency member. When the rate table has no rate, 1 is used.
        Map<Long, Pair<Date, BigDecimal>> rateMap = new HashMap(16);
        //获取业务的币种属性
        String currencyName = "";
        // If several mappings point at the currency dimension, the last one sets the currency
        // name.
        List<MatchMapping> mappings = billMatchRule.getMappings();
        for (MatchMapping mapping : mappings) {
            Long dimId = mapping.getDimId();
            if (dimension.getId().equals(dimId)) {
                List<BizProps> bizProps = billBizInfo.getBizProps();
                BizProps currencyBizProp = bizProps.stream().filter(item -> item.getBizProp().equals(mapping.getBizProp())).findFirst().get();
                currencyName = (String) currencyBizProp.getValue();
            }
        }

        // Reports are loaded with their rate table and rate date.
        Set<Long> reportIdSet = dataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedRateDate(true);
        reportNeedPropDTO.setNeedRateTableId(true);
        // 加载报表
        List<Report> reports = this.repository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        Map<Long, Report> reportMap = (Map) reports.stream().collect(Collectors.toMap((item) -> {
            return item.getId();
        }, Function.identity()));
        //获取报表数据的币种id
        Set<Long> currencyIdSet = dataList.stream().map(item -> {
            List<TemplateDim> dimList = item.getDimList();
            List<Object> dimValList = item.getDimValList();
            TemplateDim currencyDim = dimList.stream().filter(dimItem -> {
                return dimItem.getDimType() == DimensionType.CURRENCY;
            }).findFirst().get();
            // A row's currency value sits at the same index in its value list as the currency
            // dimension in its dimension list.
            int index = dimList.indexOf(currencyDim);
            Long currencyId = (Long) dimValList.get(index);
            return currencyId;
        }).collect(Collectors.toSet());

        List<DimMember> memberList = dimension.getMemberList(DimMember.class);
        Map<Long, DimMember> currencyMemberMap = memberList.stream().filter(item -> currencyIdSet.contains(item.getId()))
                .collect(Collectors.toMap(item -> item.getId(), Function.identity()));
        // The source currency is found by name, so the bill property must hold a currency name
        // present in bd_currency.
        DynamicObject currencyDO = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("name", "=", currencyName)});
        Long sourceCurrencyId = currencyDO.getLong("id");
        for (ReportData reportData : dataList) {
            //需要去重
            Long reportId = reportData.getReportId();
            // One rate per report: the first row of each report decides the target currency, and
            // later rows of the same report are skipped.
            if (rateMap.containsKey(reportId)) {
                continue;
            }

            Report report = reportMap.get(reportId);
            List<TemplateDim> dimList = reportData.getDimList();
            TemplateDim templateDim = dimList.stream().filter(item -> {
                return item.getDimType() == DimensionType.CURRENCY;
            }).findFirst().get();
            Long targetCurrencyId = (Long) reportData.getDimValList().get(dimList.indexOf(templateDim));
            DimMember currencyMember = currencyMemberMap.get(targetCurrencyId);
            logger.info(String.format("targetCurrencyId = [%s], currencyMember = [%s]", targetCurrencyId, currencyMember));

            logger.error(String.format("获取汇率信息计算日志信息 - report=[%s]", LoggerPrintHelper.printObjectLoggerByJSON(new Report[]{report})));
            logger.error(String.format("获取汇率信息计算日志信息 - sourceCurrencyId=[%s]", sourceCurrencyId));

            // The rate converts from the bill currency to the member's source currency, using the
            // report's rate table at its rate date.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId, currencyMember.getSourceId(), report.getExchangeRateDate());
            rateMap.put(reportId, Pair.of(report.getExchangeRateDate(), exchangeRate == null ? new BigDecimal(1) : exchangeRate));

        }
        return rateMap;
    }

    private BigDecimal prepareBizAmount(BillBizInfo billBizInfo
            , BillMatchRule matchRule, Dimension currencyDimension, ReportData reportData, BigDecimal bizAmount) {
        //汇率转换
        Map<Long, Pair<Date, BigDecimal>> rateInfo = getRateInfo(matchRule, billBizInfo, currencyDimension, Collections.singletonList(reportData));
        Map.Entry<Long, Pair<Date, BigDecimal>> next = rateInfo.entrySet().iterator().next();
        Pair<Date, BigDecimal> value = next.getValue();
        BigDecimal rate = value.getRight();
        bizAmount = bizAmount.divide(rate);
        //金额单位
        AmountUnit amountUnit = reportData.getAmountUnit();
        bizAmount = AmountUtil.convert(
                AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()),
                AmountUnitEnum.ONE, bizAmount);
        return bizAmount;
    }

    /**
     * 控制重校验，依次遍历当前单据的上游单据，判断是否可占用
     * 占用成功：收集校验到金额，占用失败：记录错误信息并返回 false
     *
     * @param reSettlePlanRecordList 单据上游执行记录
     * @param fundPlanSystemMap      资金计划系统
     * @param matchRuleInfoMap       匹配规则 map
     * @param billHoldAmountMap      上游被占用的金额 map
     * @param rateInfoAllMap         运行时汇率信息 map
     * @return boolean, 是否校验通过
     */
    private boolean checkStrategy(ControlResult controlResult,
                                  Map<Long, BigDecimal> waitReleaseAmountMap,
                                  List<PlanExecuteRecord> reSettlePlanRecordList,
                                  Map<Long, FundPlanSystem> fundPlanSystemMap,
                                  Map<Long, BillMatchRule> matchRuleInfoMap,
                                  Map<Long, BigDecimal> billHoldAmountMap,
                                  Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap,
                                  Report report) {
        // Each record's amount is its absolute act amount through rate and unit, and the strategy
        // is loaded again for every record instead of being cached. A passing record adds its
        // amount to the hold map, so the next record is checked with it held; the first failure
        // returns false and leaves later records unchecked.
        Long reportDataId;
        // No records to re-occupy means nothing can fail.
        if (CollectionUtils.isEmpty(reSettlePlanRecordList)) {
            return true;
        }
        logger.info("开始控制策略校验，上游单据重新预占");
        //获取当前单据上游单据关联的所有报表id
        Set<Long> reportIdSet = reSettlePlanRecordList.stream().map(PlanExecuteRecord::getReportData)
                .map(ReportData::getReportId).collect(Collectors.toSet());
        // Starts empty and is filled on the first warning by getUserIds, then reused for later
        // warnings in this call.
        Map<Long, Report> reportMap = new HashMap<>(reportIdSet.size());

        for (PlanExecuteRecord planExecuteRecord : reSettlePlanRecordList) {
            logger.info("待控制策略校验执行记录:{}", planExecuteRecord);
            Long id = planExecuteRecord.getId();
            ReportData reportData = planExecuteRecord.getReportData();
            // waitReleaseAmount arrives negative from the caller (the freed amounts), while
            // holdAmount is what earlier records of this bill have re-occupied.
            reportDataId = reportData.getId();

            //获取当前待释放的金额
            BigDecimal waitReleaseAmount = getAmount(waitReleaseAmountMap, reportDataId);
            //获取当前已被校验到的金额
            BigDecimal holdAmount = billHoldAmountMap.getOrDefault(reportDataId, BigDecimal.ZERO);
            //当前报表数据期间维度值
            Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            //单据匹配规则
            BillMatchRule billMatchRule = matchRuleInfoMap.get(id);
            //资金计划系统
            Long systemId = planExecuteRecord.getSystemId();
            FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
            Dimension currencyDimension = fundPlanSystem.getMainDimList()
                    .stream()
                    .filter(dimension -> dimension.getDimType() == DimensionType.CURRENCY)
                    .findFirst().get();
            String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(),
                    planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());
            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                if (CollectionUtils.isNotEmpty(planExecuteRecord.getMatchedReportDataList())) {
                    rateInfoMap = getRateInfo(billMatchRule, billBizInfo, currencyDimension, planExecuteRecord.getMatchedReportDataList());
                }
                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }

            Map<Long, Pair<Date, BigDecimal>> rateInfo = rateInfoAllMap.get(rateInfoAllMapKey);
            // The absolute amount is used, so a record whose amount came from a release of -300
            // checks 300; the rate and date are also stamped on the record.
            BigDecimal realAmount = getRealAmountAndSetRateInfo(rateInfo, planExecuteRecord.getActAmount().abs(), reportData, planExecuteRecord);
            Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
            //当前期间维度值
            PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();
            //当前数据组织维度值
            Long currOrgMemberId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
            // The strategy comes from the report row's organization, and the template from the
            // report of the cancelled write passed by the caller.
            FpmOperateResult<ControlParamResultDTO> resultDTOFpmOperateResult = controlService.checkByStrategy(ControlParamDTO.builder()
                    .controlStrategy(controlRepo.loadStrategy(fundPlanSystem.getId(), currPeriodMember.getPeriodTypeId(), currOrgMemberId, true))
                    .billBizInfo(billBizInfo)
                    .realAmount(realAmount)
                    .waitReleaseAmount(waitReleaseAmount)
                    .holdAmount(holdAmount)
                    .currPeriodMember(currPeriodMember)
                    .reportData(reportData)
                    .relReportDataList(planExecuteRecord.getMatchedReportDataList())
                    .fundPlanSystem(fundPlanSystem)
                    .accurateMatch(planExecuteRecord.getAccurateMatch())
                    .matchedDimensions(getMatchedDimensions(planExecuteRecord, fundPlanSystem))
                    .template(report.getTemplate()).build());

            if (resultDTOFpmOperateResult.isSuccess()) {
                ControlParamResultDTO result = resultDTOFpmOperateResult.getData();
                if (!result.isSuccess()) {
                    logger.info("业务单据类型：{}，业务单据编号：{} 执行控制检查失败，失败原因：{}", billBizInfo.getEntityType(), billBizInfo.getBillNo(), result.getErrorMessageList());
                    // The error text is rebuilt from each error detail: the upstream bill number,
                    // the dimension name, the available balance and the amount to re-occupy.
                    String amountFormat = result.getErrorMessageList(errorMessage -> ResManager.loadKDString("本单据取消预占额度后，对应上游单据【%s】" +
                                    "重新预占额度不足，【%s】的资金计划余额为【%s】，本次需预占【%s】", "ControlBizService_20",
                            "tmc-fpm-business", errorMessage.getBillNo(), errorMessage.getDimensionName(),
                            errorMessage.getAmountFormat(errorMessage.getAvailableAmount()),
                            errorMessage.getAmountFormat(errorMessage.getRealAmount())))
                            .stream().collect(Collectors.joining(";"));
                    controlResult.addErrMsg(billBizInfo.getBillId(), amountFormat);
                    //校验失败
                    return false;
                } else {
                    //控制校验通过，余额预警时发消息提醒
                    if (result.isWarn()) {
                        logger.info("业务单据类型：{}，业务单据编号：{} 余额预警", billBizInfo.getEntityType(), billBizInfo.getBillNo(), result.getWarnMessageList());
                        Set<Long> userIds = getUserIds(reportMap, reportIdSet, reportData.getReportId());
                        MessageHelper.sendMessage(MessageParam.builder()
                                .userIds(userIds)
                                .content(result.getWarnMessageList().stream().collect(Collectors.joining(";")))
                                .title(ResManager.loadKDString("资金计划可用余额不足提醒，请尽快查看和处理。", "ControlBizService_21",
                                        "tmc-fpm--business"))
                                .tag(ResManager.loadKDString("资金计划控制策略校验结果", "ControlBizService_22",
                                        "tmc-fpm--business"))
                                .formId(billBizInfo.getEntityType())
                                .pkId(billBizInfo.getBillId())
                                .warpMessage(messageInfo -> {
                                    messageInfo.setContentUrl("");
                                    return null;
                                })
                                .build());
                    }
                }
                logger.info("控制策略校验通过，将待释放掉的金额：{}进行冻结:{},将已释放的金额:{}从待释放的金额:{}中减掉", realAmount, billHoldAmountMap,
                        realAmount, waitReleaseAmountMap);
                //将冻结金额放到map中，供下个上游单据使用
                addAmount(billHoldAmountMap, reportDataId, realAmount);
                // Only the hold map changes on a pass: a re-occupied 300 raises this report data's
                // hold by 300 for the next record.
                continue;
            }
            String errorMessage = resultDTOFpmOperateResult.getMessageList()
                    .stream().collect(Collectors.joining(";"));
            logger.info(errorMessage);
            controlResult.addErrMsg(billBizInfo.getBillId(), errorMessage);
            logger.info("执行记录:{},控制策略校验失败", id);
            return false;
        }
        // All records passed.
        return true;
    }

    /**
     * 获取预算匹配信息
     *
     * @param planExecuteRecord 执行记录
     * @param fundPlanSystem    资金计划系统
     * @return java.util.Collection<kd.tmc.fpm.business.domain.model.dimension.Dimension> 匹配维度
     */
    private Collection<Dimension> getMatchedDimensions(PlanExecuteRecord planExecuteRecord, FundPlanSystem fundPlanSystem) {
        // Builds the dimensions treated as matched: detail dimension ids become bare Dimension
        // objects with only type and id, while float ids are resolved among the system's main
        // dimensions and ids not found there are dropped.
        Collection<Dimension> matchedDimensions = new ArrayList<>(16);
        // 获取明细匹配维度
        List<Long> detailMatchedDimIdS = planExecuteRecord.getDetailMatchedDimIdS();
        if (CollectionUtils.isNotEmpty(detailMatchedDimIdS)) {
            matchedDimensions.addAll(detailMatchedDimIdS.stream().map(dimensionId -> getDimension(DimensionType.DETAILDIM, dimensionId)).collect(Collectors.toList()));
        }

        List<Long> floatMatchedDimIdS = planExecuteRecord.getFloatMatchedDimIdS();
        if (CollectionUtils.isEmpty(floatMatchedDimIdS)) {
            return matchedDimensions;
        }
        for (Long dimId : floatMatchedDimIdS) {
            List<Dimension> mainDimList = fundPlanSystem.getMainDimList();
            Optional<Dimension> dimensionOptional = mainDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), dimId)).findAny();
            if (dimensionOptional.isPresent()) {
                Dimension dimension = dimensionOptional.get();
                matchedDimensions.add(dimension);
            }
        }
        return matchedDimensions;
    }

    /**
     * A Dimension carrying only type and id; its other fields keep their defaults.
     */
    private Dimension getDimension(DimensionType dimensionType, Long dimensionId) {
        Dimension dimension = new Dimension();
        dimension.setDimType(dimensionType);
        dimension.setId(dimensionId);
        return dimension;
    }

    /**
     * Returns the auditor and informant of a report for warning messages. A null map gives none;
     * an empty map is filled once with every report in reportIdSet plus this one; later calls only
     * read the map, so a report not loaded then yields an empty set.
     */
    private Set<Long> getUserIds(Map<Long, Report> reportMap, Set<Long> reportIdSet, Long reportId) {
        if (Objects.isNull(reportMap)) {
            return Collections.emptySet();
        }
        if (reportMap.size() == 0) {
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedAuditErId(true);
            reportNeedPropDTO.setNeedInformantErId(true);
            reportIdSet.add(reportId);
            List<Report> reports = repository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            if (CollectionUtils.isEmpty(reports)) {
                return Collections.emptySet();
            }
            Map<Long, Report> reportIdMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
            reportMap.putAll(reportIdMap);
        }
        Report report = reportMap.get(reportId);
        if (Objects.isNull(report)) {
            return Collections.emptySet();
        }
        // When the auditor is also the informant the set holds one id.
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(report.getAuditErId());
        userIds.add(report.getInformantErId());
        return userIds;
    }

    /**
     * Converts an act amount to the report's currency and unit: a null amount gives zero, a null
     * rate map returns the amount untouched (no unit conversion either), and a map without this
     * report applies only the unit conversion. When a record is passed, the rate and date used are
     * stamped on it.
     */
    private BigDecimal getRealAmountAndSetRateInfo(Map<Long, Pair<Date, BigDecimal>> rateInfoMap, BigDecimal actAmount,
                                                   ReportData reportData, PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(actAmount)) {
            return BigDecimal.ZERO;
        }
        if (Objects.isNull(rateInfoMap)) {
            return actAmount;
        }
        Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
        if (rateInfo != null) {
            // 100 at rate 7.1 becomes 710 before the unit step.
            actAmount = rateInfo.getRight().multiply(actAmount);
            if (Objects.nonNull(planExecuteRecord)) {
                planExecuteRecord.setRate(rateInfo.getRight());
                planExecuteRecord.setRateDate(rateInfo.getLeft());
            }
        }
        AmountUnit amountUnit = reportData.getAmountUnit();
        //金额单位转换
        BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()),
                actAmount);
        return realAmount;
    }

    /**
     * Read-through cache: loads a system once and stores it in the caller's map.
     */
    private FundPlanSystem getFundPlanSystem(Long systemId, Map<Long, FundPlanSystem> fundPlanSystemMap) {
        FundPlanSystem fundPlanSystem = fundPlanSystemMap.get(systemId);
        if (Objects.isNull(fundPlanSystem)) {
            fundPlanSystem = dimRepo.loadSystem(systemId);
            fundPlanSystemMap.put(systemId, fundPlanSystem);
        }
        return fundPlanSystem;
    }

    /**
     * Loads a bill set's records and keeps live ones with the given status and operation type that
     * pass the predicate, sorted by the comparator or by bill id by default. An empty bill list,
     * no records or no survivors give an immutable empty list.
     */
    private List<PlanExecuteRecord> getPlanExecuteRecord(List<Long> billIdList, String entityType,
                                                         PlanExecuteOpType planExecuteOpType,
                                                         PlanExecuteStatus planExecuteStatus,
                                                         String version,
                                                         Comparator<PlanExecuteRecord> comparator,
                                                         Predicate<PlanExecuteRecord> predicate) {
        // An empty bill list returns before any repository call.
        if (CollectionUtils.isEmpty(billIdList)) {
            return Collections.emptyList();
        }
        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(billIdList, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return Collections.emptyList();
        }
        // A null predicate accepts every record.
        if (Objects.isNull(predicate)) {
            predicate = planExecuteRecord -> true;
        }
        planExecuteRecords = planExecuteRecords.stream().filter(item -> item.getDeleteStatus() == false && item.getExecuteStatus() == planExecuteStatus
                && item.getExecuteOpType() == planExecuteOpType).filter(predicate::test).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return Collections.emptyList();
        }
        // sorted is stable, so records of one bill keep the repository's order.
        comparator = comparator == null ? Comparator.comparing(ControlBizService::comparePlanExecuteRecord) : comparator;
        return planExecuteRecords.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Sort key for the default order; keeping a bill's records together is what
     * cancelPreOccupyAmountPrepare's bill-change tracking needs.
     */
    private static Long comparePlanExecuteRecord(PlanExecuteRecord executeRecord) {
        return executeRecord.getBillBizInfo().getBillId();
    }

    /**
     * Loads records related to the given records, keeps live ones of one operation type and groups
     * them by the id they relate to; nothing related gives an immutable empty map.
     */
    private Map<Long, List<PlanExecuteRecord>> getRelatePlanExecuteRecordMap(List<PlanExecuteRecord> planExecuteRecords, PlanExecuteOpType planExecuteOpType) {
        List<Long> ids = planExecuteRecords.stream().map(PlanExecuteRecord::getId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        List<PlanExecuteRecord> relatePlanExecuteRecordList = controlRepo.loadRelatePlanExecuteRecord(ids);
        if (CollectionUtils.isEmpty(relatePlanExecuteRecordList)) {
            return Collections.emptyMap();
        }
        Map<Long, List<PlanExecuteRecord>> collect = relatePlanExecuteRecordList.stream()
                .filter(record -> record.getDeleteStatus() == false)
                .filter(planExecuteRecord -> planExecuteRecord.getExecuteOpType() == planExecuteOpType)
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));
        return collect;
    }

    /**
     * Maps each deletion record id to the record its relateRecordId points at; deletion 11
     * relating to write 5 gives {11: write 5}. Two records relating to the same id make toMap
     * throw IllegalStateException.
     */
    private Map<Long, PlanExecuteRecord> getWaitPlanExecuteRecordMap(List<PlanExecuteRecord> planExecuteRecords) {
        //获取源预占的map映射
        Map<Long, Long> waitRecordToRecordIdMap = planExecuteRecords.stream().collect(Collectors.toMap(PlanExecuteRecord::getRelateRecordId, PlanExecuteRecord::getId));
        List<PlanExecuteRecord> executeRecords = controlRepo.loadPlanExecuteRecords(new ArrayList<>(waitRecordToRecordIdMap.keySet()));
        return
                executeRecords.stream()
                        .collect(Collectors.toMap(record -> waitRecordToRecordIdMap.get(record.getId()), Function.identity()));
    }

    /**
     * Clones each passing write into a PRE_OCCUPY_DELETE record in INITIALIZE status with a fresh
     * id, the given version and operation name, and a relateRecordId back to the write, then saves
     * them all at once; cancelPreOccupyAmount later loads these.
     */
    private void relateAndAddPlanExecuteRecords(String version, List<PlanExecuteRecord> planExecuteRecords, String opName) {
        List<PlanExecuteRecord> cancelRecordList = new ArrayList<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            PlanExecuteRecord cancelRecord = planExecuteRecord.clone();
            cancelRecord.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
            cancelRecord.setExecuteDate(DateUtils.getCurrentDate());
            cancelRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_DELETE);
            cancelRecord.setVersion(version);
            cancelRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
            cancelRecord.setBizOpName(opName);
            cancelRecord.setRelateRecordId(planExecuteRecord.getId());
            cancelRecordList.add(cancelRecord);
        }
        logger.info("开始保存预占数删除记录：{}", cancelRecordList);
        controlRepo.savePlanExecuteRecord(cancelRecordList);
    }

    /**
     * Maps each record id to its bill match rule. Rules are loaded once for all rule ids; if a
     * record id repeats, the rule stored first for it is kept.
     */
    private Map<Long, BillMatchRule> getMatchRuleInfoMap(List<PlanExecuteRecord> planExecuteRecords) {
        // 根据匹配规则id查询匹配规则信息
        List<BillMatchRule> billMatchRuleList = controlRepo.loadBillMatchRule(planExecuteRecords.stream()
                .map(PlanExecuteRecord::getMatchRuleId)
                .collect(Collectors.toList()));
        // toMap on rule ids, so the repository is expected to return each rule once.
        Map<Long, BillMatchRule> billMatchRuleMap = billMatchRuleList.stream()
                .collect(Collectors.toMap(BillMatchRule::getId, Function.identity()));

        // 内存匹配
        Map<Long, BillMatchRule>  matchRuleMap = new HashMap<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            Long id = planExecuteRecord.getId();
            Long matchRuleId = planExecuteRecord.getMatchRuleId();

            BillMatchRule billMatchRule = matchRuleMap.getOrDefault(id, billMatchRuleMap.get(matchRuleId));
            matchRuleMap.put(id,billMatchRule);
        }
        return matchRuleMap;
    }

    /**
     * Stamps rate and rate date on release records that have matched report data; records without
     * it are left as they are. The rate cache is rebuilt per record list, so it is shared only
     * among releases of the same write.
     */
    private void setRateInfoForRelateRecord(Map<Long, List<PlanExecuteRecord>> relateRecordMap, Map<Long, BillMatchRule> matchRuleInfoMap, Map<Long, FundPlanSystem> fundPlanSystemMap) {

        for (List<PlanExecuteRecord> recordList : relateRecordMap.values()) {
            Map<String, Map<Long, Pair<Date,BigDecimal>>> rateInfoAllMap = new HashMap<>();

            for (PlanExecuteRecord planExecuteRecord : recordList) {
                List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
                if (CollectionUtils.isEmpty(matchedReportDataList)) {
                    continue;
                }

                Long id = planExecuteRecord.getId();
                Long systemId = planExecuteRecord.getSystemId();
                FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
                BillMatchRule billMatchRule = matchRuleInfoMap.get(id);

                //获取币种维度
                Dimension currencyDimension = fundPlanSystem.getMainDimList().stream()
                        .filter(dimension -> dimension.getDimType() == DimensionType.CURRENCY)
                        .findFirst()
                        .get();

                String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(), planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());

                if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                    Map<Long,Pair<Date,BigDecimal>> rateInfoMap = null;

                    //调用通用的获取汇率的方法
                    rateInfoMap = getRateInfo(billMatchRule, planExecuteRecord.getBillBizInfo(), currencyDimension, matchedReportDataList);

                    rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
                }

                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
                if (Objects.isNull(rateInfoMap)) {
                    //无需查询汇率
                    continue;
                }
                ReportData reportData = planExecuteRecord.getReportData();
                Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
                if (Objects.nonNull(rateInfo)) {
                    planExecuteRecord.setRate(rateInfo.getRight());
                    planExecuteRecord.setRateDate(rateInfo.getLeft());
                }


            }
        }
    }

    /**
     * Adds every entry of singleMap into summaryMap; {7:100} plus {7:50, 8:20} gives {7:150,
     * 8:20}. A null or empty source changes nothing.
     */
    private void summaryAmount(Map<Long, BigDecimal> summaryMap, Map<Long, BigDecimal> singleMap) {
        if (Objects.isNull(summaryMap) || Objects.isNull(singleMap) || singleMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, BigDecimal> entry : singleMap.entrySet()) {
            Long reportDataId = entry.getKey();
            BigDecimal amount = entry.getValue();
            addAmount(summaryMap, reportDataId, amount);
        }
    }

    /**
     * Adds to the value under the key, starting from zero when absent.
     */
    private void addAmount(Map<Long, BigDecimal> map, Long reportDataId, BigDecimal amount) {
        BigDecimal decimal = map.getOrDefault(reportDataId, BigDecimal.ZERO);
        decimal = decimal.add(amount);
        map.put(reportDataId, decimal);
    }

    /**
     * Zero when the report data has no amount yet.
     */
    private BigDecimal getAmount(Map<Long, BigDecimal> map, Long reportDataId) {
        return map.getOrDefault(reportDataId, BigDecimal.ZERO);
    }

    /**
     * Builds, per bill, the release records still needed for its pre-occupations. Live successful
     * PRE_OCCUPY_WRITE and PRE_OCCUPY_RELEASE records of the bill's configured systems are grouped
     * by bill and type, earlier releases are grouped per original write, and writes whose amount
     * does not exceed what was released are dropped. Each remaining write is cloned into a
     * PRE_OCCUPY_RELEASE record in INITIALIZE status with originalRecordId pointing back at it and
     * a negative amount; bills with nothing to release are absent from the map.
     */
    private Map<Long, List<PlanExecuteRecord>> checkIfNeedRelease(Map<Long, Set<Long>> billSystemSetMap, String entityTYpe, String version) {
        List<Long> billIdList = new ArrayList<>(billSystemSetMap.keySet());
        if (CollectionUtils.isEmpty(billIdList)) {
            logger.info("传入参数为空，不需要释放预占记录");
            return Collections.emptyMap();
        }
        // 获取预占和释放预占的执行记录
        Set<PlanExecuteOpType> filter = new HashSet<>(4);
        filter.add(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        filter.add(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        // No version is given, so releases made under earlier versions count.
        List<PlanExecuteRecord> recordList = controlRepo.loadPlanExecuteRecord(billIdList, entityTYpe, null);

        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("单据ids:{}，不存在执行数记录，不需要释放预占记录", billIdList);
            return Collections.emptyMap();
        }

        //过滤和分组
        Map<Long, List<PlanExecuteRecord>> typeListMap = recordList.stream()
                .filter(record -> !record.getDeleteStatus())
                .filter(record -> record.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL)
                .filter(record -> filter.contains(record.getExecuteOpType()))
                .filter(record -> {
                    // Only systems still configured for release on the record's bill are kept;
                    // records are loaded by this map's bill ids, so each record's bill is expected
                    // to be a key.
                    Set<Long> systemIds = billSystemSetMap.get(record.getBillBizInfo().getBillId());
                    return systemIds.contains(record.getSystemId());
                })
                .collect(Collectors.groupingBy(record -> record.getBillBizInfo().getBillId()));

        Map<Long, Map<PlanExecuteOpType, List<PlanExecuteRecord>>> billOpRecordListMap = typeListMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().collect(Collectors.groupingBy(PlanExecuteRecord::getExecuteOpType))));

        Map<Long, List<PlanExecuteRecord>> billReleaseRecordListMap = new HashMap<>(billIdList.size());

        for (Map.Entry<Long, Map<PlanExecuteOpType, List<PlanExecuteRecord>>> entry : billOpRecordListMap.entrySet()) {
            Long billId = entry.getKey();
            Map<PlanExecuteOpType, List<PlanExecuteRecord>> opRecordListMap = entry.getValue();
            // A bill with releases but no writes has nothing to release.
            if (Objects.isNull(opRecordListMap) || opRecordListMap.isEmpty() || CollectionUtils.isEmpty(opRecordListMap.get(PlanExecuteOpType.PRE_OCCUPY_WRITE))) {
                logger.info("单据id:{}，不存在有效的预占记录，不需要释放预占记录", billId);
                continue;
            }

            // 需要释放预占的执行记录
            List<PlanExecuteRecord> releaseRecordList = billReleaseRecordListMap.getOrDefault(billId, new ArrayList<>(8));

            List<PlanExecuteRecord> executeRecords = opRecordListMap.get(PlanExecuteOpType.PRE_OCCUPY_WRITE);
            Map<Long, PlanExecuteRecord> preWriteRecordMap = executeRecords.stream().collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));
            List<PlanExecuteRecord> releaseExecuteRecords = opRecordListMap.get(PlanExecuteOpType.PRE_OCCUPY_RELEASE);

            //2、计算剩余的释放预占金额
            Map<Long, RelateRecord> relateRecordMap = new HashMap<>(8);

            // 有预占执行记录和已释放过的预占执行记录
            if (!CollectionUtils.isEmpty(releaseExecuteRecords)) {
                // Every earlier release of the same original write joins one RelateRecord, whose
                // total is compared below.
                for (PlanExecuteRecord releaseExecuteRecord : releaseExecuteRecords) {
                    Long originalRecordId = releaseExecuteRecord.getOriginalRecordId();
                    PlanExecuteRecord originalPlanExecuteRecord = preWriteRecordMap.get(originalRecordId);
                    RelateRecord relateRecord = relateRecordMap.get(originalRecordId);
                    if (Objects.isNull(relateRecord)) {
                        relateRecord = new RelateRecord(releaseExecuteRecord, originalPlanExecuteRecord);
                        relateRecordMap.put(originalRecordId, relateRecord);
                    } else {
                        relateRecord.addRelateRecord(releaseExecuteRecord);
                    }
                }
            }

            //如果单据的预占执行记录，实际金额小于等于已释放过的预占金额，则不需要释放预占记录
            Set<Long> filterRecordIds = new HashSet<>(4);
            for (RelateRecord relateRecord : relateRecordMap.values()) {
                PlanExecuteRecord originalRecord = relateRecord.getOriginalRecord();
                // A write counts as fully released when its amount is not greater than the
                // RelateRecord total.
                if (originalRecord.getActAmount().compareTo(relateRecord.getRealAmount()) > 0) {
                    continue;
                }

                Long originalRecordId = originalRecord.getId();
                logger.info("业务单据:{},的预占记录id：{},预占金额：{}已完全释放，释放记录id：{}", billId, originalRecordId,originalRecord.getActAmount(), relateRecord.getRelateRecordList().stream().map(PlanExecuteRecord::getId).collect(Collectors.toList()));
                filterRecordIds.add(originalRecordId);
            }

            List<PlanExecuteRecord> planExecuteRecords = executeRecords.stream().filter(record -> !filterRecordIds.contains(record.getId())).collect(Collectors.toList());

            logger.info("待释放的预占记录：{}", planExecuteRecords);
            //3、生成释放记录
            for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
                Long id = planExecuteRecord.getId();
                RelateRecord relateRecord = relateRecordMap.get(id);
                PlanExecuteRecord releaseRecord = planExecuteRecord.clone();
                releaseRecord.setOriginalRecordId(id);
                releaseRecord.setVersion(version);
                releaseRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
                releaseRecord.setDeleteStatus(false);
                releaseRecord.setExecuteDate(new Date());
                releaseRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
                // With no earlier release the whole write is released: 300 becomes -300.
                if (Objects.isNull(relateRecord)) {
                    releaseRecord.setActAmount(releaseRecord.getActAmount().negate());
                } else {
                    BigDecimal realAmount = relateRecord.getRealAmount();
                    // With earlier releases, the release cancels what is left: the write's actual
                    // amount less the amount its related releases gave back, negated. For example,
                    // a write of 300 of which 100 was released yields a release of -200.
                    releaseRecord.setActAmount(planExecuteRecord.getActAmount().subtract(realAmount).negate());
                }
                releaseRecordList.add(releaseRecord);
                // The bill's list enters the map only when its first release is added.
                if (!billReleaseRecordListMap.containsKey(billId)) {
                    billReleaseRecordListMap.put(billId, releaseRecordList);
                }
            }
        }
        return billReleaseRecordListMap;
    }

    /**
     * Adds to a deletion DTO one nested DTO per release record of the write being deleted, each
     * with its report data, rates and amount converted to the report's unit. Nothing is added when
     * there is no related write or it has no releases.
     */
    private void setReleaseRecordRelateInfo(CancelPreOccAmountParamDTO cancelPreOccAmountParamDTO, PlanExecuteRecord relateRecord, Map<Long, List<PlanExecuteRecord>> releaseRecordMap, Map<Long, FundPlanSystem> fundPlanSystemMap, Map<Long, BillMatchRule> matchRuleInfoMap) {
        if (Objects.isNull(relateRecord)) {
            return;
        }
        // 获取需要的执行记录
        List<PlanExecuteRecord> releaseRecord = releaseRecordMap.entrySet().stream().filter(entry -> relateRecord.getId().equals(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());
        // The releases stored under this write's id are the only ones selected.
        if (CollectionUtils.isEmpty(releaseRecord)) {
            return;
        }

        List<CancelPreOccAmountParamDTO> releaseParam = cancelPreOccAmountParamDTO.getReleaseParam();
        if (CollectionUtils.isEmpty(releaseParam)) {
            releaseParam = new ArrayList<>(releaseRecord.size());
            cancelPreOccAmountParamDTO.setReleaseParam(releaseParam);
        }

        // Rate cache local to this one deletion.
        Map<String, Map<Long, Pair<Date,BigDecimal>>> rateInfoAllMap = new HashMap<>();

        // 每个执行记录生成一个CancelPreOccAmountParamDTO，设置汇率信息
        for (PlanExecuteRecord planExecuteRecord : releaseRecord) {
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            Long systemId = planExecuteRecord.getSystemId();
            Long id = planExecuteRecord.getId();

            CancelPreOccAmountParamDTO paramDTO = new CancelPreOccAmountParamDTO();
            paramDTO.setPlanExecuteRecord(planExecuteRecord);
            paramDTO.setBillBizInfo(billBizInfo);
            ReportData reportData = planExecuteRecord.getReportData();
            paramDTO.setReportData(reportData);
            paramDTO.setReportDataList(reportDataList);

            FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);

            // 设置汇率信息
            // 1、获取币种维度
            Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);

            BillMatchRule billMatchRule = matchRuleInfoMap.get(id);

            //2、匹配规则和币种、计算汇率的方式和业务单据维度，生成作为汇率缓存的key
            String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(), planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());

            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long,Pair<Date,BigDecimal>> rateInfoMap = null;

                //调用通用的获取汇率的方法
                rateInfoMap = getRateInfo(billMatchRule, billBizInfo, currencyDimension, reportDataList);

                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }

            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
            if (Objects.nonNull(rateInfoMap)) {
                //将获取对账的汇率信息转为<ID，汇率>类型
                Map<Long, BigDecimal> rateInfo = rateInfoMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, o1 -> o1.getValue().getValue()));
                paramDTO.setRateInfo(rateInfo);
            }

            BigDecimal actAmount = planExecuteRecord.getActAmount();
            //将执行记录的实际金额按报表金额单位换算
            AmountUnit amountUnit = reportData.getAmountUnit();
            BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);
            paramDTO.setPreOccupyAmount(realAmount);

            releaseParam.add(paramDTO);
        }

    }

    /**
     * For each write id, turns its release records into RelateRecord groups, one per original
     * record the releases returned; originals are loaded in one batch. Releases with no original
     * id are skipped, and the result maps write id to its list of groups.
     */
    private Map<Long, List<RelateRecord>> getRelateRecordMap(Map<Long, List<PlanExecuteRecord>> relateRecordMap) {
        if (Objects.isNull(relateRecordMap) || relateRecordMap.isEmpty()) {
            return Collections.emptyMap();
        }

        //1.批量加载原预占记录
        List<Long> originalRecordIdList = relateRecordMap.values().stream()
                .flatMap(Collection::stream)
                .map(PlanExecuteRecord::getOriginalRecordId)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toList());
        List<PlanExecuteRecord> recordList = controlRepo.loadPlanExecuteRecords(originalRecordIdList);
        Map<Long, PlanExecuteRecord> originalRecordMap = recordList.stream()
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));

        //2.组装预占记录和释放记录的关系
        Map<Long, Map<Long, RelateRecord>> recordIdRelateRecordMap = new HashMap<>(relateRecordMap.size());
        for (Map.Entry<Long, List<PlanExecuteRecord>> entry : relateRecordMap.entrySet()) {
            Long recordId = entry.getKey();
            List<PlanExecuteRecord> planExecuteRecordList = entry.getValue();

            Map<Long, RelateRecord> recordMap = recordIdRelateRecordMap.get(recordId);
            if(Objects.isNull(recordMap)) {
                recordMap = new HashMap<>(planExecuteRecordList.size());
                recordIdRelateRecordMap.put(recordId,recordMap);
            }

            for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
                Long originalRecordId = planExecuteRecord.getOriginalRecordId();
                // Without an original id there is nothing to group by.
                if (EmptyUtil.isEmpty(originalRecordId)){
                    continue;
                }

                // The first release of an original creates the group; later ones are added to it.
                RelateRecord relateRecord = recordMap.get(originalRecordId);
                if (Objects.isNull(relateRecord)) {
                    relateRecord = new RelateRecord(planExecuteRecord, originalRecordMap.get(originalRecordId));
                    recordMap.put(originalRecordId,relateRecord);
                }else {
                    relateRecord.addRelateRecord(planExecuteRecord);
                }
            }
        }

        return recordIdRelateRecordMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().values().stream().collect(Collectors.toList())));
    }

	/**
	 * 汇总各执行记录的实占、预占金额，并收集汇率信息
	 */
	private void fillDto(CanceleRealAmountParamDTO paramDTO, Map<Long, FundPlanSystem> fundPlanSystemMap,
						 Map<Long, BillMatchRule> matchRuleInfoMap) {
		// For each cancel entry, totals amounts by record id for the write being cancelled and
		// each of its history lists (pre-occupations, release history, pre-occupation releases,
		// returns), and merges the report rates of all of them into the DTO. The DTO's rate map is
		// filled in place, so it must be a non-null mutable map.
		List<ExecuteNumberCancel> executeNumberCancelList = paramDTO.getExecuteNumberCancelList();
		Map<Long,BigDecimal> rateInfo = paramDTO.getRateInfo();
		// 按汇率键缓存已获取的汇率信息
		Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();

		// 遍历执行数据
		for (ExecuteNumberCancel executeNumberCancel : executeNumberCancelList) {
			PlanExecuteRecord waitReleasePlanExecuteRecord = executeNumberCancel.getWaitReleasePlanExecuteRecord();
			fillData(executeNumberCancel, waitReleasePlanExecuteRecord);
			// Rates are keyed by report id, so records on the same report write the same key
			// again.
			rateInfo.putAll(getRateInfo(fundPlanSystemMap, matchRuleInfoMap, waitReleasePlanExecuteRecord, rateInfoAllMap));
			List<PlanExecuteRecord> preRecordList = executeNumberCancel.getPreRecordList();
			for (PlanExecuteRecord preRecord : preRecordList) {
				fillData(executeNumberCancel, preRecord);
				rateInfo.putAll(getRateInfo(fundPlanSystemMap, matchRuleInfoMap, preRecord, rateInfoAllMap));
			}
			List<PlanExecuteRecord> releaseHistoryRecordList = executeNumberCancel.getReleaseHistoryRecordList();
			for (PlanExecuteRecord releaseHistoryRecord : releaseHistoryRecordList) {
				fillData(executeNumberCancel, releaseHistoryRecord);
				rateInfo.putAll(getRateInfo(fundPlanSystemMap, matchRuleInfoMap, releaseHistoryRecord, rateInfoAllMap));
			}
			List<PlanExecuteRecord> releaseRreRecordList = executeNumberCancel.getReleaseRreRecordList();
			for (PlanExecuteRecord releaseRreRecord : releaseRreRecordList) {
				fillData(executeNumberCancel, releaseRreRecord);
				rateInfo.putAll(getRateInfo(fundPlanSystemMap, matchRuleInfoMap, releaseRreRecord, rateInfoAllMap));
			}
			List<PlanExecuteRecord> factBackRecordList = executeNumberCancel.getFactBackRecordList();
			for (PlanExecuteRecord factBackRecord : factBackRecordList) {
				fillData(executeNumberCancel, factBackRecord);
				rateInfo.putAll(getRateInfo(fundPlanSystemMap, matchRuleInfoMap, factBackRecord, rateInfoAllMap));
			}
		}
		paramDTO.setRateInfo(rateInfo);

	}

	/**
	 * 获取汇率信息
	 */
	private Map<Long,BigDecimal> getRateInfo(Map<Long, FundPlanSystem> fundPlanSystemMap,
											 Map<Long, BillMatchRule> matchRuleInfoMap, PlanExecuteRecord
													 planExecuteRecord, Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap) {
		// Resolves the record's rule (by record id) and system, caches rates per rule, bill
		// currency and report, and returns report id to rate; no rates give an immutable empty
		// map.
		Long id = planExecuteRecord.getId();
		BillMatchRule billMatchRule = matchRuleInfoMap.get(id);
		FundPlanSystem fundPlanSystem = getFundPlanSystem(planExecuteRecord.getSystemId(), fundPlanSystemMap);
		Dimension dimension = fundPlanSystem.getDimList().stream().filter(item -> item.getDimType() == DimensionType
				.CURRENCY).findFirst().get();
		String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(), planExecuteRecord
				.getReportData()
				.getReportId(), dimension.getId());

		if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
			// 获取汇率并缓存
			Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
			rateInfoMap = getRateInfo(billMatchRule, planExecuteRecord.getBillBizInfo(), dimension, planExecuteRecord
					.getMatchedReportDataList());
			rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
		}
		Map<Long, Pair<Date, BigDecimal>> rateInfo = rateInfoAllMap.get(rateInfoAllMapKey);
		if (Objects.isNull(rateInfo) || rateInfo.isEmpty()) {
			return Collections.emptyMap();
		}
		return rateInfo.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue()
				.getRight()));
	}

	/**
	 * Adds a record's amount, converted from unit ONE to the report's unit without a rate, to the
	 * RecordAmount under the record's own id: WRITE and RELEASE go to the actual total,
	 * PRE_OCCUPY_WRITE and PRE_OCCUPY_RELEASE to the pre-occupation total, and other types add
	 * nothing.
	 */
	private void fillData(ExecuteNumberCancel executeNumberCancel, PlanExecuteRecord planExecuteRecord) {
		Map<Long, RecordAmount> amountMap = executeNumberCancel.getAmountMap();
		// 执行的金额
		BigDecimal actAmount = planExecuteRecord.getActAmount();
		Long id = planExecuteRecord.getId();
		ReportData reportData = planExecuteRecord.getReportData();
		AmountUnit amountUnit = reportData.getAmountUnit();
		BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class,
				amountUnit.name()), actAmount);
		// 累加执行金额
		RecordAmount recordAmount = amountMap.get(id);
		if (Objects.isNull(recordAmount)) {
			recordAmount = new RecordAmount(id);
			amountMap.put(id, recordAmount);
		}
		switch (planExecuteRecord.getExecuteOpType()) {
			// 实占执行
			case WRITE:
				// 实占返还
			case RELEASE:
				recordAmount.addActRealAmount(realAmount);
				break;
			// 预占执行
			case PRE_OCCUPY_WRITE:
				// 释放预占
			case PRE_OCCUPY_RELEASE:
				recordAmount.addPreRealAmount(realAmount);
				break;
			default:
				break;
		}
	}

	/**
	 * Expands each CANCEL record into an ExecuteNumberCancel: the write it cancels (found by
	 * relateRecordId), the records related to that write grouped by type (release history,
	 * pre-occupations, pre-occupation releases), and successful RELEASE records whose
	 * originalRecordId is the write (returns). Every record collected is also appended to
	 * executeRecords so the caller can resolve their rules.
	 */
	private List<ExecuteNumberCancel> getExecuteNumberCancelList(List<PlanExecuteRecord> planExecuteRecords,
																 List<PlanExecuteRecord> executeRecords) {
		// The cancel records themselves come first in the out list.
		executeRecords.addAll(planExecuteRecords);
		logger.info("取消实占执行记录:{}", planExecuteRecords);
		// 加载关联的待取消实占记录
		List<Long> releaseRecordIds = planExecuteRecords.stream().map(PlanExecuteRecord::getRelateRecordId)
				.collect(Collectors.toList());

		// The relateRecordIds of the cancel records are the ids of the writes to cancel; each must
		// load, since its id is read below.
		Map<Long, PlanExecuteRecord> releaseRecordMap =
				controlRepo.loadPlanExecuteRecords(releaseRecordIds).stream().collect(
						Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));

		logger.info("待取消的实占执行记录:{}", releaseRecordMap);
		// Records whose relateRecordId is one of those writes, later grouped by operation type and
		// then by that id.
		List<PlanExecuteRecord> recordList = controlRepo.loadRelatePlanExecuteRecord(releaseRecordIds);
		logger.info("待取消的实占记录关联的历史释放实占，释放预占和预占记录:{}", recordList);
		Map<PlanExecuteOpType, Map<Long, List<PlanExecuteRecord>>> executeOpTypeListMap =
				Collections.emptyMap();
		if (CollectionUtils.isNotEmpty(recordList)) {
			executeOpTypeListMap = recordList.stream()
					.collect(Collectors.groupingBy(PlanExecuteRecord::getExecuteOpType))
					.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
							entry -> entry.getValue().stream().collect(Collectors.groupingBy(
									PlanExecuteRecord::getRelateRecordId))));
		}

		// 加载原始记录的返还执行记录
		Map<Long, List<PlanExecuteRecord>> originalRecordFactBackListMap =
				getOriginalRecordListMap(releaseRecordMap.values(),
						record -> record.getExecuteOpType() == PlanExecuteOpType.RELEASE &&
								!record.getDeleteStatus() && record.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL);
		List<ExecuteNumberCancel> executeNumberCancelList = new ArrayList<>(planExecuteRecords.size());
		for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
			planExecuteRecord.getId();
			ExecuteNumberCancel executeNumberCancel = new ExecuteNumberCancel();
			executeNumberCancelList.add(executeNumberCancel);
			executeNumberCancel.setPlanExecuteRecord(planExecuteRecord);
			PlanExecuteRecord waitReleaseRecord = releaseRecordMap.get(planExecuteRecord.getRelateRecordId());
			executeNumberCancel.setWaitReleasePlanExecuteRecord(waitReleaseRecord);
			executeRecords.add(waitReleaseRecord);
			if (Objects.isNull(executeOpTypeListMap)) {
				continue;
			}
			// 找出待取消实占记录的释放历史记录
			Long waitReleaseRecordId = waitReleaseRecord.getId();
			// Missing groups give empty lists, so every list on the entry is set.
			Map<Long, List<PlanExecuteRecord>> releaseMap = executeOpTypeListMap.getOrDefault(
					PlanExecuteOpType.RELEASE, Collections.emptyMap());
			List<PlanExecuteRecord> releaseList = releaseMap.getOrDefault(waitReleaseRecordId,
					Collections.emptyList());
			logger.info("当前取消实占执行记录：{}，释放的历史实占记录：{}", planExecuteRecord, releaseList);
			executeNumberCancel.setReleaseHistoryRecordList(releaseList);
			executeRecords.addAll(releaseList);
			// 找出待取消实占记录的预占记录
			Map<Long, List<PlanExecuteRecord>> preWriteMap =
					executeOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_WRITE, Collections.emptyMap());
			List<PlanExecuteRecord> preList =
					preWriteMap.getOrDefault(waitReleaseRecordId, Collections.emptyList());
			executeNumberCancel.setPreRecordList(preList);
			logger.info("当前取消实占执行记录：{}，预占记录：{}", planExecuteRecord, preList);
			executeRecords.addAll(preList);

			// 找出待取消实占预占记录的释放预占记录
			Map<Long, List<PlanExecuteRecord>> preReleaseMap =
					executeOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_RELEASE, Collections.emptyMap());
			List<PlanExecuteRecord> preRelease =
					preReleaseMap.getOrDefault(waitReleaseRecordId, Collections.emptyList());
			executeNumberCancel.setReleaseRreRecordList(preRelease);
			logger.info("当前取消实占执行记录：{}，释放预占记录：{}", planExecuteRecord, preRelease);
			executeRecords.addAll(preRelease);

			// 找到当前实占记录有关的执行返还记录
			List<PlanExecuteRecord> factBackRecordList =
					originalRecordFactBackListMap.getOrDefault(waitReleaseRecordId, Collections.emptyList());
			// Returns are found through originalRecordId, the link that release records from
			// releaseRealAmountPrepare carry, rather than through relateRecordId.
			executeNumberCancel.setFactBackRecordList(factBackRecordList);
			executeRecords.addAll(factBackRecordList);
		}
		return executeNumberCancelList;
	}

	/**
	 * 通过不为空的原始记录id，获取到原始记录所有符合条件的记录
	 *
	 * @param planExecuteRecords 执行记录列表
	 * @param predicate          记录的筛选条件
	 * @return 原始记录id到对应的执行记录映射
	 */
	private Map<Long, List<PlanExecuteRecord>> getOriginalRecordListMap(Collection<PlanExecuteRecord> planExecuteRecords
			, Predicate<PlanExecuteRecord> predicate) {
		// The given records are keyed by their own id: the records to find are those whose
		// originalRecordId is one of them.
		Map<Long, PlanExecuteRecord> collect = planExecuteRecords.stream()
				.collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));
		if (Objects.isNull(collect) || collect.isEmpty()) {
			return Collections.emptyMap();
		}
		// They are found among all live records of the same bills, filtered and grouped by their
		// originalRecordId. An empty key set returns early, so the repository is never called with
		// an empty list.
		List<Long> billIds = planExecuteRecords.stream().map(record -> record.getBillBizInfo().getBillId())
				.distinct().collect(Collectors.toList());
		// The entity type is taken from the first record, so all given records are expected to
		// share it.
		return controlRepo.loadPlanExecuteRecord(billIds, planExecuteRecords.iterator().next().getBillBizInfo()
						.getEntityType(), null).stream()
				.filter(record -> collect.containsKey(record.getOriginalRecordId()))
				.filter(predicate::test)
				.collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
	}


	/**
	 * Gives every id the same message.
	 */
	private void addErrMsg(ControlResult controlResult, Collection<Long> failedIdList, String errorMessage) {
		for (Long id : failedIdList) {
			controlResult.addErrMsg(id, errorMessage);
		}
	}

	/**
	 * 获取匹配数据出参
	 *
	 * @param systemMap                  加载后的体系数据
	 * @param executeRecordBizAddParamLst 执行记录信息
	 */
	private FpmOperateResult<List<MatchDataResultDTO>> getMatchedDataResult(Map<Long, FundPlanSystem> systemMap, List<ExecuteRecordBizAddParamDTO> executeRecordBizAddParamLst) {
		// Builds one match request per record parameter, with its system's dimensions, reporting
		// organization and uniqueId; systems missing from the map are loaded and stored on the
		// way.
		List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(executeRecordBizAddParamLst.size());
		for (ExecuteRecordBizAddParamDTO executeRecordBizAddParam : executeRecordBizAddParamLst) {
			BillBizInfo billBizInfo = executeRecordBizAddParam.getBillBizInfo();
			BillMatchRule matchRule = executeRecordBizAddParam.getMatchRule();
			FundPlanSystem system = getFundPlanSystem(matchRule.getSystemId(), systemMap);
			List<Dimension> dimList = system.getDimList();
			MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
			matchParamDTO.setBillBizInfo(billBizInfo);
			matchParamDTO.setMatchRule(matchRule);
			matchParamDTO.setDimensionList(dimList);
			matchParamDTO.setReportOrgId(executeRecordBizAddParam.getReportOrgId());
			matchParamDTO.setUniqueId(executeRecordBizAddParam.getUniqueId());
			matchParamDTOS.add(matchParamDTO);
		}
		logger.info("开始调用匹配服务");
		FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = controlMatchService.getMatchedData(
				matchParamDTOS);
		return matchedDataResult;
	}

	/**
	 * 根据执行类型进行日志打印和参数过滤
	 *
	 * @param paramDTOs 执行业务过程中需要日志信息的参数列表
	 * @param planExecuteOpType 执行类型
	 * @return 返回带单据id及其绑定的体系集合
	 */
	private Map<Long,Set<Long>> filterByCheckConfig(List<ControlExcuteServiceLogParamDTO> paramDTOs,
													PlanExecuteOpType planExecuteOpType) {
		// Maps each bill id to the systems of its parameters that have a timing configured for the
		// operation type, and removes bills left with no system. Bill 1 with systems 10 and 20
		// where only 10 is configured gives {1:[10]}. Unconfigured parameters are logged by type.
		if (CollectionUtils.isEmpty(paramDTOs)) {
			return Collections.emptyMap();
		}
		String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
		Map<Long, Set<Long>> billSysSetMap = new HashMap<>(paramDTOs.size());

		for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
			Long billId = param.getBillBizInfo().getBillId();
			// getOrDefault plus putIfAbsent: a new set is stored only for the first parameter of a
			// bill; later parameters add to that same set.
			Set<Long> systemIds = billSysSetMap.getOrDefault(billId, new HashSet<>(8));
			systemIds.add(param.getMatchRule().getSystemId());
			billSysSetMap.putIfAbsent(billId, systemIds);
		}

		// hasConfig is called once per parameter, without caching.
		for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
			Long billId = param.getBillBizInfo().getBillId();
			Long systemId = param.getMatchRule().getSystemId();
			if (!executeTimeService.hasConfig(systemId, param.getBizOpName(), entityType,
					planExecuteOpType)) {
				// Once a bill is removed, getOrDefault gives an empty set, removing from it does
				// nothing and removing the bill again has no effect; a second unconfigured
				// parameter of that bill is only logged.
				Set<Long> sysSet = billSysSetMap.getOrDefault(billId, Collections.emptySet());
				sysSet.remove(systemId);
				if (CollectionUtils.isEmpty(sysSet)) {
					/* 该单据配置的体系不需要执行 */
					billSysSetMap.remove(billId);
				}
				printLogInfo(param, planExecuteOpType);
			}
		}
		return billSysSetMap;
	}

	/**
	 * Logs the missing timing for the operation type; other types log nothing.
	 */
	private void printLogInfo(ControlExcuteServiceLogParamDTO param, PlanExecuteOpType planExecuteOpType) {
		switch (planExecuteOpType) {
			case WRITE:
				logger.info("单据编号：{}，体系：{}，操作：{}未配置实占执行时机", param.getBillBizInfo().getBillNo(),
						param.getMatchRule().getSystemId(), param.getBizOpName());
				break;
			case RELEASE:
				logger.info("单据编号：{}，体系：{}，操作：{}未配置实占返还执行时机", param.getBillBizInfo().getBillNo(),
						param.getMatchRule().getSystemId(), param.getBizOpName());
				break;
			case PRE_OCCUPY_WRITE:
				logger.info("单据编号：{}，体系：{}，操作：{}未配置预占执行时机", param.getBillBizInfo().getBillNo(),
						param.getMatchRule().getSystemId(), param.getBizOpName());
				break;
			case PRE_OCCUPY_RELEASE:
				logger.info("单据编号：{}，体系：{}，操作：{}未配置释放预占执行时机",
						param.getBillBizInfo().getBillNo(), param.getMatchRule().getSystemId(), param.getBizOpName());
				break;
			case PRE_OCCUPY_DELETE:
				logger.info("单据编号：{}，体系：{}，操作：{}未配置取消预占执行时机",
						param.getBillBizInfo().getBillNo(), param.getMatchRule().getSystemId(), param.getBizOpName());
				break;
			case CANCEL:
				logger.info("单据编号：{}，体系：{}，操作：{}未配置取消实占执行时机",
						param.getBillBizInfo().getBillNo(), param.getMatchRule().getSystemId(), param.getBizOpName());
				break;
			default:
				break;
		}
	}

    /**
     * 获取返还执行记录
     */
    private PlanExecuteRecord getReleasePlanExecuteRecord(String version, String bizOpName, PlanExecuteRecord originalPlanExecuteRecord) {
        // Clones an actual write into a RELEASE record in INITIALIZE status with the current date,
        // the given version and operation name, and originalRecordId pointing at the write; the
        // clone keeps the write's amount until the caller sets the negative release amount.
        PlanExecuteRecord releaseRecord = originalPlanExecuteRecord.clone();
        releaseRecord.setBizOpName(bizOpName);
        releaseRecord.setExecuteOpType(PlanExecuteOpType.RELEASE);
        releaseRecord.setDeleteStatus(Boolean.FALSE); //未删除
        releaseRecord.setOriginalRecordId(originalPlanExecuteRecord.getId());
        releaseRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
        releaseRecord.setExecuteDate(new Date());
        releaseRecord.setVersion(version);
        return releaseRecord;
    }

    /**
     * 实占追溯，判定是否需要生成实占返还(或者冲正)数据,如果需要，需要全部返还
     *
     * @param controlTraceDetailInfo    实占追溯追溯结果
     * @param paramDTO                  当前单据参数
     * @param systemMap                 管控体系
     * @param currentReleaseRealRecordList 当前业务操作下已经生成的返还记录
     * @param controlResult             管控返回结果
     * @param version                   当前业务操作版本
     */
    private void releaseRealAmtIfNeed(ControlTraceDetailInfo controlTraceDetailInfo, ControlExcuteServiceLogParamDTO paramDTO,
                                      Map<Long, FundPlanSystem> systemMap, List<PlanExecuteRecord> currentReleaseRealRecordList,
                                      ControlResult controlResult, String version) {
        // Matches this parameter again and, for each upstream write whose dimension combination
        // matches a match result, returns against it until the parameter's amount reaches zero.
        // Releases go into currentReleaseRealRecordList and reduce the parameter's amount in
        // place; the caller saves them. A failed match puts its message on the result.
        String billNo = paramDTO.getBillBizInfo().getBillNo();

        logger.info("当前单据：{}，无实占记录", billNo);
        // With neither current nor upstream records there is nothing to return.
        if (!controlTraceDetailInfo.hasUpper()) {
            logger.info("当前单据：{}，无实占记录,上级亦无实占记录", billNo);
            return;
        }

        // The parameter must resolve to an organization to be matched.
        List<ExecuteRecordBizAddParamDTO> executeRecordBizAddParamLst =
                prepareFilter(Collections.singletonList(paramDTO), systemMap);
        if (CollectionUtils.isEmpty(executeRecordBizAddParamLst)) {
            logger.info("实占返还，当前单据:{}.无实占记录，过滤没有组织的参数，过滤后没有有效的参数", billNo);
            return;
        }

        // The starting amount is kept only for the partial-return log at the end.
        BigDecimal initialOpAmt = paramDTO.getOpAmount();

        //执行取数规则已经获取数据结果
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = getMatchedDataResult(systemMap, executeRecordBizAddParamLst);
        logger.info("当前单据：{}，匹配到的结果：{}", billNo, FpmSerializeUtil.serialize(matchedDataResult));

        List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
        if (!matchedDataResult.isSuccess()) {
            String errMsg = String.join(";", matchedDataResult.getMessageList());
            logger.error(String.format("执行实占释放(返还)准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, errMsg));
            controlResult.setErrMsg(errMsg);
            return;
        }


        for (MatchDataResultDTO matchDataResultDTO : matchDataResultLst) {

            //还原执行取数规则的结果
            Long billId = matchDataResultDTO.getBillBizInfo().getBillId();
            String matchRuleNumber = matchDataResultDTO.getMatchRule().getNumber();
            if (!matchDataResultDTO.isSuccess()) {
                logger.info("业务单据：{}，执行取数规则：{}，不匹配", billId, matchRuleNumber);
                continue;
            }

            logger.info("业务单据：{}，执行取数规则：{}，匹配", billId, matchRuleNumber);

            // Built from the match result and compared with each upstream write's combination to
            // find writes on the same dimensions.
            DimensionCombination dimensionCombination = new DimensionCombination(matchDataResultDTO);

            List<List<PlanRecordInfo>> upperPlanRecordInfos = controlTraceDetailInfo.getUpperPlanRecordInfos();
            for (List<PlanRecordInfo> planRecordInfoList : upperPlanRecordInfos) {

                // Each upstream list is split by operation type into writes and earlier returns.
                Map<PlanExecuteOpType, List<PlanRecordInfo>> typeListMap = planRecordInfoList.stream().collect(Collectors
                        .groupingBy(planRecordInfo -> planRecordInfo.getPlanExecuteRecord().getExecuteOpType()));

                List<PlanRecordInfo> factPlanRecordInfo = typeListMap.getOrDefault(PlanExecuteOpType.WRITE,
                        Collections.emptyList());

                List<PlanRecordInfo> releasedPlanRecordInfoList = typeListMap.getOrDefault(PlanExecuteOpType.RELEASE,
                        Collections.emptyList());
                for (PlanRecordInfo planRecordInfo : factPlanRecordInfo) {
                    /*
                    已返还相应的实占生成执行记录，如果没更新弄，可能生成多条返还记录，需要按照已返还的执行记录进行统计
                     */
                    if (planRecordInfo.getDimensionCombination().isMatch(dimensionCombination)) {
                        PlanExecuteRecord originalPlanExecuteRecord = planRecordInfo.getPlanExecuteRecord();
                        // Writes without report data are skipped.
                        if (Objects.isNull(originalPlanExecuteRecord.getReportData())) {
                            continue;
                        }

                        logger.info("单据编号:{},执行取数规则编号:{},上级单据匹配到一致的维度的执行记录：{}",
                                new Object[]{billNo, matchRuleNumber, originalPlanExecuteRecord});

                        Long originalId = originalPlanExecuteRecord.getId();
                        BigDecimal originalActAmount = originalPlanExecuteRecord.getActAmount();

                        // Both saved returns and returns created earlier in this call count, so
                        // two parameters of one batch do not return the same amount twice.
                        BigDecimal releasedAmt = getReleasedAmt(originalId, releasedPlanRecordInfoList, currentReleaseRealRecordList);

                        // Returns are negative, so adding them gives what is left: a write of 300
                        // with -100 returned leaves 200.
                        BigDecimal factAvailableBakAmt = originalActAmount.add(releasedAmt);

                        if (factAvailableBakAmt.compareTo(BigDecimal.ZERO) <= 0) {
                            logger.info("单据编号:{},执行取数规则编号:{},上游执行实占记录编号：{},待返还额度:{},实际已返还额度:{},实占金额已全部返还",
                                    new Object[]{billNo, matchRuleNumber, originalPlanExecuteRecord.getRecordNumber(), originalActAmount,
                                    releasedAmt});
                            continue;
                        }

                        PlanExecuteRecord releaseRecord = getReleasePlanExecuteRecord(version, paramDTO.getBizOpName(),
                                originalPlanExecuteRecord);

                        // 需要返还的金额，大于实际可返还额度，则返还实际可返还的额度，否则返还需需返还的
                        BigDecimal opAmount = paramDTO.getOpAmount();
                        // The smaller of what is left and what is still to return; with 200 left
                        // and 500 to return, -200 is recorded and 300 remains.
                        BigDecimal actAmount = factAvailableBakAmt.compareTo(opAmount) >= 0 ? opAmount : factAvailableBakAmt;

                        releaseRecord.setActAmount(actAmount.negate());
                        logger.info("单据编号:{},执行取数规则编号:{},原执行记录:{},生成返还执行记录:{}",
                                new Object[]{billNo, matchRuleNumber, originalPlanExecuteRecord, releaseRecord});

                        currentReleaseRealRecordList.add(releaseRecord);

                        paramDTO.setOpAmount(paramDTO.getOpAmount().subtract(actAmount));

                        // The method stops as soon as the full amount has been returned.
                        if(0==paramDTO.getOpAmount().compareTo(BigDecimal.ZERO)){
                            logger.info("单据编号:{},执行取数规则编号:{},待返还金额已全额返还", billNo, matchRuleNumber);
                            return;
                        }
                    }
                }
            }
        }

        // 当前单据需返还的金额没有走完，已找遍所有上游与上上游，未能全部返还
        BigDecimal finalOpAmt = paramDTO.getOpAmount();
        // Logged only when part, but not all, of the amount was returned.
        if (finalOpAmt.compareTo(initialOpAmt) != 0 && finalOpAmt.compareTo(BigDecimal.ZERO) > 0) {
            logger.info("单据编号：{}，找遍所有上游及上上游，未能返还所有需返还的金额，只返还了一部分，需返还金额：{}，最终返还金额:{}",
                    new Object[]{billNo, initialOpAmt, initialOpAmt.subtract(finalOpAmt)});
        }

    }

    /**
     * 实占已返还额度
     * @param originalId 上级执行记录Id
     * @param releasedPlanRecordInfoList 上级执行记录的返还记录
     * @param releaseRealRecordList 内存已经生成的返还记录
     * @return 已返还金额
     */
    private BigDecimal getReleasedAmt(Long originalId, List<PlanRecordInfo> releasedPlanRecordInfoList, List<PlanExecuteRecord> releaseRealRecordList) {
        // Sums, for one write, its saved returns and those created in memory; both hold negative
        // amounts, so -100 saved and -50 in memory give -150. The AtomicReference lets the lambdas
        // accumulate.
        AtomicReference<BigDecimal> releasedAmt = new AtomicReference<>(BigDecimal.ZERO);

        releasedPlanRecordInfoList.stream()
                .map(PlanRecordInfo::getPlanExecuteRecord)
                .filter(planExecuteRecord -> Objects.equals(originalId, planExecuteRecord.getOriginalRecordId()))
                .forEach(planExecuteRecord -> releasedAmt.set(releasedAmt.get().add(planExecuteRecord.getActAmount())));

        releaseRealRecordList.stream()
                .filter(planExecuteRecord -> Objects.equals(originalId, planExecuteRecord.getOriginalRecordId()))
                .forEach(planExecuteRecord -> releasedAmt.set(releasedAmt.get().add(planExecuteRecord.getActAmount())));

        return releasedAmt.get();
    }

    /**
     * Builds the rate cache key "ruleId#currencyName#reportId", where the currency name is the
     * bill property mapped to the currency dimension; rule 3 and report 9 give "3#<name>#9". If
     * several mappings point at the currency dimension the last wins, and the mapped property must
     * be on the bill or get() throws.
     */
    private String getRateMapKey(BillMatchRule billMatchRule, BillBizInfo billBizInfo, Long reportId, Long currDimId) {
        String currencyName = "";
        List<MatchMapping> mappings = billMatchRule.getMappings();
        for (MatchMapping mapping : mappings) {
            Long dimId = mapping.getDimId();
            if (currDimId.equals(dimId)) {
                List<BizProps> bizProps = billBizInfo.getBizProps();
                BizProps currencyBizProp = bizProps.stream().filter(item -> item.getBizProp().equals(mapping.getBizProp())).findFirst().get();
                currencyName = (String) currencyBizProp.getValue();
            }
        }

        return String.format("%s#%s#%s", billMatchRule.getId(), currencyName, reportId);
    }
}
