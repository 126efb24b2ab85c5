package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.domain.service.impl.ControlService;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 控制-业务服务实现类
 */
public class ControlBizService implements IControlBizService {

    private IDimensionRepository dimRepo;
    private IControlRepository controlRepo;
    private IControlMatchService controlMatchService;
    private IControlDataQueryService controlDataQueryService;
    private IReportRepository repository;
    private IControlInvokeService controlInvokeService;
    private IControlService controlService;
    private IReportDataQueryService dataQueryService;
    private IExecuteTimeService executeTimeService;
    private IControlTraceService traceService;

    private IReportDataMatchService reportDataMatchService;
    private StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * Concrete implementations are created directly, so each instance wires its own repositories
     * and services.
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
     * Prepares writing of actual (executed) amounts. Params without a WRITE config are dropped
     * first. An empty input, or nothing left after filtering, returns a result with no ids and no
     * error.
     */
    @Override
    public ControlResult writeRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("执行数写入预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
        List<ControlExcuteServiceLogParamDTO> needRemoveParamS = new ArrayList<>(paramDTOs.size());
        Map<String, Boolean> configMap = new HashMap<>(paramDTOs.size());
        for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
            // The config check runs once per distinct system, operation and entity type
            // combination. Entity type comes from the first param, so every param in the batch is
            // expected to share it.
            String configMapKey = String.format("%s#%s#%s", param.getMatchRule().getSystemId(), param.getBizOpName(), entityType);
            if (!configMap.containsKey(configMapKey)){
                boolean hasConfig = executeTimeService.hasConfig(param.getMatchRule().getSystemId(), param.getBizOpName(), entityType, PlanExecuteOpType.WRITE);
                configMap.put(configMapKey, hasConfig);
            }
            if (!configMap.get(configMapKey)) {
                needRemoveParamS.add(param);
            }
        }
        // The caller's list is changed in place, so it must be mutable. Afterwards it holds only
        // params whose system, operation and entity type have a WRITE execute-time config.
        paramDTOs.removeAll(needRemoveParamS);
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(paramDTOs.size());
        List<ExecuteRecordBizAddParamDTO> addParamDTOS = prepareFilter(paramDTOs, systemMap);
        if (CollectionUtils.isEmpty(addParamDTOS)) {
            return controlResult;
        }
        FpmOperateResult result = controlInvokeService.prepareExecute(addParamDTOS, version);
        // On failure the joined messages become the error and no bill ids are reported as
        // successful.
        if (!result.isSuccess()) {
            String errMsg = String.join(";", result.getMessageList());
            logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(addParamDTOS), version, errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        // One id per prepared param, so a bill with several entries can appear more than once.
        List<Long> billIdList = addParamDTOS.stream().map(item -> item.getBillBizInfo().getBillId()).collect(Collectors.toList());
        controlResult.setSuccessIdList(billIdList);
        return controlResult;
    }

    /**
     * Releases actual amounts per param, spreading the param's amount across that bill's
     * successful WRITE records in order. Release records are collected and saved in one batch at
     * the end.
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
        List<PlanExecuteRecord> currentReleaseRealRecordList = new ArrayList<>(64);
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(paramDTOs.size());
        for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
            BillBizInfo billBizInfo = param.getBillBizInfo();
            Long billId = billBizInfo.getBillId();
            String billNo = billBizInfo.getBillNo();
            Long entryId = billBizInfo.getEntryId();
            Long systemId = param.getMatchRule().getSystemId();

            if (!executeTimeService.hasConfig(systemId, param.getBizOpName(), entityType, PlanExecuteOpType.RELEASE)) {
                logger.info("单据id：{}，单据编号：{}，体系：{}，操作：{}未配置返还(释放)实际扣减执行时机", billId, billNo, systemId, param.getBizOpName());
                continue;
            }

            BigDecimal opAmount = param.getOpAmount();
            // A null or zero amount has nothing to release.
            if (Objects.isNull(opAmount) || opAmount.compareTo(BigDecimal.ZERO) == 0) {
                logger.info("单据编号:{},分录id：{}，返还金额为0，不执行返还操作", billNo, entryId);
                continue;
            }
            // 粒度为【体系】
            Set<PlanExecuteOpType> filter = new HashSet<>(2);
            filter.add(PlanExecuteOpType.WRITE);
            filter.add(PlanExecuteOpType.RELEASE);
            // Only successful WRITE and RELEASE records of this param's system count toward the
            // current trace.
            ControlTraceDetailInfo controlTraceDetailInfo = traceService.getControlTraceDetailInfo(billBizInfo, planExecuteRecord ->
                    filter.contains(planExecuteRecord.getExecuteOpType()) &&
                            Objects.equals(planExecuteRecord.getSystemId(), systemId) &&
                            planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL);
            if (!controlTraceDetailInfo.hasCurrent()) {
                releaseRealAmtIfNeed(controlTraceDetailInfo, paramDTO, systemMap, currentReleaseRealRecordList, controlResult, version);
                continue;
            }

            String bizOpName = paramDTO.getBizOpName();
            List<PlanRecordInfo> currentPlanRecordInfo = controlTraceDetailInfo.getCurrentPlanRecordInfo();
            Map<PlanExecuteOpType, List<PlanRecordInfo>> planExecuteRecordListMap = currentPlanRecordInfo.stream().collect(Collectors.groupingBy(PlanRecordInfo::getPlanExecuteOpType));
            List<PlanRecordInfo> planRecordInfoList = planExecuteRecordListMap.get(PlanExecuteOpType.WRITE);
            List<PlanRecordInfo> releaseRecordList = planExecuteRecordListMap.getOrDefault(PlanExecuteOpType.RELEASE, Collections.emptyList());
            // Earlier releases are grouped by the WRITE record they reversed, so each WRITE
            // record's remaining amount can be worked out.
            Map<Long, List<PlanRecordInfo>> releaseRecordListMap = releaseRecordList.stream().collect(Collectors.groupingBy(planRecordInfo1 -> planRecordInfo1.getPlanExecuteRecord().getOriginalRecordId()));
            // WRITE records without report data are ignored. With no entry id, every entry of the
            // bill qualifies; otherwise only the matching entry does.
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
            for (PlanRecordInfo planRecordInfo : factRecordList) {
                // Stop once the amount to release is used up. Any later WRITE records stay
                // untouched.
                if (opAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
                PlanExecuteRecord originalPlanExecuteRecord = planRecordInfo.getPlanExecuteRecord();
                Long originalId = originalPlanExecuteRecord.getId();
                List<PlanRecordInfo> releasedRecordList = releaseRecordListMap.get(originalId);
                BigDecimal originalActAmount = originalPlanExecuteRecord.getActAmount();
                BigDecimal actAmount = originalActAmount;
                PlanExecuteRecord releaseRecord = getReleasePlanExecuteRecord(version, bizOpName, originalPlanExecuteRecord);
                if (CollectionUtils.isEmpty(releasedRecordList)) {
                    // Release the smaller of the recorded amount and what is still to release. For
                    // example, recorded 20 with 30 to release gives 20, and the remaining 10
                    // carries on to the next record.
                    actAmount = originalActAmount.compareTo(opAmount) >= 0 ? opAmount : originalActAmount;
                    logger.info("单据：{}，实占记录：{}，没有返还记录，待返还金额：{}，实占金额：{}，最终返还金额：{}", billNo, originalPlanExecuteRecord, opAmount, originalActAmount, actAmount);
                } else {
                    BigDecimal releaseAmt = BigDecimal.ZERO;
                    for (PlanRecordInfo recordInfo : releasedRecordList) {
                        // 当前占用为负数，减去
                        releaseAmt = releaseAmt.add(recordInfo.getActAmt());
                    }
                    // 当前实占为负，要加上
                    actAmount = actAmount.add(releaseAmt);
                    // This record has already been fully released.
                    if (actAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        logger.info("单据：{}，实占记录：{}，有返还记录，待返还金额：{},已返还金额：{}=实占金额：{}", billNo, originalPlanExecuteRecord, opAmount, releaseAmt, originalActAmount, actAmount);
                        continue;
                    }
                    logger.info("单据：{}，实占记录：{}，有返还记录，待返还金额：{}，实占金额：{}，已返还金额：{}，最终返还金额：{}", billNo, originalPlanExecuteRecord, opAmount, originalActAmount, releaseAmt, actAmount);
                }
                opAmount = opAmount.subtract(actAmount);
                // The remaining amount is written back to the param, so after the call it holds
                // the part that was not released.
                param.setOpAmount(opAmount);
                // Stored negated to keep the sign convention that the sum above relies on.
                releaseRecord.setActAmount(actAmount.negate());
                currentReleaseRealRecordList.add(releaseRecord);
            }
        }
        if (!CollectionUtils.isEmpty(currentReleaseRealRecordList)) {
            logger.info("开始保存实占返还记录：{}", currentReleaseRealRecordList);
            controlRepo.savePlanExecuteRecord(currentReleaseRealRecordList);
            // Success ids are the distinct bills that got at least one release record.
            controlResult.setSuccessIdList(currentReleaseRealRecordList.stream().map(PlanExecuteRecord::getBillBizInfo).map(BillBizInfo::getBillId).distinct().collect(Collectors.toList()));
        }
        return controlResult;
    }

    /**
     * Creates a CANCEL record for each successful WRITE record of bills whose system has a CANCEL
     * config.
     */
    @Override
    public ControlResult cancelRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("执行数删除预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
        Map<Long, Set<Long>> billSystemSetMap = filterByCheckConfig(paramDTOs, PlanExecuteOpType.CANCEL);
        List<Long> billIdList = new ArrayList<>(billSystemSetMap.keySet());
        // Keeps only records whose system is in the configured system set for that record's bill.
        Predicate<PlanExecuteRecord> predicate = planExecuteRecord1 -> billSystemSetMap.get(planExecuteRecord1.getBillBizInfo().getBillId()).contains(planExecuteRecord1.getSystemId());
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(billIdList, entityType, PlanExecuteOpType.WRITE, PlanExecuteStatus.SUCCESSFUL, null, null, predicate);
       if (CollectionUtils.isEmpty(planExecuteRecords)){
           logger.info("单据：{}，没有对应的实占记录", billIdList);
           return controlResult;
       }
        List<PlanExecuteRecord> cancelRecordList = new ArrayList<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            logger.info("当前待取消预占记录：{}", FpmSerializeUtil.serialize(planExecuteRecord));
            // The clone keeps the original's amounts and bill info. It gets a new id from the
            // fpm_executeplan entity, is marked CANCEL and INITIALIZE, and links back to the
            // original through the relate id.
            PlanExecuteRecord cancelRecord = planExecuteRecord.clone();
            cancelRecord.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
            cancelRecord.setExecuteDate(DateUtils.getCurrentDate());
            cancelRecord.setExecuteOpType(PlanExecuteOpType.CANCEL);
            cancelRecord.setExecuteDate(new Date());
            // Every cancel record takes the operation name of the first param.
            cancelRecord.setBizOpName(paramDTOs.get(0).getBizOpName());
            cancelRecord.setVersion(version);
            cancelRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
            cancelRecord.setRelateRecordId(planExecuteRecord.getId());

            cancelRecordList.add(cancelRecord);
        }
        logger.info("开始保存取消实占执行记录：{}", FpmSerializeUtil.serialize(cancelRecordList));
        controlRepo.savePlanExecuteRecord(cancelRecordList);
        // 返回所有取消实占的结果
        controlResult.setSuccessIdList(billIdList);
        return controlResult;
    }

    /**
     * Marks the execute records of these entities and version as failed. With no records for this
     * version it returns an empty result without calling the invoke service.
     */
    @Override
    public ControlResult failExecuteRecord(List<Long> entityIds, String entityType, String version, String errMsg) {
        logger.info(String.format("执行失败处理，【entityIds：%s】|【entityType：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version, errMsg));
        ControlResult controlResult = new ControlResult();
        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }
        FpmOperateResult result = controlInvokeService.failExecute(entityIds, entityType, version, errMsg);
        if (!result.isSuccess()) {
            String errMsgResult = String.join(";", result.getMessageList());
            logger.error(String.format("执行失败处理失败，【entityIds：%s】|【entityType：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version, errMsgResult));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        // Success reports every requested entity id.
        controlResult.setSuccessIdList(entityIds);
        return controlResult;
    }

}
