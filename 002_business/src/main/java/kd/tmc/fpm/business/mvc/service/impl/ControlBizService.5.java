package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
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
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RelateRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WritePreOccupyParamDTO;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    /**
     * 维度仓储
     */
    private IDimensionRepository dimRepo;
    private IControlRepository controlRepo;
    private IReportRepository repository;
    //执行数据核心接口
    private IControlInvokeService controlInvokeService;
    private static Log logger = LogFactory.getLog(ControlBizService.class);


    @Override
    public ControlResult cancelPreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        // Empty input yields an empty result with no success ids.
        if (CollectionUtils.isEmpty(paramDTOs)) {
            return controlResult;
        }
        logger.info(String.format("预占数删除预备工作，【entityIds：%s】|【version：%s】", FpmSerializeUtil
                .serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId()).collect(Collectors.toList())), version));
        //单据类型必须是统一的
        String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
        // 过滤单据是否需要删除预占
        Map<Long, Set<Long>> billSystemSetMap = filterByCheckConfig(paramDTOs, PlanExecuteOpType.PRE_OCCUPY_DELETE);


        // Only bills that passed the config filter are considered. Bills filtered out never appear
        // in the success list.
        List<Long> billIdList = new ArrayList<>(billSystemSetMap.keySet());
        // 执行过的预占记录
        Predicate<PlanExecuteRecord> predicate = planExecuteRecord1 -> billSystemSetMap.get(planExecuteRecord1.getBillBizInfo().getBillId()).contains(planExecuteRecord1.getSystemId());
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(billIdList, entityType, PlanExecuteOpType.PRE_OCCUPY_WRITE, PlanExecuteStatus.SUCCESSFUL, null, null, predicate);
        // With no successful pre-occupy records, the result is returned with no success ids set.
        if (CollectionUtils.isEmpty(planExecuteRecords)) {
            logger.info("单据：{}，没有对应的预占记录", billIdList);
            return controlResult;
        }
        //查找关联的预占执行记录
        Map<Long, List<PlanExecuteRecord>> relateRecordMap = getRelatePlanExecuteRecordMap(planExecuteRecords, PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        logger.info("待取消的预占记录及其关联的释放预占记录：{}", relateRecordMap);
        // 再查找一次被释放的预占记录
        Map<Long, List<RelateRecord>> relateRelateRecord = getRelateRecordMap(relateRecordMap);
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
        // Records without report data contribute no report id, so reportMap.get returns null for
        // them in the loop.
        Set<Long> reportIdList = planExecuteRecords.stream().filter(item -> item.getReportData() != null).map(item -> item.getReportData().getReportId()).collect(Collectors.toSet());
        List<Report> reports = repository.loadSimpleReport(reportIdList, new ReportNeedPropDTO());
        // toMap throws IllegalStateException if two reports share an id. The report ids come from
        // a set, so each id is requested once.
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            logger.info("当前待取消预占记录：{}", planExecuteRecord);
            logger.info("当前待取消预占记录：{}", FpmSerializeUtil.serialize(planExecuteRecord));
            // 每个预占记录都要校验
            Long id = planExecuteRecord.getId();
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            Long billId = billBizInfo.getBillId();
            ReportData reportData = planExecuteRecord.getReportData();
            Long reportDataId = reportData.getId();
            Long systemId = planExecuteRecord.getSystemId();
            FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
            Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
            // The rate cache key combines the match rule, the bill, the report and the currency
            // dimension. Records that share all four reuse one lookup.
            String rateInfoAllMapKey = getRateMapKey(matchRuleInfoMap.get(id), billBizInfo, planExecuteRecord.getReportData().getReportId(), currencyDimension.getId());
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            // The cache is checked with containsKey rather than a null get, because a record with
            // no matched report data stores a null entry. That stops the rate lookup from being
            // repeated for the same key.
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
            logger.info("待取消预占记录:{},编制数据id:{},体系:{},汇率:{},当前待释放金额:{}", id, reportDataId, fundPlanSystem.getNumber(),
                    Objects.isNull(rateInfo) ? "" : rateInfo, currentReleaseAmount);
            // 单据切换了，要累计金额了
            if (concurringIdSet.add(billId)) {
                // 如果集合大小为1，说明单据切换了
                // 获取上一个单据id
                if (concurringIdSet.size() == 1) {
                    Long lastBillId = concurringIdSet.iterator().next();
                    logger.info("单据切换，上一个单据：{}，当前单据：{}", lastBillId, billId);
                    // 不在失败的集合中，说明预占成功，累加金额
                    if (!failedIdSet.contains(lastBillId)) {
                        logger.info("上一个单据：{}校验成功，单据冻结金额：{}", lastBillId, billHoldAmount);
                        // 将单据的冻结金额和单据关联的待释放金额都累计
                        summaryAmount(holdAmountMap, billHoldAmount);
                        summaryAmount(holdAmountMap, waitReleaseAmount);
                    }
                    // 最后清空金额
                    billHoldAmount.clear();
                    // set集合清空
                    concurringIdSet.clear();
                    // 累计后清空
                    waitReleaseAmount.clear();
                }
            }
            // Once a bill is marked failed, its remaining records are skipped and its pending
            // amounts are dropped. A single failed record therefore fails the whole bill.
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
                        // absolute value of the release link's amount, so a link of -300 gives an
                        // original record of 300 before checkStrategy runs.
                        PlanExecuteRecord originalRecord = relateRecord.getOriginalRecord();
                        originalRecord.setActAmount(relateRecord.getRealAmount().abs());
                        return originalRecord;
                    })
                    .collect(Collectors.toList());
            logger.info("取消预占，待取消预占执行记录：{}，关联的待重新预占执行记录：{}", originalRecordList);
            boolean result = checkStrategy(controlResult, waitReleaseAmount, originalRecordList, fundPlanSystemMap,
                    matchRuleInfoMap, billHoldAmount, rateInfoAllMap, reportMap.get(reportData.getReportId()));
            // 校验不通过直接清空，不再计算
            if (!result) {
                // The failure is recorded per bill, not per record. All records of this bill are
                // left out of successRecords and successBillList below.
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
        controlResult.setSuccessIdList(successBillList);
        return controlResult;
    }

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
        // The result maps each bill id to the release records it needs. Bills with nothing to
        // release are absent and do not count as successful.
        Map<Long, List<PlanExecuteRecord>> billReportReleaseMap = checkIfNeedRelease(billSystemSetMap, entityType, version);
        if (billReportReleaseMap.isEmpty()) {
            logger.info("没有待释放的预占记录");
            return controlResult;
        }
        logger.info("待释放预占记录:{}", billReportReleaseMap);
        // All saved release records take the bizOpName of the first DTO, so the batch is treated
        // as one operation.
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

    @Override
    public ControlResult writePreOccupyAmount(List<Long> entityIds, String entityType, String version) {
        logger.info(String.format("执行数写入，【entityIds：%s】|【entityType：%s】|【version：%s】",
                FpmSerializeUtil.serialize(entityIds), entityType, version));
        StopWatchWithSummary.createUnstarted();
        ControlResult controlResult = new ControlResult();
       //①根据业务单据id+单据类型+版本 查预占执行记录

     List<PlanExecuteRecord> planExecuteRecords =controlRepo.loadPlanExecuteRecord(entityIds,entityType,version);
        // With no pre-occupy records for these bills, nothing is written and the result stays
        // empty.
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
        List<BillMatchRule> billMatchRules = controlRepo.loadBillMatchRule(new ArrayList<>(ruleIdS));
        // Rule ids were deduplicated into a set; toMap still throws if the repository returns the
        // same id twice.
        Map<Long, BillMatchRule> billMatchRuleMap = billMatchRules.stream().collect(Collectors.toMap(BillMatchRule::getId, Function.identity()));
        //③循环执行预占执行记录ids，构造执行数核心服务参数
        List<WritePreOccupyParamDTO> writePreOccupyParamDTOS = new ArrayList<>(planExecuteRecords.size());
        // 存储各单据报表的汇率信息，重复使用的时候先判断是否已经查询过了
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            //单据所在币种
            Long systemId = planExecuteRecord.getSystemId();
            FundPlanSystem system = systemMap.get(systemId);
            // Every system must have a CURRENCY dimension, or get() throws NoSuchElementException.
            Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
            // 预占执行记录匹配的报表数据
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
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
                if (rateInfoMap != null) {
                    // Only the rate for the record's own report is applied to the record itself.
                    // Rates for the other matched reports are passed on only through the DTO.
                    Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
                    if (rateInfo != null) {
                        planExecuteRecord.setRate(rateInfo.getRight());
                        planExecuteRecord.setRateDate(rateInfo.getLeft());
                        // The record's actual amount becomes rate times the original amount, so
                        // rate 7.1 on 100 gives 710. realAmount keeps the unconverted value, and
                        // the per-report rates reach the service through setRateInfo instead.
                        planExecuteRecord.setActAmount(rateInfo.getRight().multiply(realAmount));
                    }
                }
                if (realAmount != null) {
                    AmountUnit amountUnit = reportData.getAmountUnit();
                    // This converts from unit ONE into the report's unit. It relies on AmountUnit
                    // and AmountUnitEnum having the same constant names, because valueOf throws
                    // IllegalArgumentException on an unknown name.
                    realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmount);
                }
            }
            //写入执行数
            WritePreOccupyParamDTO writePreOccupyParamDTO = new WritePreOccupyParamDTO();
            if (rateInfoMap != null) {
                // Only the rate value is forwarded, keyed by report id. The rate date is not
                // forwarded.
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
            if (detailMatchInfo != null) {
                // Dimensions of type DETAILDIM go to the detail list, and every other dimension
                // type goes to the float list.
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
        // All records are written in a single batch call after every DTO has been built.
        controlInvokeService.writePreOccupyAmount(writePreOccupyParamDTOS);
        return controlResult;
    }

}
