package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    private static Log logger = LogFactory.getLog(ControlBizService.class);
    private IControlMatchService controlMatchService;
    private IExecuteTimeService executeTimeService;
    private IControlDataQueryService controlDataQueryService;
    private IControlInvokeService controlInvokeService;
    private IReportRepository repository;

    @Override
    public ControlResult writePreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramDTOs, String version) {
        ControlResult controlResult = new ControlResult();
        StopWatchWithSummary.createUnstarted();
        try {
            // An empty or null input returns a result with no success ids and no error message.
            if (CollectionUtils.isEmpty(paramDTOs)) {
                logger.warn("执行数预占写入记录为空.");
                return controlResult;
            }
            logger.info(String.format("预占数写入预备工作，【entityIds：%s】|【version：%s】",
                    FpmSerializeUtil.serialize(paramDTOs.stream().map(i -> i.getBillBizInfo().getBillId())
                            .collect(Collectors.toList())), version));
            // The entity type is read from the first parameter only and is used in the config key
            // for all of them, so the batch is expected to hold a single entity type.
            String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
            List<ControlExcuteServiceLogParamDTO> needRemoveParamS = new ArrayList<>(paramDTOs.size());
            Map<String, Boolean> configMap = new HashMap<>(paramDTOs.size());
            for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
                // hasConfig is cached per system, operation and entity type, so each distinct
                // combination is queried once per call.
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
            // This removes entries from the caller's list in place, so the caller sees only the
            // parameters that have a pre-occupy write configuration.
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

            // This map is built before clones are appended in the loop below, so it holds only the
            // records returned by prepareFilter.
            Map<String, List<ExecuteRecordBizAddParamDTO>> recordBizParamByUniqueIdMap = executeRecordBizAddParamLst.stream()
                    .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getUniqueId()));

            List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(executeRecordBizAddParamLst.size());
            for (ExecuteRecordBizAddParamDTO executeRecordBizAddParam : executeRecordBizAddParamLst) {
                BillBizInfo billBizInfo = executeRecordBizAddParam.getBillBizInfo();
                BillMatchRule matchRule = executeRecordBizAddParam.getMatchRule();
                // prepareFilter fills systemMap for every rule it returns a record for. A rule
                // system missing here would fail on getDimList.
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
            List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
            // A failure of the match call as a whole aborts the batch before anything is written.
            // Per-item failures below only exclude their bills.
            if (!matchedDataResult.isSuccess()) {
                String errMsg = String.join(";", matchedDataResult.getMessageList());
                logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, errMsg));
                controlResult.setErrMsg(errMsg);
                return controlResult;
            }
            Set<Long> failIds = new HashSet<>(matchDataResultLst.size());
            Map<Long, BigDecimal> unReleaseAmtMaps = new HashMap<>(16);
            Map<Long, BigDecimal> holdAmtMaps = new HashMap<>(16);

            List<MatchDataResultDTO> failMatchList = matchDataResultLst.stream().filter(item -> !item.isSuccess()).collect(Collectors.toList());
            for (MatchDataResultDTO matchDataResultDTO : failMatchList) {
                failIds.add(matchDataResultDTO.getBillBizInfo().getBillId());
                logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, matchDataResultDTO.getErrMsg()));
                // The error message is overwritten on each failed match, so only the last
                // failure's message is kept in the result.
                controlResult.setErrMsg(matchDataResultDTO.getErrMsg());
            }
            //将数据DTO结果关联至ExecuteRecord中
            Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();
            List<MatchDataResultDTO> successMathList = matchDataResultLst.stream().filter(MatchDataResultDTO::isSuccess).collect(Collectors.toList());
            // This marks records that have already received a match result, so the next result for
            // the same record triggers a clone.
            Map<ExecuteRecordBizAddParamDTO, Boolean> recordMap = new HashMap<>(successMathList.size());

            // 匹配的结果，有可能存在単据被上下两笔引用的情况，但最终单据->匹配单据关系不变，所以不作为匹配规则。
            // 但记录执行记录的时候，需要按匹配结果数量，来确定执行记录数量。
            for (MatchDataResultDTO matchResultDTO : successMathList) {
                // Entry id is compared with Objects.equals because it may be null when the record
                // is at bill level, while bill id and rule id are compared directly.
                Optional<ExecuteRecordBizAddParamDTO> first = executeRecordBizAddParamLst.stream()
                        .filter(item -> item.getBillBizInfo().getBillId().equals(matchResultDTO.getBillBizInfo().getBillId())
                                && Objects.equals(item.getBillBizInfo().getEntryId(), matchResultDTO.getBillBizInfo().getEntryId())
                                && item.getMatchRule().getId().equals(matchResultDTO.getMatchRule().getId()))
                        .findFirst();

                ExecuteRecordBizAddParamDTO planExecuteRecord = null;
                if (first.isPresent()) {
                    planExecuteRecord = first.get();
                    // A second successful match for the same bill, entry and rule must not
                    // overwrite the record already filled, so a clone is appended instead. As the
                    // comment above says, the number of execute records follows the number of
                    // match results.
                    if (recordMap.get(planExecuteRecord) != null && recordMap.get(planExecuteRecord)) {
                        planExecuteRecord = planExecuteRecord.clone();
                        executeRecordBizAddParamLst.add(planExecuteRecord);
                    } else {
                        recordMap.put(planExecuteRecord, true);
                    }
                } else {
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
                planExecuteRecord.setActAmount(matchResultDTO.getRealAmount());
                // Dimensions are split by type: detail dimensions are recorded separately from all
                // other matched dimensions, which are stored as float dimensions.
                if (detailMatchInfo != null) {
                    List<Long> detailDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() == DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                    List<Long> floatDimS = detailMatchInfo.keySet().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).map(TemplateDim::getDimensionId).collect(Collectors.toList());
                    planExecuteRecord.setFloatMatchedDimIdS(floatDimS);
                    planExecuteRecord.setDetailMatchedDimIdS(detailDimS);
                }
            }
            Map<String, ControlStrategy> strategyMap = new HashMap<>(matchDataResultLst.size());
            Map<String, List<ControlTraceInfo>> exeRecordMap = new HashMap<>(matchDataResultLst.size());
            // Matches are grouped by report so that the relation data and the report itself are
            // loaded once per report rather than once per match.
            Map<Long, List<MatchDataResultDTO>> matchDataResultMap =
                    matchDataResultLst.stream().filter(item -> item.isSuccess() && item.getReportData() != null)
                            .collect(Collectors.groupingBy(item -> item.getReportData().getReportId()));
            Set<Map.Entry<Long, List<MatchDataResultDTO>>> entries = matchDataResultMap.entrySet();

            List<Report> reports = repository.loadSimpleReport(matchDataResultMap.keySet()
                    , new ReportNeedPropDTO());
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));

            for (Map.Entry<Long, List<MatchDataResultDTO>> entry : entries) {
                Long reportId = entry.getKey();
                List<ReportDataQueryResult> reportDataQueryResults = controlDataQueryService.queryRelationData(reportId);
                List<ReportData> relationReportDataLst = ReportHelper.convert(reportDataQueryResults);
                List<MatchDataResultDTO> value = entry.getValue();
                for (MatchDataResultDTO matchDataResultDTO : value) {
                    // The check accumulates into the shared maps and the controlResult across all
                    // matches of the batch, so the order of reports and matches is visible in
                    // those totals.
                    boolean result = checkOccupyStraregy(matchDataResultDTO, controlResult, systemMap
                            , recordBizParamByUniqueIdMap, unReleaseAmtMaps, holdAmtMaps, strategyMap, exeRecordMap,
                            relationReportDataLst, rateInfoAllMap, reportMap.get(reportId));
                    if (!result) {
                        failIds.add(matchDataResultDTO.getBillBizInfo().getBillId());
                    }
                }
            }
            // Successful matches without report data still go through the strategy check, with no
            // strategy map, trace map, relation data or report.
            List<MatchDataResultDTO> nullDataList = matchDataResultLst.stream().filter(item -> item.isSuccess() && item.getReportData() == null).collect(Collectors.toList());
            for (MatchDataResultDTO matchDataResultDTO : nullDataList) {
                boolean result = checkOccupyStraregy(matchDataResultDTO, controlResult, systemMap, recordBizParamByUniqueIdMap, unReleaseAmtMaps, holdAmtMaps,
                        null, null, null, rateInfoAllMap, null);
                if (!result) {
                    failIds.add(matchDataResultDTO.getBillBizInfo().getBillId());
                }
            }
            // Failures are tracked per bill id, so one failed match or strategy check drops every
            // record of that bill, including clones and other entries, before anything is
            // persisted.
            executeRecordBizAddParamLst = executeRecordBizAddParamLst.stream().filter(o-> !failIds.contains(o.getBillBizInfo().getBillId()))
                    .collect(Collectors.toList());
            //入库
            FpmOperateResult result = controlInvokeService.prepareExecute(executeRecordBizAddParamLst, version);
            // When persisting fails, no success ids are set, so the caller gets only the joined
            // error message.
            if (!result.isSuccess()) {
                String errMsg = String.join(";", result.getMessageList());
                logger.error(String.format("执行准备失败，【entityIds：%s】|【version：%s】|【errMsg：%s】", FpmSerializeUtil.serialize(executeRecordBizAddParamLst), version, errMsg));
                controlResult.setErrMsg(errMsg);
                return controlResult;
            }
            List<Long> billIdList = executeRecordBizAddParamLst.stream().map(item -> item.getBillBizInfo().getBillId()).collect(Collectors.toList());

            // Because clones share their source's bill id, the success list can repeat a bill id
            // once per extra match.
            controlResult.setSuccessIdList(billIdList);
        } catch (Exception e) {
            String errMsg = ExceptionUtils.getStackTrace(e);
            logger.error(String.format("执行准备失败，errMsg：%s", errMsg));
            controlResult.setErrMsg(errMsg);
        }
        return controlResult;
    }

}
