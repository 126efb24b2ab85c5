/*
 * Records plan execution against report data: actual amounts go to the frealamt column and
 * pre-occupy amounts to the flockamt column of t_fpm_reportdatamain, and each step is logged as a
 * PlanExecuteRecord. Every public entry point builds two things in memory: the execute records to
 * save, and a list of (new amount, report data) pairs. A per-row running-total map lets several
 * inputs that hit the same row add up. The write flows first load each bill's trace history, sort
 * it so records matching the current record come first, and offset earlier writes, releases and
 * pre-occupies through execContrOpService. buildAffectNodeUpdateInfo then adds parent rows and
 * formula rows. Finally updateRealAmount runs the batch SQL and the records are saved in one new
 * transaction; any exception there rolls it back and becomes an error result.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ExecuteNumberCancel;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordAmount;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlInvokeService;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IExecContrOpService;
import kd.tmc.fpm.business.mvc.service.dto.CancelPreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.CanceleRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecContrCompareParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleasePreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleaseRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WritePreOccupyParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WriteRealAmountParamDTO;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 
 * control调用接口实现
 */
public class ControlInvokeService implements IControlInvokeService {
	
	private static Log logger = LogFactory.getLog(ControlInvokeService.class);
	
	/**
	 * 更新实际数sql
	 */
	private static final String REALAMOUNT_UPDATE_SQL = "update t_fpm_reportdatamain set frealamt=? where fentryid=?";
	
	/**
	 * 更新预占数sql
	 */
	private static final String PREOCCUPYAMT_UPDATE_SQL = "update t_fpm_reportdatamain set flockamt=? where fentryid=?";
	
	/**
	 * The write flows use these collaborators: controlRepository persists execute records,
	 * reportRepository loads reports for the roll-up, traceService reads a bill's execution
	 * history, execContrOpService builds offsetting records and adjusts the pending amounts, and
	 * reportService recalculates formula rows.
	 */
	private ControlRepository controlRepository = new ControlRepository();
	
	private ReportRepository reportRepository = new ReportRepository();
	
	private IControlTraceService traceService = new ControlTraceServiceImpl();
	
	private IExecContrOpService execContrOpService = new ExecContrOpServiceImpl();
	
	private IReportService reportService = new ReportService();
	
	
	/**
	 * 执行内容
	 * 1、 找到匹配结果，无匹配结果则为失败记录
	 * 2、 将匹配结果修改状态为提交成功
	 * 3、 生成执行单记录
	 * 4、 匹配结果的action按照【指标映射设置】更新指标项的执行数
	 * 5、 指标影响设置中的公式影响更新指标项的执行数
	 * @param paramDTOS
	 * @return
	 */
	@Override
	public FpmOperateResult writeRealAmount(List<WriteRealAmountParamDTO> paramDTOS) {
		// The result stays a success unless the transactional block at the end throws. Exceptions
		// raised while matching, offsetting or rolling up happen before that block, so they reach
		// the caller as exceptions and no error result is returned.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("执行数写入成功", "ControlInvokeService_1", "tmc_fpm_business", new Object[0]));
		//遍历匹配数据，更新执行数值
		StopWatchWithSummary.createUnstarted();
		// Holds (new actual amount, row) pairs in the order they are produced. A row can appear
		// several times; updateRealAmount keeps only the last pair for each entry id, so the
		// running total in sumFlagMap is what gets written.
		List<Tuple<BigDecimal, ReportData>> updateParams = new ArrayList<>(10);
		// Holds the same kind of pairs for lock (pre-occupy) amounts, produced when history
		// pre-occupies are released or deleted while an actual amount is written.
		List<Tuple<BigDecimal, ReportData>> updateParamsOfOccupy = new ArrayList<>(10);
		List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(paramDTOS.size());
		// Running actual total per report data id within this call. Example with rate 1: a row
		// stored with actAmt 100 is hit by two inputs of 30 and 20. The first gives 130 from the
		// stored value, the second starts from 130 and gives 150. The pairs (130,row) and
		// (150,row) are queued, and 150 is the value written.
		Map<Long, BigDecimal> sumFlagMap = new HashMap<>(16);
		Map<Long, BigDecimal> sumPreFlagMap = new HashMap<>(16);
		// Ids of history records already deleted or offset earlier in this batch. Later inputs for
		// the same bill skip them so the same record is not offset twice.
		Set<Long> deletedRecordIdS = new HashSet<>(16);
		// Caches the trace history per bill id, entity type and system id, so each bill's history
		// is loaded once per call even when many inputs share it.
		Map<String, List<ControlTraceInfo>> exeRecordMap = new HashMap<>();
		// Caches the sorted copy of a bill's history per bill id, entity type and matched report
		// data id. The ordering depends on the record it is compared with, so each matched row
		// gets its own sorted list.
		Map<String, List<ControlTraceInfo>> sortedRecordMap = new HashMap<>();
		//1.找到所有匹配结果
		for (WriteRealAmountParamDTO paramDTO : paramDTOS) {
			// Release records produced for this input, grouped by the bill id of the pre-occupy
			// they release. addRecordToTraceInfo later appends them to the cached trace lists, so
			// later inputs of the same bill see them as history.
			Map<Long, List<PlanExecuteRecord>> opPlanExecRecordMap = new HashMap<>(16);
			PlanExecuteRecord currWriteAmtRecord = paramDTO.getExecuteRecord();
			//判断匹配结果
			if (paramDTO.isMatchSuccess()) {
				BillBizInfo billBizInfo = paramDTO.getExecuteRecord().getBillBizInfo();
				//根据billid查出已经执行的记录
				String exeRecordMapKey = String.format("%s#%s#%s", billBizInfo.getBillId(), billBizInfo.getEntityType(), paramDTO.getExecuteRecord().getSystemId());
				if (!exeRecordMap.containsKey(exeRecordMapKey)) {
					List<ControlTraceInfo> controlTraceInfoS = traceService.getControlTraceInfo(billBizInfo, paramDTO.getExecuteRecord().getSystemId());
					exeRecordMap.put(exeRecordMapKey, controlTraceInfoS);
				}
				List<ControlTraceInfo> orgControlTraceInfoS = exeRecordMap.get(exeRecordMapKey);
				// Reads the execute record's report data id, so every input must carry report data
				// on its execute record.
				String sortedMapKey = String.format("%s#%s#%s", billBizInfo.getBillId(), billBizInfo.getEntityType(), currWriteAmtRecord.getReportData().getId());
				if (!sortedRecordMap.containsKey(sortedMapKey)) {
					sortedRecordMap.put(sortedMapKey, sortedExecuteRecord(orgControlTraceInfoS, currWriteAmtRecord));
				}
				List<ControlTraceInfo> controlTraceInfoS = sortedRecordMap.get(sortedMapKey);
				//刨除掉其中的预占执行数
				List<PlanExecuteRecord> occupyExecuteRecordS = controlTraceInfoS.stream()
						.filter(item ->  item.getExecuteRecordList() != null).map(ControlTraceInfo::getExecuteRecordList)
						.flatMap(Collection::stream).collect(Collectors.toList());
				// Keeps live records of the same system that this batch has not already deleted,
				// and drops pre-occupy deletions, which hold no amount to offset.
				occupyExecuteRecordS = occupyExecuteRecordS.stream().filter(o1 -> !o1.getDeleteStatus()
						&& !deletedRecordIdS.contains(o1.getId())
						&& o1.getExecuteOpType() != PlanExecuteOpType.PRE_OCCUPY_DELETE
						&& o1.getSystemId().equals(currWriteAmtRecord.getSystemId()))
						.collect(Collectors.toList());
				// 找有没有之前没有释放已经追加了的执行单
				Optional<PlanExecuteRecord> releaseOptional = occupyExecuteRecordS.stream()
						.filter(o1 -> o1.getExecuteOpType() == PlanExecuteOpType.RELEASE &&
								o1.getBillBizInfo().getEntityType().equals(currWriteAmtRecord.getBillBizInfo().getEntityType()))
						.findFirst();
				if (releaseOptional.isPresent()) {
					PlanExecuteRecord planExecuteRecord = releaseOptional.get();
					execContrOpService.deleteRecordAndUpdateAmt(planExecuteRecord, updateParams, sumFlagMap);
					deletedRecordIdS.add(planExecuteRecord.getId());
					planExecuteRecords.add(planExecuteRecord);
				}
				// 之前是否执行数提交，如果是 生成冲销单和执行写入（要刨除同版本的计划，跟自己比，当前版本的）（同单据执行数幂等处理）
				Optional<PlanExecuteRecord> first = occupyExecuteRecordS.stream()
						.filter(o1 -> o1.getExecuteOpType() == PlanExecuteOpType.WRITE && o1.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL
									      &&  o1.getBillBizInfo().getEntityType().equals(currWriteAmtRecord.getBillBizInfo().getEntityType())
									      && !o1.getVersion().equals(currWriteAmtRecord.getVersion()))
						.findFirst();
				if (first.isPresent()) {
					cancelRealAmt(first.get(), planExecuteRecords, occupyExecuteRecordS, updateParams, sumFlagMap,updateParamsOfOccupy,sumPreFlagMap);
				} else {
					// 需要找该单据还没冲销但后续发生匹配实体的单据（只找不同实体），追加一条冲销
					first = occupyExecuteRecordS.stream().filter(o1 -> !o1.getDeleteStatus() && o1.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL
										&& o1.getExecuteOpType() == PlanExecuteOpType.WRITE
										&& !o1.getBillBizInfo().getEntityType().equals(currWriteAmtRecord.getBillBizInfo().getEntityType()))
							.findFirst();
					if (first.isPresent()) {
						PlanExecuteRecord planExecuteRecord = first.get();
						// 先根据组织过滤
						if (planExecuteRecord.getReportOrgId().equals(currWriteAmtRecord.getReportOrgId())) {
							cancelRealAmt(first.get(), planExecuteRecords, occupyExecuteRecordS, updateParams, sumFlagMap,updateParamsOfOccupy,sumPreFlagMap);
						}
					}
				}
				// cancelRealAmt flags the cancelled write and its related pre-occupies as deleted
				// on the shared objects. Collecting their ids stops later inputs from touching
				// them, and the pre-occupy analysis below sees only live records.
				Set<Long> deleteIdS = occupyExecuteRecordS.stream().filter(item -> item.getDeleteStatus()).map(PlanExecuteRecord::getId).collect(Collectors.toSet());
				deletedRecordIdS.addAll(deleteIdS);
				occupyExecuteRecordS = occupyExecuteRecordS.stream().filter(o1 -> !o1.getDeleteStatus()).collect(Collectors.toList());
				// 之前是否存在预占单
				boolean hasPreOccupy = occupyExecuteRecordS.stream().anyMatch(item -> item.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE);
				if (hasPreOccupy) {
					// 预占单未释放的记录集
					List<PlanExecuteRecord> occupyRecords = getUnReleasedPreOccRecord(occupyExecuteRecordS, currWriteAmtRecord);
					// 剩余执行数
					BigDecimal surplusAmt = currWriteAmtRecord.getActAmount();
					// 是否需要新增预占记录
					boolean needCreateOccRecord = false;
					for (PlanExecuteRecord historyPlanExecuteRecord : occupyRecords) {
						// 剩余执行数为0直接跳出
						if (surplusAmt.compareTo(BigDecimal.ZERO) == 0) {
							break;
						}
						// 剔除之前释放的预占数
						BigDecimal historyAmt = historyPlanExecuteRecord.getActAmount();
						PlanExecuteRecord releaseRecord = null;
						// A null amount is passed for a full release and a negated remainder for a
						// partial one. The lock-amount effects go into updateParamsOfOccupy and
						// sumPreFlagMap.
						if (surplusAmt.compareTo(historyAmt) >= 0) {
							// 如果大于预占释放,全部释放
							releaseRecord = execContrOpService.releasePreOccRecord(historyPlanExecuteRecord, updateParamsOfOccupy, planExecuteRecords, currWriteAmtRecord.getId(), null, sumPreFlagMap);
							surplusAmt = surplusAmt.subtract(historyAmt);
						} else {
							// 如果小于预占释放,部分释放
							releaseRecord = execContrOpService.releasePreOccRecord(historyPlanExecuteRecord, updateParamsOfOccupy, planExecuteRecords, currWriteAmtRecord.getId(), surplusAmt.negate(), sumPreFlagMap);
							surplusAmt = BigDecimal.ZERO;
						}
						// Release records are grouped under the bill that owns the released
						// pre-occupy, for addRecordToTraceInfo.
						if(releaseRecord!=null){
							Long billId = historyPlanExecuteRecord.getBillBizInfo().getBillId();
							if (opPlanExecRecordMap.containsKey(billId)) {
								opPlanExecRecordMap.get(billId).add(releaseRecord);
							} else {
								List<PlanExecuteRecord> records = new ArrayList<>(10);
								records.add(releaseRecord);
								opPlanExecRecordMap.put(billId, records);
							}
						}
						ExecContrCompareParamDTO currWriteAmtCompareParam = new ExecContrCompareParamDTO(currWriteAmtRecord);
						ExecContrCompareParamDTO historyContrCompare = new ExecContrCompareParamDTO(historyPlanExecuteRecord);
						// The same comparison drives sortedExecuteRecord, where 0 files a record
						// as same dimension and amount and 2 as same dimension. Any other result
						// here sets the flag for adding a pre-occupy and cancel pair.
						int compareResult = currWriteAmtCompareParam.compare(historyContrCompare);
						// 如果维度、数值均相同，不需要更改预占数
						if (!needCreateOccRecord && compareResult!=0 && compareResult!=2) {
							needCreateOccRecord = true;
						}
					}
					if (needCreateOccRecord) {
						// The generated pre-occupy and its generated cancel are both marked
						// successful and linked to the write through relateRecordId. cancelRealAmt
						// later uses that link to delete pre-occupy records tied to this write.
						PlanExecuteRecord currOccupyRecord = execContrOpService.generateOccupyRecord(currWriteAmtRecord);
						currOccupyRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
						currOccupyRecord.setRelateRecordId(currWriteAmtRecord.getId());
						planExecuteRecords.add(currOccupyRecord);
						// 预占同维度同数值生成冲销记录
						PlanExecuteRecord currCancelOccupyRecord = execContrOpService.genCancelPreOccupyRecord(currOccupyRecord);
						currCancelOccupyRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
						currCancelOccupyRecord.setRelateRecordId(currWriteAmtRecord.getId());
						planExecuteRecords.add(currCancelOccupyRecord);
					}
				}
				// 匹配成功
				currWriteAmtRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
				// Rates are keyed by report id. Every report in reportDataList needs an entry, or
				// multiply receives null and throws.
				Map<Long, BigDecimal> rateMap = paramDTO.getRateInfo();
				for (ReportData reportData : paramDTO.getReportDataList()) {
					logger.info(String.format("汇率表信息：【%s】,编制数据id：【%s】", JSON.toJSONString(rateMap), reportData.getReportId()));
					BigDecimal exchangeRate = rateMap.get(reportData.getReportId());
					// Example: real amount 100 at rate 6.5 on a row whose stored actAmt is 1000
					// gives a total of 1650, unless an earlier input already raised the running
					// total for that row.
					BigDecimal realAmt = paramDTO.getRealAmount().multiply(exchangeRate);
					BigDecimal originValue = BigDecimal.ZERO;
					if (sumFlagMap.containsKey(reportData.getId())) {
						originValue = sumFlagMap.get(reportData.getId());
					} else {
						originValue = reportData.getActAmt();
					}
					BigDecimal number = realAmt.add(originValue);
					sumFlagMap.put(reportData.getId(), number);
					// 记录需要更新的编制数据和数量
					updateParams.add(Tuple.create(number, reportData));
				}

				// 根据匹配的编制数据设置执行单的编制组织
				ReportData matchedReportData = currWriteAmtRecord.getReportData();
				if (matchedReportData != null) {
					Object orgId = matchedReportData.getDimValByDimType(DimensionType.ORG, null);
					if (orgId != null) {
						currWriteAmtRecord.setReportOrgId(Long.valueOf(orgId.toString()));
					}
				}

				// 把后续发生的数据 补到执行单上
				addRecordToTraceInfo(controlTraceInfoS, opPlanExecRecordMap);
			} else {
				// 匹配失败
				currWriteAmtRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
				currWriteAmtRecord.setErrReason(paramDTO.getErrMsg());
			}
			// Both branches reach this point: matched and unmatched inputs alike are saved as
			// WRITE records dated now.
			currWriteAmtRecord.setExecuteDate(new Date());
			currWriteAmtRecord.setExecuteOpType(PlanExecuteOpType.WRITE);
			planExecuteRecords.add(currWriteAmtRecord);
		}
		List<Tuple<BigDecimal, Long>> finalUpdateParams = new ArrayList<>(updateParams.size());
		List<Tuple<BigDecimal, Long>> finalUpdateParamsOfOccupy = new ArrayList<>(updateParamsOfOccupy.size());
		//更新编制表数据
		updateParams = buildAffectNodeUpdateInfo(updateParams, false);
		updateParamsOfOccupy = buildAffectNodeUpdateInfo(updateParamsOfOccupy,true);
		for (Tuple<BigDecimal, ReportData> updateParam : updateParams) {
			finalUpdateParams.add(Tuple.create(updateParam.item1, updateParam.item2.getId()));
		}
		for (Tuple<BigDecimal, ReportData> updateParam : updateParamsOfOccupy) {
			finalUpdateParamsOfOccupy.add(Tuple.create(updateParam.item1, updateParam.item2.getId()));
		}
		// Both batch updates and the record save share one new transaction. If any of them throws,
		// none is committed and the error text includes the stack trace.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(updateParams)) {
					updateRealAmount(REALAMOUNT_UPDATE_SQL, finalUpdateParams,true);
				}
				if (!CollectionUtils.isEmpty(updateParamsOfOccupy)) {
					updateRealAmount(PREOCCUPYAMT_UPDATE_SQL, finalUpdateParamsOfOccupy,true);
				}
				//保存执行单记录
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			} catch (Exception e) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("执行数写入失败：%s", "ControlInvokeService_5", "tmc_fpm_business", ExceptionUtils.getStackTrace(e));
				logger.error(errMsg);
				result = FpmOperateResult.error(errMsg);
			}
		}
		
		return result;
	}

	@Override
	public FpmOperateResult releaseRealAmount(List<ReleaseRealAmountParamDTO> paramDTOS) {
		// Each input becomes a successful RELEASE record. Its converted amount is added to the
		// row's actual amount, so the sign of getRealAmount() sets the direction of the change. No
		// history lookup or offsetting takes place here.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("执行数释放成功",
				"ControlInvokeService_2",
				"tmc_fpm_business",
				new Object[0]));
		List<Tuple<BigDecimal, ReportData>> updateParams = new ArrayList<>(10);
		Map<Long, BigDecimal> sumFlagMap = new HashMap<>(16);
		//遍历匹配数据，更新执行数值
		List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(paramDTOS.size());
		for (ReleaseRealAmountParamDTO paramDTO : paramDTOS) {
			PlanExecuteRecord executeRecord = paramDTO.getExecuteRecord();
			executeRecord.setExecuteDate(new Date());
			executeRecord.setExecuteOpType(PlanExecuteOpType.RELEASE);
			executeRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
			List<ReportData> reportDataList = paramDTO.getReportDataList();
			Map<Long, BigDecimal> rateInfo = paramDTO.getRateInfo();
			for (ReportData reportData : reportDataList) {
				Long reportDataId = reportData.getId();
				BigDecimal realAmt = paramDTO.getRealAmount().multiply(rateInfo.get(reportData.getReportId()));
				// The running total starts from the stored actAmt only the first time a row is
				// seen in this call; later inputs build on the accumulated value.
				BigDecimal originValue = sumFlagMap.getOrDefault(reportDataId, reportData.getActAmt());
				BigDecimal number = originValue.add(realAmt);
				// 记录每条编制数据的原始执行数和累加后执行数
				sumFlagMap.put(reportDataId, number);
				updateParams.add(Tuple.create(number, reportData));
			}
			planExecuteRecords.add(executeRecord);
		}

		updateParams = buildAffectNodeUpdateInfo(updateParams,false);
		List<Tuple<BigDecimal, Long>> finalUpdateParams = new ArrayList<>(updateParams.size());
		for (Tuple<BigDecimal, ReportData> param : updateParams) {
			finalUpdateParams.add(Tuple.create(param.item1, param.item2.getId()));
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(finalUpdateParams)) {
					updateRealAmount(REALAMOUNT_UPDATE_SQL, finalUpdateParams,false);
				}
				//保存执行单记录
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			} catch (Exception e) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("执行数返还失败：%s",
						"ControlInvokeService_15",
						"tmc_fpm_business",
						ExceptionUtils.getStackTrace(e));
				logger.error(errMsg);
				result = FpmOperateResult.error(errMsg);
			}
		}
		return result;
	}

	@Override
	public FpmOperateResult prepareExecute(List<ExecuteRecordBizAddParamDTO> paramDTOs, String version) {
		logger.info(String.format("开始写入执行单记录: paramDTOs={%s}, version={%s}", LoggerPrintHelper.printObjectLoggerByJSON(paramDTOs), version));
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("写入执行单记录成功",
				"ControlInvokeService_3",
				"tmc_fpm_business",
				new Object[0]));
		try {
			List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(paramDTOs.size());
			for (ExecuteRecordBizAddParamDTO paramDTO : paramDTOs) {
				PlanExecuteRecord planExecuteRecord = controlMatchParamConverterToPlanExecuteRecord(paramDTO, version);
				planExecuteRecords.add(planExecuteRecord);
			}
			controlRepository.savePlanExecuteRecord(planExecuteRecords);
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("写入执行单记录失败：%s",
					"ControlInvokeService_7",
					"tmc_fpm_business",
					ExceptionUtils.getStackTrace(e));
			logger.error(errMsg);
			result = FpmOperateResult.error(errMsg);
		}
		return result;
	}

	/**
	 * 1、根据单据id，单据数据类型以及版本把执行单记录查询出来
	 * 2、设置记录状态为提交失败
	 * 3、记录提交失败原因
	 * @param entityIds
	 * @param entityType
	 * @param version
	 * @return
	 */
	@Override
	public FpmOperateResult failExecute(List<Long> entityIds, String entityType, String version, String errMsg) {
		// Marks every loaded record for the given bills, entity type and version as FAILURE with
		// the given reason. When the repository returns null, nothing is saved.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("执行单失败记录成功",
				"ControlInvokeService_9",
				"tmc_fpm_business",
				new Object[0]));
		try {
			List<PlanExecuteRecord> planExecuteRecords = controlRepository.loadPlanExecuteRecord(entityIds, entityType, version);
			if (null != planExecuteRecords) {
				planExecuteRecords.stream().filter(Objects::nonNull).forEach(o -> {
					o.setExecuteStatus(PlanExecuteStatus.FAILURE);
					o.setErrReason(errMsg);
					o.setExecuteDate(new Date());
				});
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			}
		} catch (Exception e) {
			String errMsgStr = ResManager.loadKDString("执行单失败记录失败：%s",
					"ControlInvokeService_10",
					"tmc_fpm_business",
					ExceptionUtils.getStackTrace(e));
			logger.error(errMsgStr);
			result = FpmOperateResult.error(errMsgStr);
		}
		return result;
	}
	
	/**
	 * 
	 * 删除执行单记录
	 */
	@Override
	public FpmOperateResult deleteExecuteRecord(List<Long> entityIds, String entityType, String version) {
		// A soft delete: records are flagged and re-dated but stay stored, and no report amounts
		// are changed.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("删除执行单记录成功",
				"ControlInvokeService_4",
				"tmc_fpm_business",
				new Object[0]));
		try {
			List<PlanExecuteRecord> planExecuteRecords = controlRepository.loadPlanExecuteRecord(entityIds, entityType, version);
			if (null != planExecuteRecords) {
				planExecuteRecords.stream().filter(Objects::nonNull).forEach(ControlInvokeService::flagDeleteStatusOfPlanExecuteRecord);
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			}
		} catch (Exception e) {
			String errMsg = ResManager.loadKDString("删除执行单记录失败：%s",
					"ControlInvokeService_8",
					"tmc_fpm_business",
					ExceptionUtils.getStackTrace(e));
			logger.error(errMsg);
			result = FpmOperateResult.error(errMsg);
		}
		return result;
	}

	/**
	 * 预占数写入流程
	 * @param paramDTOs
	 * @return
	 */
	@Override
	public FpmOperateResult<Void> writePreOccupyAmount(List<WritePreOccupyParamDTO> paramDTOs) {
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("预占数写入成功",
				"ControlInvokeService_11",
				"tmc_fpm_business",
				new Object[0]));
		StopWatchWithSummary.createUnstarted();
		// Ids of the records arriving in this batch. Scene-1 history deletion below skips them so
		// a batch never deletes its own incoming pre-occupies. Each non-null input must carry a
		// record, or getId throws.
		Set<Long> currOccIds = paramDTOs.stream().filter(Objects::nonNull)
				.map(o -> o.getPlanExecuteRecord().getId()).collect(Collectors.toSet());
		// 需要更新的报表和报表数据
		List<Tuple<BigDecimal, ReportData>> updateParamReports = new ArrayList<>(10);
		List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(paramDTOs.size());
		Map<Long, BigDecimal> sumFlagMap = new HashMap<>(16);
		Map<String, List<ControlTraceInfo>> exeRecordMap = new HashMap<>();
		// Cached by bill, entity type, system id and matched report data id, so each bill reuses
		// only the list sorted from its own trace records.
		Map<String, List<ControlTraceInfo>> sortedRecordMap = new HashMap<>();
		for (WritePreOccupyParamDTO paramDTO : paramDTOs) {
			// 对这张单据 分析原来是否存在预占执行单（比较维度+预占数）
			Map<Long, List<PlanExecuteRecord>> opPlanExecRecordMap = new HashMap<>(16);
			PlanExecuteRecord currPlanExecuteRecord = paramDTO.getPlanExecuteRecord();
			// 匹配成功
			Map<Long, BigDecimal> rateMap = paramDTO.getRateInfo();
			BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
			String exeRecordMapKey = String.format("%s#%s#%s", billBizInfo.getBillId(), billBizInfo.getEntityType(), paramDTO.getSystemId());
			if (!exeRecordMap.containsKey(exeRecordMapKey)) {
				List<ControlTraceInfo>  controlTraceInfoS = traceService.getControlTraceInfo(billBizInfo, paramDTO.getSystemId());
				exeRecordMap.put(exeRecordMapKey, controlTraceInfoS);
			}
			List<ControlTraceInfo> orgControlTraceInfoS = exeRecordMap.get(exeRecordMapKey);
			String sortedMapKey = String.format("%s#%s", exeRecordMapKey, currPlanExecuteRecord.getReportData().getId());
			if (!sortedRecordMap.containsKey(sortedMapKey)) {
				sortedRecordMap.put(sortedMapKey, sortedExecuteRecord(orgControlTraceInfoS, currPlanExecuteRecord));
			}
			List<ControlTraceInfo> controlTraceInfos = sortedRecordMap.get(sortedMapKey);
			// Unlike the actual-amount flow, no batch-wide set of deleted ids is consulted here.
			// Only each record's own delete flag filters it.
			List<PlanExecuteRecord> occupyExecuteRecordS = controlTraceInfos.stream().filter(item ->  item.getExecuteRecordList() != null)
					.map(ControlTraceInfo::getExecuteRecordList).flatMap(Collection::stream).collect(Collectors.toList());
			List<PlanExecuteRecord> records = occupyExecuteRecordS.stream().filter(o1 -> !o1.getDeleteStatus()
					&& o1.getExecuteOpType() != PlanExecuteOpType.PRE_OCCUPY_DELETE
					&& o1.getSystemId().equals(currPlanExecuteRecord.getSystemId()))
					.collect(Collectors.toList());
			// 分析，先前是否有同单据提交的预占单
			boolean hasPreOccupy = records.stream().anyMatch(item -> item.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE);
			// 2个预占提交同一单据无预占场景 ：先前没有数据。先前有1条相同维度相同金额的预占数
			int counts = 0;
			boolean hasPreBillPreOcc = false;
			BillBizInfo currBizBillInfo = currPlanExecuteRecord.getBillBizInfo();
			for (PlanExecuteRecord record : records) {
				BillBizInfo tempBizInfo = record.getBillBizInfo();
				Long billId = tempBizInfo.getBillId();
				Long entryId = tempBizInfo.getEntryId();
				String entityType = tempBizInfo.getEntityType();
				if ((entryId == null && currBizBillInfo.getEntryId() == null && billId.compareTo(currBizBillInfo.getBillId()) == 0) ||
						(entryId != null && currBizBillInfo.getEntryId() != null && entryId.compareTo(currBizBillInfo.getEntryId()) == 0
						&& billId.compareTo(currBizBillInfo.getBillId()) == 0)) {
					counts++;
					if (counts >= 2) {
						break;
					}
				}
				if (!StringUtils.equals(entityType, currBizBillInfo.getEntityType())) {
					// 其他快照类型的数据操作了，那就说不是首次预占了
					hasPreBillPreOcc = true;
					break;
				}
			}
			// 无数据，是首次预占
			boolean isFirstOccpy = hasPreOccupy && counts == 1 && !hasPreBillPreOcc;
			// 直接预占
			if (isFirstOccpy) {
				// 无预占表示是首次预占单提交
				currPlanExecuteRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
				planExecuteRecords.add(currPlanExecuteRecord);
			} else {
				//将单据的版本0或者1分为两类，一类需要删除历史数据，另一类需要合并
				//1、删除历史数据 2、合并历史数据
				int checkResult = checkSenceType(controlTraceInfos);
				List<PlanExecuteRecord> histroyPlanExcuteRecords = records.stream()
						.filter(o1 -> o1.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE || o1.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE).collect(Collectors.toList());
				//删除逻辑处理
				if (checkResult == 1) {
					// Scene 1 soft-deletes every earlier pre-occupy write or release that is not
					// part of this batch. The remove call before the add keeps the save list from
					// holding the record twice. The records that releasePreOccRecord generates go
					// into a fresh list that is then dropped; only its effects on
					// updateParamReports and sumFlagMap remain.
					histroyPlanExcuteRecords = histroyPlanExcuteRecords.stream().filter(Objects::nonNull).filter(o1 -> !currOccIds.contains(o1.getId())).collect(Collectors.toList());
					for (PlanExecuteRecord historyRecord : histroyPlanExcuteRecords) {
						// 直接删除，相当于给预占单追加一条冲销的记录
						planExecuteRecords.remove(historyRecord);
						historyRecord.setExecuteDate(new Date());
						historyRecord.setDeleteStatus(Boolean.TRUE);
						historyRecord.setExecuteDate(new Date());
						planExecuteRecords.add(historyRecord);
						execContrOpService.releasePreOccRecord(historyRecord, updateParamReports, new ArrayList<>(), currPlanExecuteRecord.getId(), null, sumFlagMap);
					}
				}else if (checkResult == 2 ) {
					//1个操作同单据无预占,两笔预占操作:追加一条释放
					dealOccupyNumberWrite(currPlanExecuteRecord, histroyPlanExcuteRecords, planExecuteRecords, updateParamReports, opPlanExecRecordMap, sumFlagMap);
				} else if (checkResult ==3 ){
					//多个操作同单据无预占取操作次数大于1的数据
					dealOccupyNumberWrite(currPlanExecuteRecord, histroyPlanExcuteRecords, planExecuteRecords, updateParamReports, opPlanExecRecordMap, sumFlagMap);
				}
				// 执行单版本信息
				currPlanExecuteRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
				currPlanExecuteRecord.setExecuteDate(new Date());
				currPlanExecuteRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
				planExecuteRecords.add(currPlanExecuteRecord);
			}
			// 执行单补充信息
			for (ControlTraceInfo controlTraceInfo : controlTraceInfos) {
				List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
				Set<PlanExecuteRecord> needAddRecordList = new HashSet<>(16);
				if (EmptyUtil.isEmpty(executeRecordList)) {
					continue;
				}
				Iterator<PlanExecuteRecord> iterator = new ArrayList<>(executeRecordList).iterator();
				while (iterator.hasNext()) {
					PlanExecuteRecord next = iterator.next();
					Long billId = next.getBillBizInfo().getBillId();
					List<PlanExecuteRecord> opPlanExecRecords = opPlanExecRecordMap.get(billId);
					if (EmptyUtil.isNoEmpty(opPlanExecRecords)) {
						needAddRecordList.addAll(opPlanExecRecords);
					}
				}
				executeRecordList.addAll(needAddRecordList);
			}
			// 记录需要更新的编制数据和预占数量
			for (ReportData reportData : paramDTO.getReportDataList()) {
				logger.info(String.format("汇率表信息：【%s】,编制数据id：【%s】", JSON.toJSONString(rateMap), reportData.getReportId()));
				BigDecimal exchangeRate = rateMap.get(reportData.getReportId());
				BigDecimal preOccAmt = paramDTO.getPreOccupyAmount().multiply(exchangeRate);
				BigDecimal originValue =  BigDecimal.ZERO;
				if (sumFlagMap.containsKey(reportData.getId())) {
					originValue = sumFlagMap.get(reportData.getId());
				} else {
					originValue = reportData.getLockAmt();
				}
				BigDecimal number = preOccAmt.add(originValue);
				sumFlagMap.put(reportData.getId(), number);
				updateParamReports.add(Tuple.create(number, reportData));
			}
		}

		// The roll-up runs inside the resource block but outside the inner try. An exception while
		// loading reports or calculating formulas therefore propagates to the caller instead of
		// becoming an error result.
		try (TXHandle tx = TX.requiresNew()) {
			List<Tuple<BigDecimal, Long>> updateParams = new ArrayList<>(updateParamReports.size());
			updateParamReports = buildAffectNodeUpdateInfo(updateParamReports,true);
			for (Tuple<BigDecimal, ReportData> updateParam : updateParamReports) {
				updateParams.add(Tuple.create(updateParam.item1, updateParam.item2.getId()));
			}
			try {
				if (!CollectionUtils.isEmpty(updateParams)) {
					updateRealAmount(PREOCCUPYAMT_UPDATE_SQL, updateParams,true);
				}
				//保存执行单记录
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			} catch (Exception e) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("预占数数写入失败：%s",
						"ControlInvokeService_12",
						"tmc_fpm_business",
						ExceptionUtils.getStackTrace(e));
				logger.error(errMsg);
				result = FpmOperateResult.error(errMsg);
			}
		}

		return result;
	}

	/**
	 * Keeps pre-occupy writes and releases where at least one of business operation, entity type
	 * or bill id differs from the current record, nets each write against its releases, then
	 * consumes the current amount against them. The resulting release records go to the caller's
	 * save list and to opPlanExecRecordMap.
	 */
	private void dealOccupyNumberWrite(PlanExecuteRecord currPlanExecuteRecord, List<PlanExecuteRecord> histroyPlanExcuteRecords,
	                                   List<PlanExecuteRecord> updateExecRecordCol,List<Tuple<BigDecimal, ReportData>> updateParams,
	                                   Map<Long, List<PlanExecuteRecord>> opPlanExecRecordMap, Map<Long, BigDecimal> sumFlagMap) {
		// 剔除其他单据的操作数据
		histroyPlanExcuteRecords = histroyPlanExcuteRecords.stream().filter(Objects::nonNull)
				.filter(o1 ->
						((o1.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE || o1.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE)
								&& (!o1.getBizOpName().equals(currPlanExecuteRecord.getBizOpName()) || !o1.getBillBizInfo().getEntityType().equals(currPlanExecuteRecord.getBillBizInfo().getEntityType())
								|| !o1.getBillBizInfo().getBillId().equals(currPlanExecuteRecord.getBillBizInfo().getBillId())))).collect(Collectors.toList());
		List<PlanExecuteRecord> releaseRecords = histroyPlanExcuteRecords.stream().filter(o1 -> o1.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE).collect(Collectors.toList());
		List<PlanExecuteRecord> occupyRecords = histroyPlanExcuteRecords.stream().filter(o1 -> o1.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE).collect(Collectors.toList());
		Set<Long> removeIds = new HashSet<>(occupyRecords.size());
		List<PlanExecuteRecord> nettedRecords = new ArrayList<>(occupyRecords.size());
		// 扣减每条预占记录已释放的金额
		for (PlanExecuteRecord occupyRecord : occupyRecords) {
			// Releases are linked to their pre-occupy through originalRecordId, and release
			// amounts are negative or zero here. Example: a pre-occupy of 100 with releases of -30
			// and -70 nets to 0 and is dropped; with only -30 it nets to 70.
			List<PlanExecuteRecord> currReleaseRecordLst = releaseRecords.stream().filter(o1 -> o1.getOriginalRecordId().compareTo(occupyRecord.getId()) == 0).collect(Collectors.toList());
			BigDecimal releaseTotalAmt = currReleaseRecordLst.stream().filter(Objects::nonNull).map(o1 -> o1.getActAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
			// 释放总金额加上预占写入金额等于0需要过滤掉
			BigDecimal balance = occupyRecord.getActAmount().add(releaseTotalAmt);
			if (balance.compareTo(BigDecimal.ZERO) == 0) {
				removeIds.add(occupyRecord.getId());
				continue;
			}
			// The net balance goes on a copy, so the shared record that the cached trace lists
			// also hold keeps its stored amount.
			PlanExecuteRecord nettedRecord = (PlanExecuteRecord) FpmSerializeUtil.deepCopy(occupyRecord, PlanExecuteRecord.class);
			nettedRecord.setActAmount(balance);
			nettedRecords.add(nettedRecord);
		}
		occupyRecords = nettedRecords;
		// 过滤掉剩余预占数为0的记录
		occupyRecords = occupyRecords.stream().filter(o1 -> !removeIds.contains(o1.getId())).collect(Collectors.toList());
		// 剩余开出的预占数 = 本次真实预占数 - 上次真实冲销数 - 上次预占数 + ...
		BigDecimal surplusAmt = currPlanExecuteRecord.getActAmount();
		logger.info(String.format("预占写入的当前单据信息：%s", LoggerPrintHelper.printObjectLoggerByJSON(currPlanExecuteRecord)));
		for (PlanExecuteRecord histroyPlanExcuteRecord : occupyRecords) {
			// 剩余执行数为0直接跳出
			if (surplusAmt.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
			// 剔除之前释放的预占数
			BigDecimal historyAmt = histroyPlanExcuteRecord.getActAmount();
			PlanExecuteRecord releaseRecord = null;
			if (surplusAmt.compareTo(historyAmt) >= 0) {
				// 如果大于预占释放,全部释放
				releaseRecord = execContrOpService.releasePreOccRecord(histroyPlanExcuteRecord, updateParams, updateExecRecordCol, currPlanExecuteRecord.getId(), null, sumFlagMap);
				surplusAmt = surplusAmt.subtract(historyAmt);
			} else {
				// 如果小于预占释放,部分释放
				releaseRecord = execContrOpService.releasePreOccRecord(histroyPlanExcuteRecord, updateParams, updateExecRecordCol, currPlanExecuteRecord.getId(), surplusAmt.negate(), sumFlagMap);
				// 金额小于0的情况也是可能的，部分释放
				surplusAmt = BigDecimal.ZERO;
			}

			// 把相关的执行单以及冲销原单 跟新到执行单上
			if (releaseRecord != null) {
				Long billId = histroyPlanExcuteRecord.getBillBizInfo().getBillId();
				if (opPlanExecRecordMap.containsKey(billId)) {
					opPlanExecRecordMap.get(billId).add(releaseRecord);
				} else {
					List<PlanExecuteRecord> records = new ArrayList<>(10);
					records.add(releaseRecord);
					opPlanExecRecordMap.put(billId, records);
				}
			}
		}
	}

	/**
	 *  规则，针对场景一，按每条预占一条冲销匹配
	 *  针对场景二，按第一条预占一条冲销一条预占匹配
	 *  针对场景三，按第一条预占一条冲销一条预占匹配
	 *  主要判断场景
	 * @param controlTraceInfos 需要判断的数据
	 */
	private int checkSenceType(List<ControlTraceInfo> controlTraceInfos) {
		// Groups every trace record, including deleted ones and all op types, by bill id and then
		// by business operation name. groupingBy rejects null keys, so each record needs a bill id
		// and an operation name.
		int checkResult = 0;

		//场景【操作相同】
		//1、一个操作同单据无预占，两笔预占操作
		//2、两个操作同单据无预占
		//3、3个操作同单据无预占
		//场景【操作不同】
		//4、一个操作同单据有预占
		//5、两个操作同单据有预占

		// 按单据和业务操作分组
		Map<Long, Map<String, List<PlanExecuteRecord>>> checkRecord = controlTraceInfos.stream()
				.filter(Objects::nonNull)
				.map(ControlTraceInfo::getExecuteRecordList).filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.collect(Collectors.groupingBy(billInfo-> billInfo.getBillBizInfo().getBillId(),
						Collectors.groupingBy(o -> o.getBizOpName())));
		if (checkRecord == null) {
			return checkResult;
		}
		//当为1时默认了为场景1
		if (checkRecord.size() == 1) {
			Set<Map.Entry<Long, Map<String, List<PlanExecuteRecord>>>> entries = checkRecord.entrySet();
			Map.Entry<Long, Map<String, List<PlanExecuteRecord>>> billMapEntry = entries.stream().filter(Objects::nonNull).findFirst().orElseGet(() -> null);
			if (billMapEntry == null) {
				return checkResult;
			}
			if (billMapEntry.getValue().size() == 1) {
				checkResult = 1;
			}
			if (billMapEntry.getValue().size() >1){
				checkResult = 2;
			}
		}
		if (checkRecord.size() >1 ) {
			checkResult = 3;
		}
		return checkResult;
	}

	/**
	 * 处理步骤
	 * 根据影响的编制数据更新每个编制表的数量
	 * 修改原执行单以及生成冲销记录并更新其状态。
	 * @param paramDTOList
	 * @return
	 */
	@Override
	public FpmOperateResult<Void> cancelPreOccupyAmount(List<CancelPreOccAmountParamDTO> paramDTOList) {
		// For each input: the target pre-occupy is soft-deleted, a successful, deleted
		// PRE_OCCUPY_DELETE record is logged, the converted amount is subtracted from each row's
		// lock amount, and every linked release is soft-deleted with its amount added back. A null
		// stored lockAmt counts as zero.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("预占数删除成功",
				"ControlInvokeService_13",
				"tmc_fpm_business",
				new Object[0]));
		List<Tuple<BigDecimal, ReportData>> updateParams = new ArrayList<>(10);
		List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(paramDTOList.size());
		Map<Long, BigDecimal> sumFlagMap = new HashMap<>(16);
		for (CancelPreOccAmountParamDTO cancelPreOccAmountParamDTO : paramDTOList) {
			// 1、匹配成功，写入类型为预占删除，状态为成功，是否删除为真
			PlanExecuteRecord executeRecord = cancelPreOccAmountParamDTO.getPlanExecuteRecord();
			// 2、原来的预占单更新状态为已删除
			PlanExecuteRecord waitCancelPlanExecuteRecord = cancelPreOccAmountParamDTO.getWaitCancelPlanExecuteRecord();
			flagDeleteStatusOfPlanExecuteRecord(waitCancelPlanExecuteRecord);
			executeRecord.setExecuteDate(new Date());
			executeRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_DELETE);
			executeRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
			executeRecord.setDeleteStatus(Boolean.TRUE);
			// 3、原来的预占影响的编制表，根据公式和预置数重新计算编制表，记录需要更新的编制数据和预占数量
			List<ReportData> reportDataList = cancelPreOccAmountParamDTO.getReportDataList();
			Map<Long, BigDecimal> rateInfo = cancelPreOccAmountParamDTO.getRateInfo();
			for (ReportData reportData : reportDataList) {
				// Example: a row locked at 500 with a pre-occupy of 200 at rate 1 drops to 300. A
				// linked release of -80 on the same row raises it back to 380.
				BigDecimal realAmt = cancelPreOccAmountParamDTO.getPreOccupyAmount().multiply(rateInfo.get(reportData.getReportId()));
				BigDecimal originValue;
				if (sumFlagMap.containsKey(reportData.getId())) {
					originValue = sumFlagMap.get(reportData.getId());
				} else {
					originValue = Optional.ofNullable(reportData.getLockAmt()).orElse(BigDecimal.ZERO);
				}
				BigDecimal number = originValue.subtract(realAmt);
				sumFlagMap.put(reportData.getId(), number);
				updateParams.add(Tuple.create(number, reportData));
			}
			planExecuteRecords.add(executeRecord);
			planExecuteRecords.add(waitCancelPlanExecuteRecord);
			// 4、关联的释放记录金额加回预占数并标记删除
			List<CancelPreOccAmountParamDTO> releaseParam = cancelPreOccAmountParamDTO.getReleaseParam();
			for (CancelPreOccAmountParamDTO releaseRecord : releaseParam) {
				PlanExecuteRecord record = releaseRecord.getPlanExecuteRecord();
				List<ReportData> matchedReportDataList = record.getMatchedReportDataList();
				for (ReportData reportData : matchedReportDataList) {
					// Release amounts are added back as absolute values, without an exchange rate,
					// onto the rows matched by the release record itself.
					BigDecimal realAmount = record.getActAmount().abs();
					BigDecimal originValue = sumFlagMap.getOrDefault(reportData.getId(), Optional.ofNullable(reportData.getLockAmt()).orElse(BigDecimal.ZERO));
					BigDecimal number = originValue.add(realAmount);
					sumFlagMap.put(reportData.getId(), number);
					updateParams.add(Tuple.create(number, reportData));
				}
				flagDeleteStatusOfPlanExecuteRecord(record);
				planExecuteRecords.add(record);
			}
		}

		updateParams = buildAffectNodeUpdateInfo(updateParams,true);

		List<Tuple<BigDecimal, Long>> finalUpdateParams = new ArrayList<>(updateParams.size());
		for (Tuple<BigDecimal, ReportData> param : updateParams) {
			finalUpdateParams.add(Tuple.create(param.item1, param.item2.getId()));
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(updateParams)) {		
					updateRealAmount(PREOCCUPYAMT_UPDATE_SQL, finalUpdateParams,false);
				}
				//保存执行单记录
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			} catch (Exception e) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("预占数删除失败：%s",
						"ControlInvokeService_6",
						"tmc_fpm_business",
						ExceptionUtils.getStackTrace(e));
				logger.error(errMsg, e);
				result = FpmOperateResult.error(errMsg);
			}
		}
		return result;
	}

	/**
	 * 操作流程.
	 * 1、执行单置为预占释放，状态为成功
	 * 2、按汇率累加受影响编制数据的预占数
	 * 3、更新编制表并保存执行单记录
	 * @param paramDTOList
	 * @return
	 */
	@Override
	public FpmOperateResult<Void>  releasePreOccupyAmount(List<ReleasePreOccAmountParamDTO> paramDTOList) {
		// Each input becomes a successful PRE_OCCUPY_RELEASE record, and its converted amount is
		// added to the lock amount of each affected row. The sign of getPreOccupyAmount()
		// therefore decides whether the lock goes up or down.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("执行数删除成功",
				"ControlInvokeService_2",
				"tmc_fpm_business",
				new Object[0]));
		List<Tuple<BigDecimal, ReportData>> updateParams = new ArrayList<>(10);
		List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(paramDTOList.size());
		Map<Long, BigDecimal> sumFlagMap = new HashMap<>(16);
		for (ReleasePreOccAmountParamDTO paramDTO : paramDTOList) {
			// 1、之前的执行单置为已成功,过程为预占释放
			PlanExecuteRecord executeRecord = paramDTO.getPlanExecuteRecord();
			executeRecord.setExecuteDate(new Date());
			executeRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
			executeRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
			// 2、将释放的预占数累加到受影响编制数据的预占数上
			List<ReportData> reportDataList = paramDTO.getReportDataList();
			Map<Long, BigDecimal> rateInfo = paramDTO.getRateInfo();
			for (ReportData reportData : reportDataList) {
				BigDecimal realAmt = paramDTO.getPreOccupyAmount().multiply(rateInfo.get(reportData.getReportId()));
				BigDecimal originValue;
				if (sumFlagMap.containsKey(reportData.getId())) {
					originValue = sumFlagMap.get(reportData.getId());
				} else {
					originValue = Optional.ofNullable(reportData.getLockAmt()).orElse(BigDecimal.ZERO);
				}
				BigDecimal number = originValue.add(realAmt);
				sumFlagMap.put(reportData.getId(), number);
				updateParams.add(Tuple.create(number, reportData));
			}
			planExecuteRecords.add(executeRecord);
		}

		updateParams = buildAffectNodeUpdateInfo(updateParams,true);

		List<Tuple<BigDecimal, Long>> finalUpdateParams = new ArrayList<>(updateParams.size());
		for (Tuple<BigDecimal, ReportData> param : updateParams) {
			finalUpdateParams.add(Tuple.create(param.item1, param.item2.getId()));
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(updateParams)) {
					updateRealAmount(PREOCCUPYAMT_UPDATE_SQL, finalUpdateParams,false);
				}
				//保存执行单记录
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			} catch (Exception e) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("释放预占数失败：%s",
						"ControlInvokeService_14",
						"tmc_fpm_business",
						ExceptionUtils.getStackTrace(e));
				logger.error(errMsg, e);
				result = FpmOperateResult.error(errMsg);
			}
		}
		return result;
	}

	/**
	 * 处理流程（1、变更真实数 2、删除原始预占数 3、删除后续预占 4、释放信息生成）
	 * 1. 找寻字段涉及到的执行数
	 * 2. 找寻真实数影响的编制表，删除功能涉及则裁剪保存，编辑功能涉及则更新公式，更新真实数
	 * 3. 删除核对影响的预占数，根据原始的【撤回过程】准备数据【释放复现】
	 * @param paramDTO
	 * @return
	 */
	@Override
	public FpmOperateResult<Void> cancelRealAmount(CanceleRealAmountParamDTO paramDTO) {
		// Reverses an actual write together with everything packaged with it. The write, its
		// release history, the original pre-occupies, the re-created pre-occupies and the
		// fact-back records are all soft-deleted, and a CANCEL record is added. Each packaged
		// record's amount is then subtracted from the actual or lock totals of its matched rows.
		FpmOperateResult result = FpmOperateResult.success(ResManager.loadKDString("预占数删除成功",
				"ControlInvokeService_13",
				"tmc_fpm_business",
				new Object[0]));
		// 当前journery涉及的所有单据的前后执行单
		List<ExecuteNumberCancel> executeNumberCancelList = paramDTO.getExecuteNumberCancelList();
		List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(executeNumberCancelList.size());
		Map<Long, ReportData> mergedReportDataMap = new HashMap<>(16);
		Map<Long, BigDecimal> sumAclRecordMap = new HashMap<>(16);
		Map<Long, BigDecimal> sumPreRecordMap = new HashMap<>(16);
		// Running totals are shared across all cancels in the call. Two cancels touching one row
		// therefore subtract in sequence, starting from its stored amount only once.
		for (ExecuteNumberCancel executeNumberCancel : executeNumberCancelList) {
			// 待删除的实际执行数 打上删除标记
			PlanExecuteRecord waitReleasePlanExecuteRecord = executeNumberCancel.getWaitReleasePlanExecuteRecord();
			flagDeleteStatusOfPlanExecuteRecord(waitReleasePlanExecuteRecord);
			planExecuteRecords.add(waitReleasePlanExecuteRecord);

			// 生成当前执行单，执行完成标记
			PlanExecuteRecord planExecuteRecord = executeNumberCancel.getPlanExecuteRecord();
			planExecuteRecord.setExecuteOpType(PlanExecuteOpType.CANCEL);
			planExecuteRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
			planExecuteRecord.setDeleteStatus(Boolean.TRUE);
			planExecuteRecords.add(planExecuteRecord);

			// 计算 待删除的实际执行单 影响的编制表， 包含了 原始预占数+预占打包+原始实际数+实际打包释放
			Map<Long, BigDecimal> rateInfo = paramDTO.getRateInfo();
			// A single rate map from the top-level parameter serves every cancel. It needs an
			// entry for each report touched by any packaged record.
			calculateReportAmount(executeNumberCancel.getAmountMap(), waitReleasePlanExecuteRecord, sumAclRecordMap, sumPreRecordMap, rateInfo, mergedReportDataMap);
			// 执行数冲销历史数据打包
			List<PlanExecuteRecord> releaseHistoryRecordList = executeNumberCancel.getReleaseHistoryRecordList();
			for (PlanExecuteRecord releaseHistoryRecord : releaseHistoryRecordList) {
				// 报表是需要从执行单上重新找的
				calculateReportAmount(executeNumberCancel.getAmountMap(), releaseHistoryRecord, sumAclRecordMap, sumPreRecordMap, rateInfo, mergedReportDataMap);
				flagDeleteStatusOfPlanExecuteRecord(releaseHistoryRecord);
				planExecuteRecords.add(releaseHistoryRecord);
			}
			// 原始预占数打包
			List<PlanExecuteRecord> preRecordList = executeNumberCancel.getPreRecordList();
			for (PlanExecuteRecord preRecord : preRecordList) {
				calculateReportAmount(executeNumberCancel.getAmountMap(), preRecord, sumAclRecordMap, sumPreRecordMap, rateInfo, mergedReportDataMap);
				flagDeleteStatusOfPlanExecuteRecord(preRecord);
				planExecuteRecords.add(preRecord);
			}
			// 预占数复现打包
			List<PlanExecuteRecord> releaseRreRecordList = executeNumberCancel.getReleaseRreRecordList();
			for (PlanExecuteRecord releaseRreRecord : releaseRreRecordList) {
				calculateReportAmount(executeNumberCancel.getAmountMap(), releaseRreRecord, sumAclRecordMap, sumPreRecordMap, rateInfo, mergedReportDataMap);
				flagDeleteStatusOfPlanExecuteRecord(releaseRreRecord);
				planExecuteRecords.add(releaseRreRecord);
			}
			// 实际执行数打回历史数，不需要管理继承关系了
			List<PlanExecuteRecord> factBackRecordList = executeNumberCancel.getFactBackRecordList();
			for (PlanExecuteRecord factBackRecord : factBackRecordList) {
				calculateReportAmount(executeNumberCancel.getAmountMap(), factBackRecord, sumAclRecordMap, sumPreRecordMap, rateInfo, mergedReportDataMap);
				flagDeleteStatusOfPlanExecuteRecord(factBackRecord);
				planExecuteRecords.add(factBackRecord);
			}
		}

		// 生成编制表更新数据，修改关联
		List<Tuple<BigDecimal, ReportData>> actUpdateParams = new ArrayList<>(10);
		List<Tuple<BigDecimal, ReportData>> preUpdateParams = new ArrayList<>(10);
		for (Map.Entry<Long, BigDecimal> aclEntry : sumAclRecordMap.entrySet()) {
			Long reportDataId = aclEntry.getKey();
			BigDecimal recordAmount = aclEntry.getValue();
			actUpdateParams.add(Tuple.create(recordAmount, mergedReportDataMap.get(reportDataId)));
		}
		for (Map.Entry<Long, BigDecimal> preEntry : sumPreRecordMap.entrySet()) {
			Long reportDataId = preEntry.getKey();
			BigDecimal recordPreAmount = preEntry.getValue();
			preUpdateParams.add(Tuple.create(recordPreAmount, mergedReportDataMap.get(reportDataId)));
		}
		preUpdateParams = buildAffectNodeUpdateInfo(preUpdateParams,true);
		actUpdateParams = buildAffectNodeUpdateInfo(actUpdateParams,false);
		// 更新编制表
		List<Tuple<BigDecimal, Long>> finalActUpdateParams = new ArrayList<>(10);
		List<Tuple<BigDecimal, Long>> finalPreUpdateParams = new ArrayList<>(10);
		for (Tuple<BigDecimal, ReportData> param : actUpdateParams) {
			finalActUpdateParams.add(Tuple.create(param.item1, param.item2.getId()));
		}
		for (Tuple<BigDecimal, ReportData> param : preUpdateParams) {
			finalPreUpdateParams.add(Tuple.create(param.item1, param.item2.getId()));
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!CollectionUtils.isEmpty(actUpdateParams)) {
					updateRealAmount(REALAMOUNT_UPDATE_SQL, finalActUpdateParams,true);
				}
				if (!CollectionUtils.isEmpty(preUpdateParams)) {
					updateRealAmount(PREOCCUPYAMT_UPDATE_SQL, finalPreUpdateParams,true);
				}
				//保存执行单记录
				controlRepository.savePlanExecuteRecord(planExecuteRecords);
			} catch (Exception e) {
				tx.markRollback();
				String errMsg = ResManager.loadKDString("预占数删除失败：%s",
						"ControlInvokeService_6",
						"tmc_fpm_business",
						ExceptionUtils.getStackTrace(e));
				logger.error(errMsg, e);
				result = FpmOperateResult.error(errMsg);
			}
		}
		return result;
	}
	
	// 扣减执行单对编制数据实际数或预占数的影响
	private void calculateReportAmount(Map<Long, RecordAmount> amountMap, PlanExecuteRecord planExecuteRecord, Map<Long, BigDecimal> sumAclAmount,
			Map<Long, BigDecimal> sumPreRecordMap, Map<Long, BigDecimal> rateInfo, Map<Long, ReportData> mergedReportDataMap) {
		// 匹配结果
		List<ReportData> reportDataList = planExecuteRecord.getMatchedReportDataList();
		// Which amount is reduced depends on isAct, and the size of the reduction comes from
		// amountMap under the record id; a record missing from the map falls back to a new
		// RecordAmount for that id. Example with rate 1: a row with actAmt 1000 loses 100 for one
		// WRITE and then 50 for a RELEASE, ending at 850.
		for (ReportData reportData : reportDataList) {
			Long id = planExecuteRecord.getId();
			Long reportDataId = reportData.getId();
			// 需要更新的报表和报表数据
			mergedReportDataMap.putIfAbsent(reportDataId, reportData);
			boolean isAct = isAct(planExecuteRecord);
			// 当前执行单影响的记录金额
			RecordAmount recordAmount = amountMap.getOrDefault(id, new RecordAmount(id));
			//【报表数据统计】1、两种执行数类型，1) act 实际执行数 2) 预占执行数
			if (isAct) {
				//当前报表的实际执行数
				BigDecimal reportAmount = sumAclAmount.getOrDefault(reportDataId, Optional.ofNullable(reportData.getActAmt()).orElse(BigDecimal.ZERO));
				//当前执行单的真实执行数
				BigDecimal realAmt = recordAmount.getActRealAmount().multiply(rateInfo.get(reportData.getReportId()));
				//扣除本次实际执行数
				reportAmount = reportAmount.subtract(realAmt);
				//把扣除后的真实执行数写入 执行单真实数回写
				sumAclAmount.put(reportDataId, reportAmount);
			} else {
				//获取当前编制数据的预占执行数
				BigDecimal reportAmount = sumPreRecordMap.getOrDefault(reportDataId, Optional.ofNullable(reportData.getLockAmt()).orElse(BigDecimal.ZERO));
				//获取当前执行单的预占执行数
				BigDecimal realAmt = recordAmount.getPreRealAmount().multiply(rateInfo.get(reportData.getReportId()));
				//预占执行数计算
				reportAmount = reportAmount.subtract(realAmt);
				//把扣除后的预占执行数写入 执行单预占执行数回写
				sumPreRecordMap.put(reportDataId, reportAmount);
			}
		}
	}

	// 区分预占与真实执行数类型
	private boolean isAct(PlanExecuteRecord planExecuteRecord) {
		// WRITE, RELEASE and CANCEL records affect the actual amount; every other op type affects
		// the lock amount. A record with a null op type makes the switch throw.
		switch (planExecuteRecord.getExecuteOpType()) {
			case WRITE:
			case RELEASE:
			case CANCEL:
				return true;
			default:
				return false;
		}
	}

	// 修改删除状态
	private static void flagDeleteStatusOfPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
		// Only the delete flag and the date change; the execute status stays as it was.
		planExecuteRecord.setDeleteStatus(Boolean.TRUE);
		planExecuteRecord.setExecuteDate(new Date());
	}

	// 匹配参数转化为执行单记录
	private PlanExecuteRecord controlMatchParamConverterToPlanExecuteRecord(ExecuteRecordBizAddParamDTO paramDTO, String version) {
		// Builds an unsaved record in INITIALIZE status with relateRecordId 0. The id comes from
		// the generator of the fpm_executeplan entity's table, so it is assigned before the record
		// is saved.
		PlanExecuteRecord planExecuteRecord = new PlanExecuteRecord();
		planExecuteRecord.setSystemId(paramDTO.getMatchRule().getSystemId());
		planExecuteRecord.setActAmount(paramDTO.getActAmount());
		planExecuteRecord.setMatchRuleId(paramDTO.getMatchRule().getId());
		planExecuteRecord.setVersion(version);
		planExecuteRecord.setBillBizInfo(paramDTO.getBillBizInfo());
		planExecuteRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
		planExecuteRecord.setDeleteStatus(paramDTO.getDeleteStatus());
		planExecuteRecord.setReportOrgId(paramDTO.getReportOrgId());
		planExecuteRecord.setBizOpName(paramDTO.getBizOpName());
		planExecuteRecord.setExecuteOpType(paramDTO.getOpType());
		planExecuteRecord.setExecuteDate(new Date());
		planExecuteRecord.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
		planExecuteRecord.setRelateRecordId(0L);
		planExecuteRecord.setDetailMatchInfo(paramDTO.getDetailMatchInfo());
		planExecuteRecord.setMatchedReportDataList(paramDTO.getMatchedReportDataList());
		planExecuteRecord.setReportData(paramDTO.getReportData());
		planExecuteRecord.setFloatMatchedDimIdS(paramDTO.getFloatMatchedDimIdS());
		planExecuteRecord.setDetailMatchedDimIdS(paramDTO.getDetailMatchedDimIdS());
		planExecuteRecord.setAccurateMatch(paramDTO.isAccurateMatch());
		return planExecuteRecord;
	}
	
	/**
	 * 更新执行数
	 * @param sql
	 * @param updateParams
	 * @return
	 */
	private int[] updateRealAmount(String sql ,List<Tuple<BigDecimal, Long>> updateParams, boolean isWrite) {
		// Walks the pairs backwards and keeps the first one seen per entry id, which is the last
		// one queued. Example: [(130,7),(150,7),(20,9)] becomes [(20,9),(150,7)]. The batch runs
		// on the TMC route and returns the driver's per-statement counts.
		List<Object[]> execParams = new LinkedList<>();
		Map<Long, Boolean> isContain = new HashMap<>();
		// 倒序遍历，同一分录只保留最后一次的值
		for (int i = updateParams.size() - 1; i >= 0; i--) {
			Tuple<BigDecimal, Long> updateParam = updateParams.get(i);
			if (!isContain.containsKey(updateParam.item2)) {
				execParams.add(new Object[]{updateParam.item1,updateParam.item2});
				isContain.put(updateParam.item2, true);
			}
		}
		return DB.executeBatch(DBRouteConst.TMC, sql, execParams);
	}
	
	/**
	 * 通过汇总项找到受影响的节点，并重新计算真实数
	 * @param reportData
	 * @param realAmount
	 * @param updateParams 
	 * @param sumFlagMap 
	 * @param isWrite true : +, false:-
	 * @param isOccupy 是否预占
	 */
	public void findAffectedNode(ReportData reportData, BigDecimal realAmount, List<Tuple<BigDecimal, Long>> updateParams, Map<Long, BigDecimal> sumFlagMap, boolean isWrite, Boolean isOccupy) {
		// Loads the row's report and stops for detail templates. Otherwise it finds every summary
		// account above the row's account and the same-dimension rows for each of them, then adds
		// realAmount to each running total or subtracts it, depending on isWrite. Each (new value,
		// id) pair is appended to updateParams.
		Long reportId = reportData.getReportId();
		Long acctId = getAcctId(reportData);
		Report report = reportRepository.loadReport(reportId);
		ReportTemplate template = report.getTemplate();
		if (template.getTemplateType() == TemplateType.DETAIL) {//明细表不考虑
			return;
		}
		List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
		Set<Long> affectAcctIdSet = new HashSet<>(10);
		List<TemplateAccountSetting> summaryAcctSets = accountSettings.stream().filter(o -> o.getInputType() == ReportInputType.SUMMARY).collect(Collectors.toList());
		findAffectedAcctNodeBySummary(summaryAcctSets, affectAcctIdSet, acctId);
		logger.info(String.format("找到 %s 节点的受公式项和汇总项影响的节点：%s", acctId, affectAcctIdSet));
		if (!affectAcctIdSet.isEmpty()) {
			// 根据影响的科目过滤所有同维度的编制数据
			List<ReportData> reportDataList = new ArrayList<>(10);
			for (Long acctMemberId : affectAcctIdSet) {
				// A deep copy is passed because findReportDataByDimInfo overwrites the account
				// value inside the data's dimension value list.
				List<ReportData> findReportDatas = findReportDataByDimInfo((ReportData) FpmSerializeUtil.deepCopy(reportData, ReportData.class), acctMemberId, report.getReportDataList());
				reportDataList.addAll(findReportDatas);
			}
			//根据受影响的费用编制数据匹配
			reportDataList.stream().filter(Objects::nonNull).forEach(o -> {
				logger.info(String.format("集合：%s", sumFlagMap));
				Long id = o.getId();
				BigDecimal originValue = BigDecimal.ZERO;
				if (sumFlagMap.containsKey(id)) {
					originValue = sumFlagMap.get(id);
				} else {
					originValue = isOccupy ? o.getLockAmt() : o.getActAmt();
				}
				BigDecimal number = BigDecimal.ZERO;
				if (isWrite) {
					number = originValue.add(realAmount);
					sumFlagMap.put(id, number);
				} else {
					number = originValue.subtract(realAmount);
					sumFlagMap.put(id, number);
				}
				logger.error(String.format("%s 科目，待写入执行数ID={%s}, 执行数值=%s, 本次值=%s, 上次值=%s", acctId, id, realAmount, number, originValue));
				updateParams.add(Tuple.create(number, id));
			});
		}
	}
	
	// 获取科目
	private Long getAcctId(ReportData reportData) {
		// The position of the SUBJECTS dimension in dimList indexes the value list. A null value
		// there gives 0, and a row without a SUBJECTS dimension gives null, which makes the
		// summary search find nothing.
		Long acctId = null;
		List<TemplateDim> dimList = reportData.getDimList();
		for (int inx = 0; inx < dimList.size(); inx++) {
			TemplateDim templateDim = dimList.get(inx);
			if (templateDim.getDimType() == DimensionType.SUBJECTS) {
				acctId = Optional.ofNullable(reportData.getDimValList().get(inx)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
				break;
			}
		}
		return acctId;
	}
	
	/**
	 * 根据维度和科目id查出同维度编制数据
	 * @param reportData
	 * @param acctId
	 * @param reportDatas 
	 * @return
	 */
	public List<ReportData> findReportDataByDimInfo(ReportData reportData, Long acctId, List<ReportData> reportDatas) {
		// Replaces the account value in this data's own dimension value list, then matches report
		// rows on all dimensions. Callers must pass a copy if the original must stay unchanged.
		List<TemplateDim> dimList = reportData.getDimList();
		List<Object> dimValList = reportData.getDimValList();
		for (int inx = 0; inx < dimList.size(); inx++) {
			TemplateDim templateDim = dimList.get(inx);
			if (templateDim.getDimType() == DimensionType.SUBJECTS) {
				dimValList.set(inx, acctId);
				break;
			}
		}
		return new Report().getReportDataByDimInfo(dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()), dimValList, reportDatas);
	}
	
	/**
	 * 递归查找受汇总项影响的上级科目
	 * @param summaryAcctSets
	 * @param affectAcctIdSet
	 * @param acctId
	 */
	private void findAffectedAcctNodeBySummary(List<TemplateAccountSetting> summaryAcctSets, Set<Long> affectAcctIdSet, Long acctId) {
		// Walks upward through summary settings. Example: account A is a child of summary S1 and
		// S1 a child of summary S2; the result is {S1, S2}. Every summary that lists the account
		// as a child is followed, not only the first.
		if (acctId == null) {
			return;
		}
		for (TemplateAccountSetting accountSetting : summaryAcctSets) {
			List<TemplateAccountSetting> childrens = accountSetting.getChildren();
			Set<Long> childAcctIds = childrens.stream().filter(Objects::nonNull).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
			if (childAcctIds.contains(acctId)) {
				Long affctedAcctId = accountSetting.getAccountMemId();
				affectAcctIdSet.add(affctedAcctId);
				findAffectedAcctNodeBySummary(summaryAcctSets, affectAcctIdSet, affctedAcctId);
			}
		}
	}
	
	/**
	 * 构建需要更新的所有数据
	 * @param updateParams
	 * @return
	 */
	public List<Tuple<BigDecimal, ReportData>> buildAffectNodeUpdateInfo(List<Tuple<BigDecimal, ReportData>> updateParams, Boolean isOccupy) {
		// Rows are split by isMainTable. Detail-table rows are handled first: their amounts are
		// set, their formulas recalculated, and their parent rows in the upper fixed report are
		// appended to the main-table list, so the parents are then recalculated with the main
		// rows. Detail results come before main results in the list, so when an id appears in
		// both, updateRealAmount writes the main-table value.
		List<Tuple<BigDecimal, ReportData>> result = new ArrayList<>(16);
		//将明细表编制数据和主表编制数据区分开
		Map<Boolean, List<Tuple<BigDecimal, ReportData>>> mainAndSubMap = updateParams.stream().collect(Collectors.groupingBy(item -> item.item2.isMainTable()));
		List<Tuple<BigDecimal, ReportData>> subReportDataList = mainAndSubMap.get(false);
		List<Tuple<BigDecimal, ReportData>> mainReportDataList = mainAndSubMap.get(true);
		//先处理明细数据
		if (!CollectionUtils.isEmpty(subReportDataList)) {
			//通过明细数据获取其明细表
			Set<Long> subReportIdS = subReportDataList.stream().map(item -> item.item2.getReportId()).collect(Collectors.toSet());
			List<Report> reportList = reportRepository.loadReport(subReportIdS);
			//计算公式项的值
			buildFormulaUpdateInfo(subReportDataList, isOccupy, reportList);
			result.addAll(subReportDataList);

			//找到上一层受影响的固定数据
			List<ReportData> subDataList = subReportDataList.stream().map(item -> item.item2).collect(Collectors.toList());
			List<ReportData> parentReportDataS = findParentReportData(subDataList, reportList);
			if (!CollectionUtils.isEmpty(parentReportDataS)) {
				// The grouping yields no main-table list when every input row is a detail row, so
				// one is created to hold the parents.
				mainReportDataList = mainReportDataList == null ? new ArrayList<>(16) : mainReportDataList;
				for (ReportData parentReportData : parentReportDataS) {
					if (isOccupy) {
						// findParentReportData has already copied the detail row's actual and lock
						// amounts onto the parent, so this pair carries the detail row's value.
						mainReportDataList.add(Tuple.create(parentReportData.getLockAmt(), parentReportData));
					} else {
						mainReportDataList.add(Tuple.create(parentReportData.getActAmt(), parentReportData));
					}
				}
			}
		}

		//再处理固定数据
		if (!CollectionUtils.isEmpty(mainReportDataList)) {
			//通过固定数据获取其固定表
			Set<Long> mainReportIdS = mainReportDataList.stream().map(item -> item.item2.getReportId()).collect(Collectors.toSet());
			List<Report> reportList = reportRepository.loadReport(mainReportIdS);
			//计算公式值
			buildFormulaUpdateInfo(mainReportDataList, isOccupy, reportList);
			result.addAll(mainReportDataList);
		}

		return result;
	}

	/**
	 * 公式计算更新的值
	 * @param updateParams
	 * @param isOccupy
	 * @param reportList
	 */
	public void buildFormulaUpdateInfo(List<Tuple<BigDecimal, ReportData>> updateParams, Boolean isOccupy, List<Report> reportList) {
		// Rows are keyed by id, and a later duplicate replaces an earlier one. The new amounts are
		// first written onto the ReportData objects so the formula calculation sees them. Each
		// report is then recalculated with its changed rows, and the returned formula rows are
		// appended to the same list with their recalculated lock or actual amount.
		Map<Long, ReportData> reportDataMap = updateParams.stream().map(i -> i.item2).collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k2));
		Map<Long, BigDecimal> reportDataAmtMap = new HashMap<>(updateParams.size());
		//新数据赋值
		updateParams.stream().forEach(item -> {
			if (isOccupy) {
				item.item2.setLockAmt(item.item1);
			} else {
				item.item2.setActAmt(item.item1);
			}
			reportDataAmtMap.put(item.item2.getId(), item.item1);
		});

		//对同报表的数据分组
		Map<Long, List<ReportData>> reportAndReportDataMap = reportDataMap.values().stream().collect(Collectors.groupingBy(ReportData::getReportId));
		for (Report report : reportList) {
			List<ReportData> reportDataList = reportAndReportDataMap.get(report.getId());
			//公式计算
			FpmOperateResult<List<ReportData>> calcFormulaDataResult = reportService.calcFormulaData(report, reportDataList);
			List<ReportData> dataList = calcFormulaDataResult.getData();
			//赋值新的公式值
			if (!CollectionUtils.isEmpty(dataList)) {
				for (ReportData reportData : dataList) {
					if (isOccupy) {
						updateParams.add(Tuple.create(reportData.getLockAmt(), reportData));
					} else {
						updateParams.add(Tuple.create(reportData.getActAmt(), reportData));
					}
				}
			}
		}
	}

	/**
	 * 查询上一层受影响的数据
	 * 例如影响的父节点为 I42,I42-1，那新的维度信息为寻找I42的数据
	 * @param reportDataList
	 * @param reportList
	 * @return
	 */
	private List<ReportData> findParentReportData(List<ReportData> reportDataList, List<Report> reportList) {
		// For each fixed-template report, looks up the parent report by its first company member,
		// first period member and parent template id. A detail row on a fixed template maps to
		// parent rows only when the parent template has a DETAIL_INPUT account equal to the row's
		// account. The row must also hold a value for every dimension of the parent template.
		// Matching parent rows take the row's actual and lock amounts.
		List<ReportData> resultList = new ArrayList<>(16);
		Map<Long, Report> reportMap = reportList.stream().collect(Collectors.toMap(Report::getId, Function.identity(),(k1,k2) -> k1));
		Map<Long, Report> parentReportMap = new HashMap<>(reportMap.size());
		reportMap.values().stream().filter(item -> item.getTemplate().getTemplateType() == TemplateType.FIXED).forEach(report -> {
			Report currParentReport1 = reportRepository.queryParentReport(report.getCompanyMemberList().get(0).getId(), report.getPeriodMemberList().get(0).getId(), report.getParentTemplateId());
			parentReportMap.put(report.getId(), currParentReport1);
		});

		l1: for (ReportData reportData :reportDataList) {
			Report currReportData = reportMap.get(reportData.getReportId());
			ReportTemplate template = currReportData.getTemplate();
			TemplateType templateType = template.getTemplateType();
			if (!reportData.isMainTable() && templateType == TemplateType.FIXED) {
				Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
				Report currParentReport = parentReportMap.get(reportData.getReportId());
				ReportTemplate parentReportTemplate = currParentReport.getTemplate();
				List<TemplateAccountSetting> parentReportAccountSettings = parentReportTemplate.getAccountSettings();
				List<TemplateAccountSetting> detailInputAccountSettings = parentReportAccountSettings.stream()
																		  .filter(item -> item.getInputType() == ReportInputType.DETAIL_INPUT)
																		  .collect(Collectors.toList());

				Optional<TemplateAccountSetting> first = detailInputAccountSettings.stream()
								                       .filter(item -> item.getAccountMemId().equals(accountId))
														.findFirst();
				if (first.isPresent()) {
					List<TemplateDim> parentDimList = parentReportTemplate.getAllTemplateDim();
					List<Object> parentDimValList = new ArrayList<>(parentDimList.size());
					for (TemplateDim templateDim : parentDimList) {
						Object dimVal = reportData.getDimValByDimType(templateDim.getDimType(), null);
						// 缺少上级表的维度值时跳过该编制数据
						if (dimVal == null) {
							continue l1;
						}
						parentDimValList.add(dimVal);
					}
					List<Long> parentDimIdList = parentDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
					List<ReportData> targetDataList =  currParentReport.getReportDataByDimInfo(parentDimIdList, parentDimValList);
					if (!CollectionUtils.isEmpty(targetDataList)) {
						targetDataList.stream().forEach(item -> {
							item.setActAmt(reportData.getActAmt());
							item.setLockAmt(reportData.getLockAmt());
						});
						resultList.addAll(targetDataList);
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * 有预占情况，同单据分录存在1个及以上执行单（即状态在提交中或提交成功），本次真实执行数提交和之前的执行单生成一条原单冲销记录(类型为真实冲销)，
	 * 同时生成的原单新的执行单state为1，deletestatus为true;如遇到之前的产生的预占执行单则一起删不进行继承；本次真实执行数提交，生成一条记录
	 * (类型为执行写入)，被影响的编制数据的执行数还原。执行数处理，执行单冲销后，相关编制表执行数还原。
	 *
	 * @param writeRealAmtRecord
	 * @param updateRecords
	 * @param historyRecordS
	 * @param updateParams
	 * @param sumFlagMap
	 */
	private void cancelRealAmt(PlanExecuteRecord writeRealAmtRecord, List<PlanExecuteRecord> updateRecords, List<PlanExecuteRecord> historyRecordS,
									 List<Tuple<BigDecimal, ReportData>> updateParams, Map<Long, BigDecimal> sumFlagMap,
									 List<Tuple<BigDecimal, ReportData>> updatePreParams, Map<Long, BigDecimal> sumPreFlagMap) {
		// The original write and its cancel are both flagged deleted, and the original is queued
		// for saving. Because the flag is set on the shared object, the caller's later
		// delete-status filter also picks it up. Pre-occupy writes and releases linked to this
		// write through relateRecordId are deleted, and their effects go to the lock update list.
		PlanExecuteRecord cancelRecord = execContrOpService.cancelRealAmtRecord(writeRealAmtRecord, updateParams, updateRecords, sumFlagMap);
		cancelRecord.setDeleteStatus(true);
		// 写入的执行单状态也要修改
		writeRealAmtRecord.setDeleteStatus(true);
		updateRecords.add(writeRealAmtRecord);

		// 先前存在是预占的执行单
		List<PlanExecuteRecord> needDeleteRecordList = historyRecordS.stream().filter(item -> {
			if ((item.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE || item.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE)
					&& item.getRelateRecordId().equals(writeRealAmtRecord.getId()))  {
				return true;
			}
			return false;
		}).collect(Collectors.toList());
		for (PlanExecuteRecord planExecuteRecord : needDeleteRecordList) {
			execContrOpService.deleteRecordAndUpdateAmt(planExecuteRecord, updatePreParams, sumPreFlagMap);
			updateRecords.add(planExecuteRecord);
		}
	}

	/**
	 * 执行单排序处理，重新打包（按照执行时间排序，同维度的记录排在前面）
	 * @param traceInfoList
	 * @return
	 */
	private List<ControlTraceInfo> sortedExecuteRecord(List<ControlTraceInfo> traceInfoList, PlanExecuteRecord baseRecord) {
		// Each trace list is sorted by execute date. Records comparing as 2 are moved to the
		// front, then records comparing as 0 are moved ahead of them, giving the order: same
		// dimension and amount, same dimension, the rest, each group still in date order. Example:
		// r1(other), r2(2), r3(0), r4(2) in date order become r3, r2, r4, r1.
		List<ControlTraceInfo> result = new ArrayList<>(traceInfoList.size());

		for (ControlTraceInfo controlTraceInfo : traceInfoList) {
			ControlTraceInfo currNewInfo = new ControlTraceInfo();
			List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();

			if (!CollectionUtils.isEmpty(executeRecordList)) {
				List<PlanExecuteRecord> samDimPreOccRecordList = new ArrayList<>(16);
				List<PlanExecuteRecord> samDimAndAmtPreOccRecordList = new ArrayList<>(16);
				// 排序，按照执行单的执行时间升序
				executeRecordList = executeRecordList.stream().sorted(Comparator.comparing(PlanExecuteRecord::getExecuteDate)).collect(Collectors.toList());
				for (PlanExecuteRecord occupyRecord : executeRecordList) {
					// Records without report data or already deleted are not classified, but they
					// stay in the list at their date position.
					if (occupyRecord.getReportData() == null || occupyRecord.getDeleteStatus() == true) {
						continue;
					}
					ExecContrCompareParamDTO currWriteAmtCompareParam = new ExecContrCompareParamDTO(baseRecord);
					ExecContrCompareParamDTO historyContrCompare = new ExecContrCompareParamDTO(occupyRecord);
					int compareResult = currWriteAmtCompareParam.compare(historyContrCompare);
					if (compareResult == 0) {
						samDimAndAmtPreOccRecordList.add(occupyRecord);
					}
					if (compareResult == 2) {
						samDimPreOccRecordList.add(occupyRecord);
					}
				}

				if (!CollectionUtils.isEmpty(samDimPreOccRecordList)) {
					executeRecordList.removeAll(samDimPreOccRecordList);
					executeRecordList.addAll(0, samDimPreOccRecordList);
				}

				if (!CollectionUtils.isEmpty(samDimAndAmtPreOccRecordList)) {
					executeRecordList.removeAll(samDimAndAmtPreOccRecordList);
					executeRecordList.addAll(0, samDimAndAmtPreOccRecordList);
				}
				// The sorted list is written back onto the cached trace entry as well, so
				// exeRecordMap's history is reordered too. The returned entry holds only a copy of
				// the record list.
				controlTraceInfo.setExecuteRecordList(executeRecordList);

				currNewInfo.setExecuteRecordList(new ArrayList<>(executeRecordList));
			}
			result.add(currNewInfo);
		}
		return result;
	}

	/**
	 * 补充执行单数据（需要额外添加后续变动的执行单）
	 * @param controlTraceInfoS
	 * @param opPlanExecRecordMap
	 */
	private void addRecordToTraceInfo(List<ControlTraceInfo> controlTraceInfoS, Map<Long, List<PlanExecuteRecord>> opPlanExecRecordMap) {
		// Appends the given release records to every trace list that contains any record of their
		// bill. A HashSet drops repeats within one list, and the walk runs over a copy so the list
		// can be extended afterwards.
		for (ControlTraceInfo controlTraceInfo : controlTraceInfoS) {
			List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
			Set<PlanExecuteRecord> needAddRecordList = new HashSet<>(16);
			if (EmptyUtil.isEmpty(executeRecordList)) {
				continue;
			}
			Iterator<PlanExecuteRecord> iterator = new ArrayList<>(executeRecordList).iterator();
			while (iterator.hasNext()) {
				PlanExecuteRecord next = iterator.next();
				Long billId = next.getBillBizInfo().getBillId();
				List<PlanExecuteRecord> opPlanExecRecords = opPlanExecRecordMap.get(billId);
				if (EmptyUtil.isNoEmpty(opPlanExecRecords)) {
					needAddRecordList.addAll(opPlanExecRecords);
				}
			}
			executeRecordList.addAll(needAddRecordList);
		}
	}

	/**
	 * 获取未释放的预占单
	 * @param occupyExecuteRecordS
	 * @param baseRecord
	 * @return
	 */
	private List<PlanExecuteRecord> getUnReleasedPreOccRecord(List<PlanExecuteRecord> occupyExecuteRecordS, PlanExecuteRecord baseRecord) {
		// 剔除其他单据的操作数据
		List<PlanExecuteRecord> historyPlanExecuteRecordS = occupyExecuteRecordS.stream()
				.filter(o -> ((o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE || o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE)
						&& !o.getDeleteStatus()
						&& (!o.getBizOpName().equals(baseRecord.getBizOpName()) || !o.getBillBizInfo().getEntityType().equals(baseRecord.getBillBizInfo().getEntityType())
						|| !o.getBillBizInfo().getBillId().equals(baseRecord.getBillBizInfo().getBillId())))).collect(Collectors.toList());
		// Like dealOccupyNumberWrite, only records where business operation, entity type or bill
		// id differs from baseRecord are considered, but deleted records are also dropped here.
		List<PlanExecuteRecord> releaseRecords = historyPlanExecuteRecordS.stream().filter(o -> o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE).collect(Collectors.toList());
		List<PlanExecuteRecord> occupyRecords = historyPlanExecuteRecordS.stream().filter(o -> o.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE).collect(Collectors.toList());
		Set<Long> removeIds = new HashSet<>(occupyRecords.size());
		List<PlanExecuteRecord> nettedRecords = new ArrayList<>(occupyRecords.size());
		// 扣减每条预占记录已释放的金额
		for (PlanExecuteRecord occupyRecord : occupyRecords) {
			// Example: a pre-occupy of 80 with one linked release of -30 nets to 50; with releases
			// of -30 and -50 it nets to 0 and is left out.
			List<PlanExecuteRecord> currReleaseRecordLst = releaseRecords.stream().filter(o -> o.getOriginalRecordId().compareTo(occupyRecord.getId()) == 0).collect(Collectors.toList());
			BigDecimal releaseTotalAmt = currReleaseRecordLst.stream().filter(Objects::nonNull).map(o -> o.getActAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
			// 释放总金额加上预占写入金额等于0需要过滤掉
			BigDecimal balance = occupyRecord.getActAmount().add(releaseTotalAmt);
			if (balance.compareTo(BigDecimal.ZERO) == 0) {
				removeIds.add(occupyRecord.getId());
				continue;
			}
			// The net balance is set on a deep copy, so the record held in the cached trace lists
			// keeps its stored amount.
			PlanExecuteRecord nettedRecord = (PlanExecuteRecord) FpmSerializeUtil.deepCopy(occupyRecord, PlanExecuteRecord.class);
			nettedRecord.setActAmount(balance);
			nettedRecords.add(nettedRecord);
		}
		occupyRecords = nettedRecords;
		// 过滤掉剩余预占数为0的记录
		occupyRecords = occupyRecords.stream().filter(o -> !removeIds.contains(o.getId())).collect(Collectors.toList());
		return occupyRecords;
	}
	
}
