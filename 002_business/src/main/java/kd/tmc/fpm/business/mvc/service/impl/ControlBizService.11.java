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
import java.util.function.Predicate;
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
import kd.tmc.fpm.business.domain.model.control.ExecuteNumberCancel;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordAmount;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.dto.CanceleRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

	private static Log logger = LogFactory.getLog(ControlBizService.class);

	/**
	 * 汇总各执行记录的实占、预占金额，并收集汇率信息
	 */
	private void fillDto(CanceleRealAmountParamDTO paramDTO, Map<Long, FundPlanSystem> fundPlanSystemMap,
						 Map<Long, BillMatchRule> matchRuleInfoMap) {
		List<ExecuteNumberCancel> executeNumberCancelList = paramDTO.getExecuteNumberCancelList();
		Map<Long,BigDecimal> rateInfo = paramDTO.getRateInfo();
		// 按汇率键缓存已获取的汇率信息
		Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap = new HashMap<>();

		// 遍历执行数据
		for (ExecuteNumberCancel executeNumberCancel : executeNumberCancelList) {
			PlanExecuteRecord waitReleasePlanExecuteRecord = executeNumberCancel.getWaitReleasePlanExecuteRecord();
			fillData(executeNumberCancel, waitReleasePlanExecuteRecord);
			// putAll overwrites by key, so when two records return a rate for the same key, the
			// record handled later wins.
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
		// The rate map is written back after all cancel items have added their rates.
		paramDTO.setRateInfo(rateInfo);

	}

	/**
	 * 获取汇率信息
	 */
	private Map<Long,BigDecimal> getRateInfo(Map<Long, FundPlanSystem> fundPlanSystemMap,
											 Map<Long, BillMatchRule> matchRuleInfoMap, PlanExecuteRecord
													 planExecuteRecord, Map<String, Map<Long, Pair<Date, BigDecimal>>> rateInfoAllMap) {
		Long id = planExecuteRecord.getId();
		BillMatchRule billMatchRule = matchRuleInfoMap.get(id);
		FundPlanSystem fundPlanSystem = getFundPlanSystem(planExecuteRecord.getSystemId(), fundPlanSystemMap);
		// The fund plan system must have a currency dimension; findFirst().get() throws
		// NoSuchElementException otherwise.
		Dimension dimension = fundPlanSystem.getDimList().stream().filter(item -> item.getDimType() == DimensionType
				.CURRENCY).findFirst().get();
		String rateInfoAllMapKey = getRateMapKey(billMatchRule, planExecuteRecord.getBillBizInfo(), planExecuteRecord
				.getReportData()
				.getReportId(), dimension.getId());

		// containsKey is used rather than a null check, so a null or empty rate result is cached
		// too and that key is not fetched again for later records in the same call.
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
		// Only the rate is kept per key; the date in the pair is dropped.
		return rateInfo.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue()
				.getRight()));
	}

	private void fillData(ExecuteNumberCancel executeNumberCancel, PlanExecuteRecord planExecuteRecord) {
		Map<Long, RecordAmount> amountMap = executeNumberCancel.getAmountMap();
		// 执行的金额
		BigDecimal actAmount = planExecuteRecord.getActAmount();
		Long id = planExecuteRecord.getId();
		ReportData reportData = planExecuteRecord.getReportData();
		AmountUnit amountUnit = reportData.getAmountUnit();
		// The report's AmountUnit name must match an AmountUnitEnum constant, or valueOf throws
		// IllegalArgumentException.
		BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class,
				amountUnit.name()), actAmount);
		// 累加执行金额
		RecordAmount recordAmount = amountMap.get(id);
		// The entry is created before the switch, so records of other op types still get an entry
		// in amountMap but add no amount to it. Records sharing an id add into the same entry.
		if (Objects.isNull(recordAmount)) {
			recordAmount = new RecordAmount(id);
			amountMap.put(id, recordAmount);
		}
		// Write and return both go into the actual bucket, and pre-occupy write and release both
		// go into the pre bucket. Each bucket sums whatever amounts the records carry.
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

	private List<ExecuteNumberCancel> getExecuteNumberCancelList(List<PlanExecuteRecord> planExecuteRecords,
																 List<PlanExecuteRecord> executeRecords) {
		// executeRecords collects output. It receives the cancel records first, then for each
		// cancel the target record, its release history, pre-occupy, pre-release and fact-back
		// records. The same record may be added more than once.
		executeRecords.addAll(planExecuteRecords);
		logger.info("取消实占执行记录:{}", planExecuteRecords);
		// 加载关联的待取消实占记录
		List<Long> releaseRecordIds = planExecuteRecords.stream().map(PlanExecuteRecord::getRelateRecordId)
				.collect(Collectors.toList());

		// Collectors.toMap throws IllegalStateException on a duplicate key, so the loaded records
		// must have distinct ids.
		Map<Long, PlanExecuteRecord> releaseRecordMap =
				controlRepo.loadPlanExecuteRecords(releaseRecordIds).stream().collect(
						Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));

		logger.info("待取消的实占执行记录:{}", releaseRecordMap);
		List<PlanExecuteRecord> recordList = controlRepo.loadRelatePlanExecuteRecord(releaseRecordIds);
		logger.info("待取消的实占记录关联的历史释放实占，释放预占和预占记录:{}", recordList);
		Map<PlanExecuteOpType, Map<Long, List<PlanExecuteRecord>>> executeOpTypeListMap =
				Collections.emptyMap();
		if (CollectionUtils.isNotEmpty(recordList)) {
			// Records are grouped as op type, then relateRecordId, then the list of records, so
			// each op type can be looked up per target record below.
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
			// Every relateRecordId must resolve to a loaded record, because its id is read below.
			PlanExecuteRecord waitReleaseRecord = releaseRecordMap.get(planExecuteRecord.getRelateRecordId());
			executeNumberCancel.setWaitReleasePlanExecuteRecord(waitReleaseRecord);
			executeRecords.add(waitReleaseRecord);
			if (Objects.isNull(executeOpTypeListMap)) {
				continue;
			}
			// 找出待取消实占记录的释放历史记录
			Long waitReleaseRecordId = waitReleaseRecord.getId();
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
		// Records without an original id are skipped. toMap throws if two of the rest share an
		// originalRecordId.
		Map<Long, PlanExecuteRecord> collect = planExecuteRecords.stream()
				.filter(record -> EmptyUtil.isNoEmpty(record.getOriginalRecordId()))
				.collect(Collectors.toMap(PlanExecuteRecord::getOriginalRecordId, Function.identity()));
		if (Objects.isNull(collect) || collect.isEmpty()) {
			return Collections.emptyMap();
		}
		// The records loaded by those original ids are filtered and grouped by their own
		// originalRecordId. An empty key set returns early, so the repository is never called with
		// an empty list.
		return controlRepo.loadPlanExecuteRecords(new ArrayList<>(collect.keySet())).stream()
				.filter(predicate::test)
				.collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
	}


	private IControlRepository controlRepo;

	private IControlMatchService controlMatchService;

	private IExecuteTimeService executeTimeService;


	/**
	 * Every failed id receives the same message.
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
		// One match parameter is built per input, in input order. The uniqueId is carried so
		// results can be related back to their inputs.
		List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(executeRecordBizAddParamLst.size());
		for (ExecuteRecordBizAddParamDTO executeRecordBizAddParam : executeRecordBizAddParamLst) {
			BillBizInfo billBizInfo = executeRecordBizAddParam.getBillBizInfo();
			BillMatchRule matchRule = executeRecordBizAddParam.getMatchRule();
			// The system is resolved from the match rule's systemId, and its full dimension list
			// is passed on for matching.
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
		if (CollectionUtils.isEmpty(paramDTOs)) {
			return Collections.emptyMap();
		}
		// The entity type of the first parameter is used for every parameter, so all of them are
		// expected to share it.
		String entityType = paramDTOs.get(0).getBillBizInfo().getEntityType();
		Map<Long, Set<Long>> billSysSetMap = new HashMap<>(paramDTOs.size());

		for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
			Long billId = param.getBillBizInfo().getBillId();
			// putIfAbsent stores the new set only on the first hit for a bill. Later hits get the
			// stored set back and add to it in place.
			Set<Long> systemIds = billSysSetMap.getOrDefault(billId, new HashSet<>(8));
			systemIds.add(param.getMatchRule().getSystemId());
			billSysSetMap.putIfAbsent(billId, systemIds);
		}

		for (ControlExcuteServiceLogParamDTO param : paramDTOs) {
			Long billId = param.getBillBizInfo().getBillId();
			Long systemId = param.getMatchRule().getSystemId();
			// A system with no configured timing for this operation is removed from its bill's
			// set. A bill whose set becomes empty is dropped entirely, so the result holds only
			// bills with at least one system to run.
			if (!executeTimeService.hasConfig(systemId, param.getBizOpName(), entityType,
					planExecuteOpType)) {
				// If the bill has already been dropped, the empty set makes the remove a no-op and
				// the removal of the bill repeats harmlessly.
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
	 * This only logs. Op types without a case here are not logged.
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

}
