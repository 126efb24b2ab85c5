package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.dto.CancelPreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleasePreOccAmountParamDTO;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 预算管控业务服务实现类
 *
 */

public class ControlBizService implements IControlBizService {

    private IControlRepository controlRepo;
    private IControlInvokeService controlInvokeService;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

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
        logger.info(String.format("预占数取消，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        // 1、查找初始化状态的占用取消的预算执行记录
        List<PlanExecuteRecord> planExecuteRecords = getPlanExecuteRecord(entityIds, entityType, PlanExecuteOpType.PRE_OCCUPY_DELETE, PlanExecuteStatus.INITIALIZE, version, null, null);
        logger.info("取消预占执行记录：{}", planExecuteRecords);

        // 2、查询关联 - 待取消的预占记录
        Map<Long, PlanExecuteRecord> cancelRelateRecordMap = getWaitPlanExecuteRecordMap(planExecuteRecords);
        logger.info("待取消的预占记录：{}", cancelRelateRecordMap);
        Map<Long, List<PlanExecuteRecord>> releaseRecordMap = getRelatePlanExecuteRecordMap(cancelRelateRecordMap.values().stream().collect(Collectors.toList()), PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        logger.info("待取消的预占记录对应的待取消释放的释放记录：{}", releaseRecordMap);
        // This cache is shared by setRateInfoForRelateRecord, the loop and
        // setReleaseRecordRelateInfo, so each fund plan system is loaded once per call.
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(planExecuteRecords.size());
        // Match rules for the cancel records, the pre-occupy records they cancel and the related
        // release records are loaded in one lookup. setReleaseRecordRelateInfo reads the same map.
        List<PlanExecuteRecord> queryMatchRulePlan = new ArrayList<>(cancelRelateRecordMap.values());
        queryMatchRulePlan.addAll(planExecuteRecords);
        queryMatchRulePlan.addAll(releaseRecordMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(queryMatchRulePlan);
        setRateInfoForRelateRecord(releaseRecordMap, matchRuleInfoMap, fundPlanSystemMap);
        // 3. 设置取消预占参数
        Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
        List<CancelPreOccAmountParamDTO> preOccAmtCancelParams = new ArrayList<>(planExecuteRecords.size());
        // The parameters are built outside the try block below, so an exception here, such as a
        // null report data, leaves this method uncaught. The release method builds its parameters
        // inside its try block instead.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            logger.info("开始组装参数：{}", planExecuteRecord);
            List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
            // A null matched list is replaced by an empty one, so the DTO never receives null
            // here.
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
            // The cache also stores null when the first record with this key has no matched report
            // data, so later records sharing the key get no rate info even if their own lists are
            // not empty.
            if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
                Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
                if (CollectionUtils.isNotEmpty(reportDataList)) {
                    rateInfoMap = getRateInfo(billMatchRule, billBizInfo, currencyDimension, reportDataList);
                }
                rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
            }
            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);
            if (Objects.nonNull(rateInfoMap)) {
                // Only the rate value of each pair is passed on and the date is dropped.
                // Collectors.toMap throws NullPointerException if any rate value is null.
                Map<Long, BigDecimal> rateInfo = rateInfoMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, rateEntry -> rateEntry.getValue().getValue()));
                cancelPreOccAmountParamDTO.setRateInfo(rateInfo);
            }
            setReleaseRecordRelateInfo(cancelPreOccAmountParamDTO, cancelRelateRecordMap.get(planExecuteRecord.getId()), releaseRecordMap, fundPlanSystemMap, matchRuleInfoMap);
            // 实际金额按报表金额单位换算
            BigDecimal actAmount = planExecuteRecord.getActAmount();
            AmountUnit amountUnit = reportData.getAmountUnit();
            // This relies on AmountUtil and AmountUnitEnum using the same constant names; valueOf
            // throws IllegalArgumentException for any name missing from AmountUnitEnum. The amount
            // is converted from unit ONE into the report's unit.
            BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);
            cancelPreOccAmountParamDTO.setPreOccupyAmount(realAmount);
            preOccAmtCancelParams.add(cancelPreOccAmountParamDTO);
            logger.info("取消预占参数：{}", cancelPreOccAmountParamDTO);
        }

        // 4、执行预占取消
        ControlResult controlResult = new ControlResult();
        // The id list is built before the call and is used for both outcomes, because the batch
        // succeeds or fails as a whole. It is a list, so a bill with several records appears more
        // than once.
        List<Long> successIdList = preOccAmtCancelParams.stream().map(cancelParam -> cancelParam.getBillBizInfo().getBillId()).collect(Collectors.toList());
        try {
            logger.info("取消预占参数：{}", SerializationUtils.toJsonString(preOccAmtCancelParams));
            FpmOperateResult<Void> voidFpmOperateResult = controlInvokeService.cancelPreOccupyAmount(preOccAmtCancelParams);
            if (voidFpmOperateResult.isSuccess()) {
                logger.info("业务单据:{},取消预占成功", successIdList);
                controlResult.setSuccessIdList(successIdList);
            } else {
                logger.info("业务单据:{},取消预占失败，错误信息:{}", successIdList, voidFpmOperateResult.getMessageList());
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

        logger.info(String.format("预占数释放，【entityIds：%s】|【entityType：%s】|【version：%s】", FpmSerializeUtil.serialize(entityIds), entityType, version));
        ControlResult controlResult = new ControlResult();

        // 获取释放预占的执行记录
        List<PlanExecuteRecord> recordList = controlRepo.loadPlanExecuteRecord(entityIds, entityType, version);
        // If there are no records, the result is returned with no success ids and no errors.
        if (CollectionUtils.isEmpty(recordList)) {
            logger.info("没有释放预占执行记录");
            return controlResult;
        }

        Map<Long, BillMatchRule> matchRuleInfoMap = getMatchRuleInfoMap(recordList);
        Map<Long, FundPlanSystem> fundPlanSystemMap = new HashMap<>(recordList.size());
        // A set is used because one bill can own several release records but is reported once.
        Set<Long> billIdSet = recordList.stream().map(PlanExecuteRecord::getBillBizInfo).map(BillBizInfo::getBillId).collect(Collectors.toSet());

        // Any exception while building or sending the parameters marks every bill in billIdSet as
        // failed.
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
                // The null-result caching rule is the same as in cancelPreOccupyAmount.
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
                BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), planExecuteRecord.getActAmount());
                paramDTO.setPreOccupyAmount(realAmount);
                paramDTO.setReportData(reportData);
                paramDTO.setBillBizInfo(planExecuteRecord.getBillBizInfo());
                // Unlike the cancel path, a null matched list is passed through unchanged.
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
                // An explicit array is needed because this call passes three placeholders.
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

}
