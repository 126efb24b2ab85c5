package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.DimensionCombination;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

public class ControlBizService implements IControlBizService {

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * 获取返还执行记录
     */
    private PlanExecuteRecord getReleasePlanExecuteRecord(String version, String bizOpName, PlanExecuteRecord originalPlanExecuteRecord) {
        // The clone keeps the original's other data. The fields set below turn it into a new,
        // undeleted release record.
        PlanExecuteRecord releaseRecord = originalPlanExecuteRecord.clone();
        releaseRecord.setBizOpName(bizOpName);
        releaseRecord.setExecuteOpType(PlanExecuteOpType.RELEASE);
        releaseRecord.setDeleteStatus(Boolean.FALSE); //未删除
        // getReleasedAmt finds earlier releases of an original through this link.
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
        String billNo = paramDTO.getBillBizInfo().getBillNo();

        logger.info("当前单据：{}，无实占记录", billNo);
        if (!controlTraceDetailInfo.hasUpper()) {
            logger.info("当前单据：{}，无实占记录,上级亦无实占记录", billNo);
            return;
        }

        List<ExecuteRecordBizAddParamDTO> executeRecordBizAddParamLst =
                prepareFilter(Collections.singletonList(paramDTO), systemMap);
        if (CollectionUtils.isEmpty(executeRecordBizAddParamLst)) {
            logger.info("实占返还，当前单据:{}.无实占记录，过滤没有组织的参数，过滤后没有有效的参数", billNo);
            return;
        }

        // Taken before the loop because opAmount on paramDTO is reduced as releases are made.
        BigDecimal initialOpAmt = paramDTO.getOpAmount();

        //执行取数规则已经获取数据结果
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = getMatchedDataResult(systemMap, executeRecordBizAddParamLst);
        logger.info("当前单据：{}，匹配到的结果：{}", billNo, FpmSerializeUtil.serialize(matchedDataResult));

        List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
        // On failure, the error goes into controlResult and no release record is built.
        if (!matchedDataResult.isSuccess()) {
            String errMsg = String.join(";", matchedDataResult.getMessageList());
            logger.error(String.format("执行实占释放(返还)准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, errMsg));
            controlResult.setErrMsg(errMsg);
            return;
        }


        // Matched results and upper levels are used in list order, so earlier entries are drawn
        // down first.
        for (MatchDataResultDTO matchDataResultDTO : matchDataResultLst) {

            //还原执行取数规则的结果
            Long billId = matchDataResultDTO.getBillBizInfo().getBillId();
            String matchRuleNumber = matchDataResultDTO.getMatchRule().getNumber();
            if (!matchDataResultDTO.isSuccess()) {
                logger.info("业务单据：{}，执行取数规则：{}，不匹配", billId, matchRuleNumber);
                continue;
            }

            logger.info("业务单据：{}，执行取数规则：{}，匹配", billId, matchRuleNumber);

            DimensionCombination dimensionCombination = new DimensionCombination(matchDataResultDTO);

            List<List<PlanRecordInfo>> upperPlanRecordInfos = controlTraceDetailInfo.getUpperPlanRecordInfos();
            for (List<PlanRecordInfo> planRecordInfoList : upperPlanRecordInfos) {

                // Groups the records at one upper level by operation type. WRITE records are the
                // ones that can be released, and RELEASE records show what was already returned.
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
                        // Records with no report data are never released.
                        if (Objects.isNull(originalPlanExecuteRecord.getReportData())) {
                            continue;
                        }

                        logger.info("单据编号:{},执行取数规则编号:{},上级单据匹配到一致的维度的执行记录：{}",
                                new Object[]{billNo, matchRuleNumber, originalPlanExecuteRecord});

                        Long originalId = originalPlanExecuteRecord.getId();
                        BigDecimal originalActAmount = originalPlanExecuteRecord.getActAmount();

                        BigDecimal releasedAmt = getReleasedAmt(originalId, releasedPlanRecordInfoList, currentReleaseRealRecordList);

                        // Release records carry negated amounts, so adding them gives what is
                        // still returnable. For example, an original of 100 with releases of -30
                        // and -20 leaves 50.
                        BigDecimal factAvailableBakAmt = originalActAmount.add(releasedAmt);

                        // Zero or below means earlier releases already cover the whole original
                        // amount.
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
                        // Release the smaller of the remaining returnable amount and the amount
                        // still owed. With 50 returnable and 80 owed, 50 is released and 30 stays
                        // owed.
                        BigDecimal actAmount = factAvailableBakAmt.compareTo(opAmount) >= 0 ? opAmount : factAvailableBakAmt;

                        releaseRecord.setActAmount(actAmount.negate());
                        logger.info("单据编号:{},执行取数规则编号:{},原执行记录:{},生成返还执行记录:{}",
                                new Object[]{billNo, matchRuleNumber, originalPlanExecuteRecord, releaseRecord});

                        // Adding the new record here lets getReleasedAmt count it when a later
                        // rule or level matches the same original. Without it, one original could
                        // be released twice in the same operation.
                        currentReleaseRealRecordList.add(releaseRecord);

                        // This changes the caller's paramDTO, so after the call it holds the
                        // amount that could not be released.
                        paramDTO.setOpAmount(paramDTO.getOpAmount().subtract(actAmount));

                        // Stops as soon as the full amount is released. The partial-release log
                        // below is then skipped.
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
        // Logs only a partial release. If nothing was released, finalOpAmt equals initialOpAmt and
        // nothing is logged.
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
        // An AtomicReference holds the running sum because the lambdas below cannot reassign a
        // local variable. The result adds the persisted release records and those built in memory
        // for the current operation.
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
     * Builds the key "ruleId#currency#reportId"; for example, rule 5, currency CNY and report 7
     * give "5#CNY#7".
     */
    private String getRateMapKey(BillMatchRule billMatchRule, BillBizInfo billBizInfo, Long reportId, Long currDimId) {
        String currencyName = "";
        List<MatchMapping> mappings = billMatchRule.getMappings();
        for (MatchMapping mapping : mappings) {
            Long dimId = mapping.getDimId();
            // If several mappings point at currDimId, the last one wins.
            if (currDimId.equals(dimId)) {
                List<BizProps> bizProps = billBizInfo.getBizProps();
                // get() throws if no business prop matches the mapping, and the cast below needs
                // the value to be a String.
                BizProps currencyBizProp = bizProps.stream().filter(item -> item.getBizProp().equals(mapping.getBizProp())).findFirst().get();
                currencyName = (String) currencyBizProp.getValue();
            }
        }

        return String.format("%s#%s#%s", billMatchRule.getId(), currencyName, reportId);
    }
}
