package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ExecuteNumberCancel;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.dto.CanceleRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleaseRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WriteRealAmountParamDTO;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    private IDimensionRepository dimRepo;

    private IControlRepository controlRepo;

    private IControlInvokeService controlInvokeService;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    @Override
    public ControlResult writeRealAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("执行数写入，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        ControlResult controlResult = new ControlResult();
        StopWatchWithSummary.createUnstarted();
        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        // No execute records means an empty result, with neither an error nor success ids.
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }

        // Each distinct system is loaded once and shared by all records in the batch.
        List<Long> systemIdList = planExecuteRecords.stream().map(PlanExecuteRecord::getSystemId).distinct().collect(Collectors.toList());
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(systemIdList.size());
        for (Long systemId : systemIdList) {
            // 获取资金计划体系
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(systemId);
            systemMap.put(systemId, fundPlanSystem);
        }

        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = matchData(planExecuteRecords, systemMap);
        if (!matchedDataResult.isSuccess()) {
            String errMsg = String.join(";", matchedDataResult.getMessageList());
            logger.error(String.format("单据匹配异常，【entityIds：%s】|【entityType：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version, errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }
        List<MatchDataResultDTO> matchResultDTOS = matchedDataResult.getData();
        Map<PlanExecuteRecord, Boolean> recordMap = new HashMap<>(planExecuteRecords.size());
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        List<WriteRealAmountParamDTO> writeRealAmountParamDTOS = new ArrayList<>(matchResultDTOS.size());
        for (MatchDataResultDTO matchResultDTO : matchResultDTOS) {
            // Entry id is compared with Objects.equals because header-level bills may carry a null
            // entry id. The bill id and match rule id must be non-null here.
            Optional<PlanExecuteRecord> first = planExecuteRecords.stream().filter(item -> item.getBillBizInfo().getBillId().equals(matchResultDTO.getBillBizInfo().getBillId()) && Objects.equals(item.getBillBizInfo().getEntryId(), matchResultDTO.getBillBizInfo().getEntryId()) && item.getMatchRuleId().equals(matchResultDTO.getMatchRule().getId())).findFirst();
            PlanExecuteRecord planExecuteRecord = null;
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
            // Every system reached through a match rule must have a currency dimension. Otherwise
            // get() throws NoSuchElementException.
            Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
            List<ReportData> reportDataList = matchResultDTO.getReportDataList();

            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
            if (matchResultDTO.getReportData() != null) {
                // Rates are cached per match rule, bill, report and currency dimension, so results
                // that share these look them up once.
                String rateInfoAllMapKey = getRateMapKey(matchResultDTO.getMatchRule(), matchResultDTO.getBillBizInfo(), matchResultDTO.getReportData().getReportId(), dimension.getId());
                // containsKey rather than a null check, because a null map is cached too when
                // reportDataList is empty. That key is then never recomputed.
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
                if (rateInfoMap != null) {
                    // Rates are keyed by report id. A report without a rate leaves rate, rate date
                    // and actAmount unset.
                    Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
                    if (rateInfo != null) {
                        planExecuteRecord.setRate(rateInfo.getRight());
                        planExecuteRecord.setRateDate(rateInfo.getLeft());
                        // actAmount uses the amount before the unit conversion below. For example,
                        // a rate of 7.1 and an amount of 100 give 710.
                        planExecuteRecord.setActAmount(rateInfo.getRight().multiply(realAmount));
                    }
                }
                // 实占数 转 基准单位
                if (realAmount != null) {
                    AmountUnit amountUnit = reportData.getAmountUnit();
                    // The report's AmountUnit is mapped to AmountUnitEnum by constant name. A name
                    // missing from AmountUnitEnum throws IllegalArgumentException.
                    realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmount);
                    // Written back into the DTO so the converted amount is what gets passed on
                    // below.
                    matchResultDTO.setRealAmount(realAmount);
                }
            }

            WriteRealAmountParamDTO writeRealAmountParamDTO = new WriteRealAmountParamDTO();
            // Only the rate per report id is passed on. Rate dates stay on the execute record.
            if (rateInfoMap != null) {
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
            // Detail dimensions and all other matched dimensions go into separate id lists. With
            // no detail match info, both lists keep whatever the record already held.
            if (detailMatchInfo != null) {
            	List<Long> detailDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() == DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                List<Long> floatDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                planExecuteRecord.setFloatMatchedDimIdS(floatDimS);
                planExecuteRecord.setDetailMatchedDimIdS(detailDimS);
            }

            writeRealAmountParamDTO.setRealAmount(matchResultDTO.getRealAmount());
            writeRealAmountParamDTO.setReportDataList(reportDataList);
            writeRealAmountParamDTO.setExecuteRecord(planExecuteRecord);
            writeRealAmountParamDTO.setMatchSuccess(matchResultDTO.isSuccess());
            writeRealAmountParamDTO.setErrMsg(matchResultDTO.getErrMsg());
            writeRealAmountParamDTOS.add(writeRealAmountParamDTO);
        }
        // All match results are written in one call. Any failure fails the whole batch, and no
        // success ids are returned.
        FpmOperateResult writeResult = controlInvokeService.writeRealAmount(writeRealAmountParamDTOS);
        if (!writeResult.isSuccess()) {
            String errMsg = String.join(";", writeResult.getMessageList());
            logger.error(String.format("执行数写入失败，【writeRealAmountParamDTOS：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(writeRealAmountParamDTOS), errMsg));
            controlResult.setErrMsg(errMsg);
            return controlResult;
        }

        // On success every requested entity id is reported, including ones with no execute record
        // or match.
        controlResult.setSuccessIdList(entityIds);
        return controlResult;
    }


    @Override
    public ControlResult releaseRealAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("执行数释放，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        ControlResult controlResult = new ControlResult();

        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return controlResult;
        }

        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(planExecuteRecords);
        // This map and the rate cache below are shared across all records in the batch.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(matchRuleInfoMap.size());

        List<ReleaseRealAmountParamDTO> releaseRealAmountParamDTOS = new ArrayList<>(16);

        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();

        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            ReleaseRealAmountParamDTO releaseRealAmountParamDTO = new ReleaseRealAmountParamDTO();
            ReportData reportData = planExecuteRecord.getReportData();
            BigDecimal realAmount = planExecuteRecord.getActAmount();
            // A record with no actAmount releases zero. The release uses the rate-adjusted
            // actAmount, not the raw occupied amount.
            realAmount = Objects.isNull(realAmount) ? BigDecimal.ZERO : realAmount;
            AmountUnit amountUnit = reportData.getAmountUnit();
            realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmount);
            releaseRealAmountParamDTO.setRealAmount(realAmount);

            // Rates for release come from the stored record and its match rule, not from a new
            // match.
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

    @Override
    public ControlResult cancelRealAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("实占数取消，【entityIds：%s】|【entityType：%s】|【version：%s】",
                FpmSerializeUtil.serialize(entityIds),
                entityType, version));
        // Only records with the CANCEL operation type and INITIALIZE status are cancelled.
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(entityIds, entityType, PlanExecuteOpType.CANCEL, PlanExecuteStatus.INITIALIZE, version, null, null);
        ControlResult controlResult = new ControlResult();
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            logger.info("单据：{}，单据元数据编码：{}，版本：{}，没有取消实占的执行记录", entityIds, entityType, version);
            return controlResult;
        }

        List<PlanExecuteRecord> executeRecords = new ArrayList<>(16);
        // executeRecords starts empty and is passed into this call. Match rules are then looked up
        // from it rather than from planExecuteRecords.
        List<ExecuteNumberCancel> executeNumberCancelList = this.getExecuteNumberCancelList(planExecuteRecords, executeRecords);
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(executeRecords);
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(16);
        // Cancel reports distinct bill ids taken from the cancel items, not the requested entity
        // ids.
        Set<Long> billIdSet = executeNumberCancelList.stream().map(ExecuteNumberCancel::getPlanExecuteRecord).map(PlanExecuteRecord::getBillBizInfo).map(BillBizInfo::getBillId).collect(Collectors.toSet());

        try {
            CanceleRealAmountParamDTO paramDTO = new CanceleRealAmountParamDTO();
            paramDTO.setExecuteNumberCancelList(executeNumberCancelList);
            this.fillDto(paramDTO, fundPlanSystemMap, matchRuleInfoMap);
            controlInvokeService.cancelRealAmount(paramDTO);

            controlResult.setSuccessIdList(new ArrayList<>(billIdSet));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.addErrMsg(controlResult, billIdSet, e.getMessage());
        }

        return controlResult;
    }

}
