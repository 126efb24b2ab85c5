package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.utils.MessageHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    private IDimensionRepository dimRepo;
    private IControlRepository controlRepo;
    private IReportRepository repository;

    private IControlService controlService;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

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
        Long reportDataId;
        // A null or empty list passes with nothing re-occupied.
        if (CollectionUtils.isEmpty(reSettlePlanRecordList)) {
            return true;
        }
        logger.info("开始控制策略校验，上游单据重新预占");
        //获取当前单据上游单据关联的所有报表id
        Set<Long> reportIdSet = reSettlePlanRecordList.stream().map(PlanExecuteRecord::getReportData)
                .map(ReportData::getReportId).collect(Collectors.toSet());
        // This starts empty and is filled only when a balance warning needs recipients, so checks
        // with no warning never load reports.
        Map<Long, Report> reportMap = new HashMap<>(reportIdSet.size());

        for (PlanExecuteRecord planExecuteRecord : reSettlePlanRecordList) {
            logger.info("待控制策略校验执行记录:{}", planExecuteRecord);
            Long id = planExecuteRecord.getId();
            ReportData reportData = planExecuteRecord.getReportData();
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
            // The system must have a currency main dimension, otherwise Optional.get throws
            // NoSuchElementException.
            Dimension currencyDimension = fundPlanSystem.getMainDimList()
                    .stream()
                    .filter(dimension -> dimension.getDimType() == DimensionType.CURRENCY)
                    .findFirst().get();
            String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(),
                    planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());
            // containsKey is used rather than a null check because a null rate map is cached on
            // purpose when there is no matched report data. This keeps getRateInfo from being
            // called again for the same key on every later record.
            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                if (CollectionUtils.isNotEmpty(planExecuteRecord.getMatchedReportDataList())) {
                    rateInfoMap = getRateInfo(billMatchRule, billBizInfo, currencyDimension, planExecuteRecord.getMatchedReportDataList());
                }
                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }

            Map<Long, Pair<Date, BigDecimal>> rateInfo = rateInfoAllMap.get(rateInfoAllMapKey);
            // abs() makes the check independent of the sign the record stores the amount with.
            BigDecimal realAmount = getRealAmountAndSetRateInfo(rateInfo, planExecuteRecord.getActAmount().abs(), reportData, planExecuteRecord);
            Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
            //当前期间维度值
            PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();
            //当前数据组织维度值
            Long currOrgMemberId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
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

            // There are two failure levels: the operation itself failing (messages on the operate
            // result) and the strategy check rejecting the amount (messages on the result data).
            // Either one stops at the first failing record. Holds already added for earlier
            // records stay in billHoldAmountMap.
            if (resultDTOFpmOperateResult.isSuccess()) {
                ControlParamResultDTO result = resultDTOFpmOperateResult.getData();
                if (!result.isSuccess()) {
                    logger.info("业务单据类型：{}，业务单据编号：{} 执行控制检查失败，失败原因：{}", billBizInfo.getEntityType(), billBizInfo.getBillNo(), result.getErrorMessageList());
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
                continue;
            }
            String errorMessage = resultDTOFpmOperateResult.getMessageList()
                    .stream().collect(Collectors.joining(";"));
            logger.info(errorMessage);
            controlResult.addErrMsg(billBizInfo.getBillId(), errorMessage);
            logger.info("执行记录:{},控制策略校验失败", id);
            return false;
        }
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
        Collection<Dimension> matchedDimensions = new ArrayList<>(16);
        // 获取明细匹配维度
        List<Long> detailMatchedDimIdS = planExecuteRecord.getDetailMatchedDimIdS();
        if (CollectionUtils.isNotEmpty(detailMatchedDimIdS)) {
            // Detail dimensions are stubs that carry only their type and id.
            matchedDimensions.addAll(detailMatchedDimIdS.stream().map(dimensionId -> getDimension(DimensionType.DETAILDIM, dimensionId)).collect(Collectors.toList()));
        }

        List<Long> floatMatchedDimIdS = planExecuteRecord.getFloatMatchedDimIdS();
        if (CollectionUtils.isEmpty(floatMatchedDimIdS)) {
            return matchedDimensions;
        }
        for (Long dimId : floatMatchedDimIdS) {
            List<Dimension> mainDimList = fundPlanSystem.getMainDimList();
            // Float dimension ids are resolved against the system's main dimensions, and ids not
            // found there are skipped.
            Optional<Dimension> dimensionOptional = mainDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), dimId)).findAny();
            if (dimensionOptional.isPresent()) {
                Dimension dimension = dimensionOptional.get();
                matchedDimensions.add(dimension);
            }
        }
        return matchedDimensions;
    }

    private Dimension getDimension(DimensionType dimensionType, Long dimensionId) {
        Dimension dimension = new Dimension();
        dimension.setDimType(dimensionType);
        dimension.setId(dimensionId);
        return dimension;
    }

    private Set<Long> getUserIds(Map<Long, Report> reportMap, Set<Long> reportIdSet, Long reportId) {
        // A null map means there is no place to cache reports, so no one is notified.
        if (Objects.isNull(reportMap)) {
            return Collections.emptySet();
        }
        // The empty map works as a "not loaded yet" flag. The first warning loads every report in
        // reportIdSet at once, adding the current id to that set. If the load returns nothing, the
        // map stays empty and the next warning loads again.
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
        // Two slots are enough because duplicates collapse when the auditor and the informant are
        // the same user.
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(report.getAuditErId());
        userIds.add(report.getInformantErId());
        return userIds;
    }

    private BigDecimal getRealAmountAndSetRateInfo(Map<Long, Pair<Date, BigDecimal>> rateInfoMap, BigDecimal actAmount,
                                                   ReportData reportData, PlanExecuteRecord planExecuteRecord) {
        if (Objects.isNull(actAmount)) {
            return BigDecimal.ZERO;
        }
        // With no rate map the amount is returned as is, skipping both the rate and the unit
        // conversion below. Only a present map goes through the AmountUtil step, even when it has
        // no entry for this report.
        if (Objects.isNull(rateInfoMap)) {
            return actAmount;
        }
        Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
        if (rateInfo != null) {
            // The rate is applied before the unit conversion, and the record gets the rate and
            // rate date as a side effect. For example, a rate of 7 on an amount of 100 gives 700
            // in units of ONE, which is then converted to the report's unit.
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

    private FundPlanSystem getFundPlanSystem(Long systemId, Map<Long, FundPlanSystem> fundPlanSystemMap) {
        // Loaded systems are cached in the caller's map, so each system id is loaded at most once
        // per map.
        FundPlanSystem fundPlanSystem = fundPlanSystemMap.get(systemId);
        if (Objects.isNull(fundPlanSystem)) {
            fundPlanSystem = dimRepo.loadSystem(systemId);
            fundPlanSystemMap.put(systemId, fundPlanSystem);
        }
        return fundPlanSystem;
    }

    private List<PlanExecuteRecord> getPlanExecuteRecord(List<Long> billIdList, String entityType,
                                                         PlanExecuteOpType planExecuteOpType,
                                                         PlanExecuteStatus planExecuteStatus,
                                                         String version,
                                                         Comparator<PlanExecuteRecord> comparator,
                                                         Predicate<PlanExecuteRecord> predicate) {
        // Empty input and an empty result both give Collections.emptyList, which cannot be
        // modified.
        if (CollectionUtils.isEmpty(billIdList)) {
            return Collections.emptyList();
        }
        List<PlanExecuteRecord> planExecuteRecords = controlRepo.loadPlanExecuteRecord(billIdList, entityType, version);
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return Collections.emptyList();
        }
        if (Objects.isNull(predicate)) {
            predicate = planExecuteRecord -> true;
        }
        // Deleted records, and any record whose status or op type differs from the ones asked for,
        // are dropped before the caller's predicate runs.
        planExecuteRecords = planExecuteRecords.stream().filter(item -> item.getDeleteStatus() == false && item.getExecuteStatus() == planExecuteStatus
                && item.getExecuteOpType() == planExecuteOpType).filter(predicate::test).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            return Collections.emptyList();
        }
        // The default order is ascending bill id, which keeps processing order stable across
        // calls.
        comparator = comparator == null ? Comparator.comparing(ControlBizService::comparePlanExecuteRecord) : comparator;
        return planExecuteRecords.stream().sorted(comparator).collect(Collectors.toList());
    }

    private static Long comparePlanExecuteRecord(PlanExecuteRecord executeRecord) {
        return executeRecord.getBillBizInfo().getBillId();
    }

    private Map<Long, List<PlanExecuteRecord>> getRelatePlanExecuteRecordMap(List<PlanExecuteRecord> planExecuteRecords, PlanExecuteOpType planExecuteOpType) {
        List<Long> ids = planExecuteRecords.stream().map(PlanExecuteRecord::getId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        List<PlanExecuteRecord> relatePlanExecuteRecordList = controlRepo.loadRelatePlanExecuteRecord(ids);
        if (CollectionUtils.isEmpty(relatePlanExecuteRecordList)) {
            return Collections.emptyMap();
        }
        // The result is keyed by relateRecordId, which is the id of the record in
        // planExecuteRecords that each related record belongs to.
        Map<Long, List<PlanExecuteRecord>> collect = relatePlanExecuteRecordList.stream()
                .filter(record -> record.getDeleteStatus() == false)
                .filter(planExecuteRecord -> planExecuteRecord.getExecuteOpType() == planExecuteOpType)
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));
        return collect;
    }

    private Map<Long, PlanExecuteRecord> getWaitPlanExecuteRecordMap(List<PlanExecuteRecord> planExecuteRecords) {
        //获取源预占的map映射
        Map<Long, Long> waitRecordToRecordIdMap = planExecuteRecords.stream().collect(Collectors.toMap(PlanExecuteRecord::getRelateRecordId, PlanExecuteRecord::getId));
        List<PlanExecuteRecord> executeRecords = controlRepo.loadPlanExecuteRecords(new ArrayList<>(waitRecordToRecordIdMap.keySet()));
        // The loaded source records are keyed back by the id of the record that points to them,
        // not by their own id.
        return
                executeRecords.stream()
                        .collect(Collectors.toMap(record -> waitRecordToRecordIdMap.get(record.getId()), Function.identity()));
    }

    private void relateAndAddPlanExecuteRecords(String version, List<PlanExecuteRecord> planExecuteRecords, String opName) {
        List<PlanExecuteRecord> cancelRecordList = new ArrayList<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            // Each source record gets a clone with a new id, turned into a pre-occupation delete
            // in INITIALIZE status and linked back through relateRecordId.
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
        // All cancel records are saved in one batch after the loop.
        controlRepo.savePlanExecuteRecord(cancelRecordList);
    }

}
