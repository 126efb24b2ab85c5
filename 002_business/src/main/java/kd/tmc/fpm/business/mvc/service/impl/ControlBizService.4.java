package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.utils.MessageHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    private IControlRepository controlRepo;

    /**
     * 控制策略服务 - 用于执行控制检查
     */
    private IControlService controlService;

    /**
     * 追踪服务 - 用于获取执行记录
     */
    private IControlTraceService traceService;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * Checks one matched row against its control strategy and returns whether it passes. The
     * strategy, rate and trace-info maps are caches filled lazily and shared across calls. The
     * hold and wait-release maps build up per report data id, so later rows in the same batch see
     * the amounts of earlier passing rows. A failing row leaves those two maps unchanged.
     */
    private boolean checkOccupyStraregy(MatchDataResultDTO matchDataResultDTO, ControlResult controlResult, Map<Long, FundPlanSystem> systemMap, Map<String, List<ExecuteRecordBizAddParamDTO>> recordBizParamByUniqueIdMap, Map<Long, BigDecimal> unReleaseAmtMaps, Map<Long, BigDecimal> holdAmtMaps, Map<String, ControlStrategy> strategyMap, Map<String, List<ControlTraceInfo>> exeRecordMap, List<ReportData> relationReportDataLst, Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap, Report report) {

        StopWatchWithSummary.createUnstarted();

        logger.info("开始校验策略");

        ReportData reportData = matchDataResultDTO.getReportData();

        Long reportOrgId = matchDataResultDTO.getReportOrgId();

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
            ControlStrategy controlStrategie = controlRepo.loadStrategy(matchRule.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId, true);
            strategyMap.put(strategyMapKey, controlStrategie);
        }
        // Strategies are cached per system, period type and report org, so rows sharing these load
        // once.
        ControlStrategy controlStrategie = strategyMap.get(strategyMapKey);

        // 获取uniqueId对应的执行记录业务参数
        ExecuteRecordBizAddParamDTO executeRecordBizAddParamDTO = recordBizParamByUniqueIdMap.get(matchDataResultDTO.getUniqueId()).get(0);
        // 未关联到数据：无控制策略则不通过，否则直接通过
        if (reportData == null) {
            // With no matching report data, the row fails only when no strategy exists. Otherwise
            // it passes and its execution record is flagged deleted.
            if (controlStrategie == null) {
                String msg = ResManager.loadKDString(String.format("%s 匹配规则下无法匹配到计划执行数。", matchRule.getName()), "ControlBizService_2", "tmc-fpm-business");
                controlResult.setErrMsg(msg);
                return false;
            }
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
        // The rate key covers the rule, bill, report and currency dimension. The cached map is
        // keyed by report id and read back below.
        if (!rateInfoAllMap.containsKey(rateInfoAllMapKey)) {
            // 获取对应的汇率
            Map<Long, Pair<Date, BigDecimal>> rateInfoMap = null;
            rateInfoMap = getRateInfo(matchRule, billBizInfo, currencyDimension, Collections.singletonList(reportData));
            rateInfoAllMap.put(rateInfoAllMapKey, rateInfoMap);
        }
        Map<Long, Pair<Date, BigDecimal>> rateInfoMap = rateInfoAllMap.get(rateInfoAllMapKey);

        Pair<Date, BigDecimal> rateInfo = rateInfoMap.get(reportData.getReportId());
        logger.info(String.format("策略校验-汇率信息，%s;%s",  matchDataResultDTO.getRealAmount(), JSON.toJSONString(rateInfo)));

        // 匹配出来的金额乘以汇率
        BigDecimal actAmount = rateInfo.getRight().multiply(matchDataResultDTO.getRealAmount());

        // 关联报表金额单位，金额转换为报表单位
        AmountUnit amountUnit = reportData.getAmountUnit();
        // Rate times matched amount gives the amount in unit ONE; for example 0.5 × 200 = 100. It
        // is then converted into the report data's amount unit so it compares with the plan
        // figures.
        BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);

        // 执行记录缓存key
        String exeRecordMapKey = String.format("%s#%s#%s", billBizInfo.getBillId(), billBizInfo.getEntityType(), system.getId());
        // Trace info is cached per bill, entity type and system, so rows of one bill query it
        // once.
        if (!exeRecordMap.containsKey(exeRecordMapKey)) {
            // 获取单据的控制追踪信息
            List<ControlTraceInfo> controlTraceInfoS = traceService.getControlTraceInfo(billBizInfo, system.getId());
            exeRecordMap.put(exeRecordMapKey, controlTraceInfoS);
        }
        List<ControlTraceInfo> controlTraceInfoS = exeRecordMap.get(exeRecordMapKey);
        // Only successful, undeleted pre-occupy writes and releases on the same report count
        // toward the amount still held by this bill.
        List<PlanExecuteRecord> prePlanExecRecords = controlTraceInfoS.stream().filter(Objects::nonNull)
                .map(o -> o.getExecuteRecordList()).filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(o -> o.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL)
                .filter(o -> o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE || o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE)
                .filter(o -> o.getReportData().getReportId().compareTo(reportData.getReportId()) == 0)
                .filter(o -> !o.getDeleteStatus())
                .collect(Collectors.toList());
        // Net pre-occupation left on this report. Writes add and releases subtract, using absolute
        // values so the stored signs do not matter. For example, a write of 100 and a release of
        // 30 give 70.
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

        List<Dimension> dimLstInfos = system.getDimList();
        //匹配维度信息
        Map<TemplateDim, Object> detailMatchInfo = matchDataResultDTO.getDetailMatchInfo();
        // The template dimensions that took part in the match are mapped back to the system's
        // dimensions by id. They are sent as the matched dimensions.
        Set<Long> dimensionIds = detailMatchInfo.entrySet().stream().filter(Objects::nonNull).map(o -> o.getKey().getDimensionId()).collect(Collectors.toSet());
        List<Dimension> matchDimensionLst = dimLstInfos.stream().filter(Objects::nonNull).filter(o -> dimensionIds.contains(o.getId())).collect(Collectors.toList());

        // Wait-release is passed negated. Hold covers only earlier passing rows, since this row's
        // amount goes separately as realAmount.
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

        // There are two failure paths. The service call itself can fail, reported through its
        // message list. Or the strategy can reject the row, reported through the result's error
        // list. Both join the messages with ";" under the bill id and return false.
        if (resultDTOFpmOperateResult.isSuccess()) {
            // 控制策略-执行结果
            ControlParamResultDTO result = resultDTOFpmOperateResult.getData();
            if (!result.isSuccess()) {
                logger.info("业务单据类型：{}，业务单据编号：{} 执行控制检查失败，失败原因：{}", billBizInfo.getEntityType(), billBizInfo.getBillNo(),
                        result.getErrorMessageList());
                controlResult.addErrMsg(billBizInfo.getBillId(), result.getErrorMessageList().stream().collect(Collectors.joining(";")));
                return false;
            }
            // 余额预警时发送提醒消息
            if (result.isWarn()) {
                logger.info("业务单据类型：{}，业务单据编号：{} 余额预警", billBizInfo.getEntityType(), billBizInfo.getBillNo(), result.getWarnMessageList());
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
                            messageInfo.setContentUrl("");
                            return null;
                        })
                        .build();
                MessageHelper.sendMessage(messageParam);
            }
            // 预占数累计
            holdAmt = realAmount.add(preHoldAmt);
            // Only a passing row reaches here. Its wait-release total and hold total (held before
            // plus this row's converted amount) become the starting amounts for the next row on
            // the same report data.
            unReleaseAmtMaps.put(reportDataId, waitReleaseAmt);
            holdAmtMaps.put(reportDataId, holdAmt);
            return true;
        } else {
            String errorMessage = resultDTOFpmOperateResult.getMessageList().stream().collect(Collectors.joining(";"));
            logger.info(errorMessage);
            controlResult.addErrMsg(billBizInfo.getBillId(), errorMessage);
            return false;
        }
    }
}
