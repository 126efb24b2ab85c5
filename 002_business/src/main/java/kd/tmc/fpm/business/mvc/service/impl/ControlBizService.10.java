package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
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
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.dto.CancelPreOccAmountParamDTO;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    private IControlRepository controlRepo;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * Maps each execute record's id to the match rule named by its rule id.
     */
    private Map<Long, BillMatchRule> getMatchRuleInfoMap(List<PlanExecuteRecord> planExecuteRecords) {
        // 根据匹配规则id查询匹配规则信息
        List<BillMatchRule> billMatchRuleList = controlRepo.loadBillMatchRule(planExecuteRecords.stream()
                .map(PlanExecuteRecord::getMatchRuleId)
                .collect(Collectors.toList()));
        // toMap throws IllegalStateException if the repository returns two rules with the same id.
        Map<Long, BillMatchRule> billMatchRuleMap = billMatchRuleList.stream()
                .collect(Collectors.toMap(BillMatchRule::getId, Function.identity()));

        // 内存匹配
        Map<Long, BillMatchRule>  matchRuleMap = new HashMap<>(planExecuteRecords.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            Long id = planExecuteRecord.getId();
            Long matchRuleId = planExecuteRecord.getMatchRuleId();

            // If a record id appears more than once, the first stored rule is kept. The value is
            // null when no rule was loaded for the record's rule id.
            BillMatchRule billMatchRule = matchRuleMap.getOrDefault(id, billMatchRuleMap.get(matchRuleId));
            matchRuleMap.put(id,billMatchRule);
        }
        return matchRuleMap;
    }

    /**
     * Sets rate and rate date on each record that has matched report data, using the rate found
     * for its own report id.
     */
    private void setRateInfoForRelateRecord(Map<Long, List<PlanExecuteRecord>> relateRecordMap, Map<Long, BillMatchRule> matchRuleInfoMap, Map<Long, FundPlanSystem> fundPlanSystemMap) {

        for (List<PlanExecuteRecord> recordList : relateRecordMap.values()) {
            // The rate cache lives only for one group, so the same key in another group is looked
            // up again.
            Map<String, Map<Long, Pair<Date,BigDecimal>>> rateInfoAllMap = new HashMap<>();

            for (PlanExecuteRecord planExecuteRecord : recordList) {
                List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
                if (CollectionUtils.isEmpty(matchedReportDataList)) {
                    continue;
                }

                Long id = planExecuteRecord.getId();
                Long systemId = planExecuteRecord.getSystemId();
                FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, fundPlanSystemMap);
                // The system must have a currency main dimension, or the Optional get below throws
                // NoSuchElementException.
                BillMatchRule billMatchRule = matchRuleInfoMap.get(id);

                //获取币种维度
                Dimension currencyDimension = fundPlanSystem.getMainDimList().stream()
                        .filter(dimension -> dimension.getDimType() == DimensionType.CURRENCY)
                        .findFirst()
                        .get();

                String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(), currencyDimension.getId(), planExecuteRecord.getReportData().getReportId());

                // containsKey is used rather than a null check, so a null result from getRateInfo
                // is cached too and not looked up again for the same key within this group.
                if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                    Map<Long,Pair<Date,BigDecimal>> rateInfoMap = null;

                    //调用通用的获取汇率的方法
                    rateInfoMap = getRateInfo(billMatchRule, planExecuteRecord.getBillBizInfo(), currencyDimension, matchedReportDataList);

                    rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
                }

                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
                // A null rate map means no rate lookup was needed, and the record keeps its
                // current rate and rate date.
                if (Objects.isNull(rateInfoMap)) {
                    //无需查询汇率
                    continue;
                }
                ReportData reportData = planExecuteRecord.getReportData();
                // Rates are indexed by report id. A record whose report has no entry keeps its
                // rate unchanged.
                Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
                if (Objects.nonNull(rateInfo)) {
                    planExecuteRecord.setRate(rateInfo.getRight());
                    planExecuteRecord.setRateDate(rateInfo.getLeft());
                }


            }
        }
    }

    /**
     * Adds each amount of singleMap into summaryMap by report data id. A null map or an empty
     * singleMap leaves summaryMap unchanged.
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
     * A missing key counts as zero. A null amount makes add throw NullPointerException.
     */
    private void addAmount(Map<Long, BigDecimal> map, Long reportDataId, BigDecimal amount) {
        BigDecimal decimal = map.getOrDefault(reportDataId, BigDecimal.ZERO);
        decimal = decimal.add(amount);
        map.put(reportDataId, decimal);
    }

    private BigDecimal getAmount(Map<Long, BigDecimal> map, Long reportDataId) {
        return map.getOrDefault(reportDataId, BigDecimal.ZERO);
    }

    /**
     * Builds, per bill id, the pre-occupy release records still needed for the bill's successful
     * writes in the given systems. Returns an empty map when there are no bills or no loaded
     * records.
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
        // The repository is queried with no op-type filter. The op-type set is applied in memory
        // below, together with the delete, status and system checks.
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
                    // Every loaded record's bill id must be a key of billSystemSetMap, otherwise
                    // the set is null and this throws. Only records whose system is in that bill's
                    // set are kept.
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
            // Bills with no successful, undeleted pre-occupy write in their systems are skipped
            // and get no entry in the result.
            if (Objects.isNull(opRecordListMap) || opRecordListMap.isEmpty() || CollectionUtils.isEmpty(opRecordListMap.get(PlanExecuteOpType.PRE_OCCUPY_WRITE))) {
                logger.info("单据id:{}，不存在有效的预占记录，不需要释放预占记录", billId);
                continue;
            }

            // 需要释放预占的执行记录
            List<PlanExecuteRecord> releaseRecordList = billReleaseRecordListMap.getOrDefault(billId, new ArrayList<>(8));

            List<PlanExecuteRecord> executeRecords = opRecordListMap.get(PlanExecuteOpType.PRE_OCCUPY_WRITE);
            // Record ids must be unique within a bill, or toMap throws.
            Map<Long, PlanExecuteRecord> preWriteRecordMap = executeRecords.stream().collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));
            List<PlanExecuteRecord> releaseExecuteRecords = opRecordListMap.get(PlanExecuteOpType.PRE_OCCUPY_RELEASE);

            //2、计算剩余的释放预占金额
            Map<Long, RelateRecord> relateRecordMap = new HashMap<>(8);

            // 有预占执行记录和已释放过的预占执行记录
            if (!CollectionUtils.isEmpty(releaseExecuteRecords)) {
                for (PlanExecuteRecord releaseExecuteRecord : releaseExecuteRecords) {
                    Long originalRecordId = releaseExecuteRecord.getOriginalRecordId();
                    // The original is absent from the map when the write it points at was filtered
                    // out above. The RelateRecord then holds null as its original.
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
                // An original write whose actual amount is not greater than the real amount of its
                // related releases counts as fully released and gets no new release record. Any
                // other write, including one never released, goes on to step 3.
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
                // The release is built from a clone of the write and linked back through
                // originalRecordId. Its delete flag is cleared and its status reset to INITIALIZE.
                PlanExecuteRecord releaseRecord = planExecuteRecord.clone();
                releaseRecord.setOriginalRecordId(id);
                releaseRecord.setVersion(version);
                releaseRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
                releaseRecord.setDeleteStatus(false);
                releaseRecord.setExecuteDate(new Date());
                releaseRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
                if (Objects.isNull(relateRecord)) {
                    // With no earlier release, the release cancels the whole write. For example, a
                    // write of 100 yields a release of -100.
                    releaseRecord.setActAmount(releaseRecord.getActAmount().negate());
                } else {
                    BigDecimal realAmount = relateRecord.getRealAmount();
                    // With earlier releases, the new amount is the write's actual amount plus the
                    // real amount of its related releases.
                    releaseRecord.setActAmount(planExecuteRecord.getActAmount().add(realAmount));
                }
                releaseRecordList.add(releaseRecord);
                // The list goes into the result only once a release is added, so a bill whose
                // writes are all fully released has no entry.
                if (!billReleaseRecordListMap.containsKey(billId)) {
                    billReleaseRecordListMap.put(billId, releaseRecordList);
                }
            }
        }
        return billReleaseRecordListMap;
    }

    /**
     * Adds one CancelPreOccAmountParamDTO per release record of the relate record to the given
     * DTO's release list. Each carries rate info and the pre-occupy amount in the report's unit. A
     * null relate record adds nothing.
     */
    private void setReleaseRecordRelateInfo(CancelPreOccAmountParamDTO cancelPreOccAmountParamDTO, PlanExecuteRecord relateRecord, Map<Long, List<PlanExecuteRecord>> releaseRecordMap, Map<Long, FundPlanSystem> fundPlanSystemMap, Map<Long, BillMatchRule> matchRuleInfoMap) {
        if (Objects.isNull(relateRecord)) {
            return;
        }
        // 获取需要的执行记录
        List<PlanExecuteRecord> releaseRecord = releaseRecordMap.entrySet().stream().filter(entry -> relateRecord.getId().equals(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(releaseRecord)) {
            return;
        }

        List<CancelPreOccAmountParamDTO> releaseParam = cancelPreOccAmountParamDTO.getReleaseParam();
        // A missing or empty release list on the DTO is replaced by a new one. A non-empty list is
        // appended to.
        if (CollectionUtils.isEmpty(releaseParam)) {
            releaseParam = new ArrayList<>(releaseRecord.size());
            cancelPreOccAmountParamDTO.setReleaseParam(releaseParam);
        }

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
            // Converts the actual amount from unit ONE into the report's unit. valueOf throws
            // IllegalArgumentException if the report unit name has no AmountUnitEnum constant.
            BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);
            paramDTO.setPreOccupyAmount(realAmount);

            releaseParam.add(paramDTO);
        }

    }

    /**
     * Groups release records into RelateRecords, one per original record id, under the same outer
     * key as the input. Records without an original record id are skipped. An original the
     * repository does not return is held as null.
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
        // toMap throws IllegalStateException if the repository returns duplicate ids.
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
                if (EmptyUtil.isEmpty(originalRecordId)){
                    continue;
                }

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

}
