package kd.tmc.fpm.business.mvc.service.impl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Answers balance queries against plan data, either for a bill's matched plan entries or as the
 * detail rows under one plan entry.
 */
public class ControlBizService implements IControlBizService {
	private IDimensionRepository dimRepo;
	private IControlRepository controlRepo;
	private IControlDataQueryService controlDataQueryService;
	private IReportRepository repository;
	private IReportDataMatchService reportDataMatchService;
	/**
	 * Logger
	 */
	private static Log logger = LogFactory.getLog(ControlBizService.class);

	/**
	 * 查询编制数封装的业务规则余额
	 */
	@Override
	public BalanceResult queryBalance(List<ControlExcuteServiceLogParamDTO> paramDTOList
			, Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
		// prepareFilter fills this map, and it is then reused as a system cache by the matching
		// and lookup steps.
		Map<Long, FundPlanSystem> systemMap = new HashMap<>(16);
		//准备entityモデル
		List<ExecuteRecordBizAddParamDTO> recordBizAddParamDTOS = this.prepareFilter(paramDTOList, systemMap);
		// An empty filter result returns success with no entries, and no matching is run.
		if (CollectionUtils.isEmpty(recordBizAddParamDTOS)) {
			return BalanceResult.success();
		}
		//查询匹配
		String billNo = recordBizAddParamDTOS.get(0).getBillBizInfo().getBillNo();
		FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = getMatchedDataResult(systemMap, recordBizAddParamDTOS);
		logger.info("余额查询，当前单据：{}，匹配到的结果：{}", billNo, FpmSerializeUtil.serialize(matchedDataResult));
		if (!matchedDataResult.isSuccess()) {
			String errMsg = String.join(";", matchedDataResult.getMessageList());
			logger.error(String.format("资金计划余额查询失败，【entityIds：" + "%s】|【errMsg：" + "%s】", FpmSerializeUtil.serialize(recordBizAddParamDTOS), errMsg));
			return BalanceResult.fail(errMsg);
		}
		//数据组装
		List<MatchDataResultDTO> matchDataResultLst = matchedDataResult.getData();
		List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(matchDataResultLst.size());
		Set<Long> reportDataSet = new HashSet<>(8);//存放匹配到的编制数数据id
		Map<String,ControlStrategy> controlStrategyMap=new HashMap<>(matchDataResultLst.size());
		for (MatchDataResultDTO matchDataResultDTO : matchDataResultLst) {
			String billNO = matchDataResultDTO.getBillBizInfo().getBillNo();
			BillMatchRule matchRule = matchDataResultDTO.getMatchRule();
			String matchRuleNumber = matchRule.getNumber();
			Long systemId = matchRule.getSystemId();
			FundPlanSystem fundPlanSystem = getFundPlanSystem(systemId, systemMap);
			String systemName = fundPlanSystem.getName();
			// A rule that does not match is logged and skipped, so the query can still succeed
			// with fewer entries.
			if (!matchDataResultDTO.isSuccess()) {
				String errMsg = matchDataResultDTO.getErrMsg();
				logger.info("业务单据：{}，体系：{}，执行取数规则：{}，不匹配，错误信息:{}", billNO, systemName, matchRuleNumber, errMsg);
				continue;
			}
			logger.info("业务单据：{}，体系：{}，执行取数规则：{}，匹配", billNO, systemName, matchRuleNumber);
			// Duplicates are dropped by the id of the data as matched, before any parent
			// substitution. So two different matched rows that share a parent can each add that
			// parent.
			ReportData reportData = matchDataResultDTO.getReportData();
			logger.info("业务单据：{}，体系：{}，执行取数规则：{}，匹配到的实际编制数据id:{}", billNO, systemName, matchRuleNumber, reportData.getId());
			//当前编制数数据已存在匹配集合,不再进行编制主体数组装
			if (!reportDataSet.add(reportData.getId())) {
				logger.info("编制数据:{},已存在存在匹配的同一条编制数据，不进行结果集组装，已存在ids:{}", reportData.getId(), reportDataSet);
				continue;
			}
			//获取期间控制策略
			Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
			Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
			// This throws NoSuchElementException if the row's period is not a member of the
			// system's period dimension.
			PeriodMember currPeriodMember = (PeriodMember)periodDim.getAllDimMemberList()
					.stream()
					.filter(item -> item.getId().equals(currPeriodMemberId))
					.findFirst()
					.get();
			Long reportOrgId=matchDataResultDTO.getReportOrgId();
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(systemId).append('_').append(currPeriodMember.getPeriodTypeId()).append('_').append(reportOrgId);
			String key=keyBuilder.toString();
			// Strategies are cached per system, period type and org. For system 10, period type 3
			// and org 200 the key is "10_3_200". A null result is not stored by
			// HashMap.computeIfAbsent, but a null ends the query just below.
			controlStrategyMap.computeIfAbsent(key,v->controlRepo.loadStrategy(systemId,currPeriodMember.getPeriodTypeId(), reportOrgId, true));
			ControlStrategy strategy=controlStrategyMap.get(key);
			Long periodTypeId = currPeriodMember.getPeriodTypeId();
			// A missing strategy fails the whole query and discards results already gathered. A
			// failed match, by contrast, is only skipped.
			if (Objects.isNull(strategy)) {
				Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);

				DimMember orgMember = (DimMember)orgDimension.getAllDimMemberList()
						.stream()
						.filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId()))
						.findFirst()
						.get();
				ReportPeriodType periodType = (ReportPeriodType)fundPlanSystem.getReportTypeList()
						.stream()
						.filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId()))
						.findFirst()
						.get();
				String errorMessage = ResManager.loadKDString("体系【%s】编报主体【%s】编报类型【%s】没有有效的控制策略", "ControlBizService_5", "tmc-fpm-business",
						fundPlanSystem.getName(),
						orgMember.getName(),
						periodType.getName()
				);
				logger.info(errorMessage);
				return BalanceResult.fail(errorMessage);
			}
			// The strategy must list the current period type, otherwise get() throws.
			ReportType currentReportType = (ReportType)strategy.getReportType()
					.stream()
					.filter(reportType -> reportType.getId().equals(periodTypeId))
					.findFirst()
					.get();
			PeriodControlStrategyType periodControlStrategyType = strategy.getPeriodControlStrategyType();
			//当前期间控制策略为"明细控制汇总账时"，并且当前控制期间有细表时，拿父期间编制数数据做校验
			if (Objects.nonNull(currentReportType.getDetailPeriodType()) && periodControlStrategyType == PeriodControlStrategyType.CURRENT_CONTROL) {
				Long parentId = currPeriodMember.getParentId();
				//查询父期间编制数
				reportData = reportDataMatchService.getParentReportData(reportData, matchDataResultDTO.getReportDataList(), parentId, DimensionType.PERIOD);
				if (!reportData.isMainTable()) {
					List<ReportData> mustDimensionReportData = reportDataMatchService.getMustDimensionReportData(reportData, matchDataResultDTO.getReportDataList(), Collections.emptySet());
					reportData = mustDimensionReportData.stream().filter(ReportData::isMainTable).findFirst().get();
				}
			}
			//获取对应科目下的规则信息
			Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS,null);
			// A null detail is allowed when the strategy has no rule for this subject.
			ControlStrategyDetail controlStrategyDetail = (ControlStrategyDetail)strategy.getControlStrategyDetails()
					.stream()
					.filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
					.findFirst()
					.orElse(null);
			//组装返回数据集
			balanceResultInfoList.add(BalanceResultInfo.builder()
					.fundPlanSystem(fundPlanSystem)
					.reportData(reportData)
					.controlStrategyDetail(controlStrategyDetail)
					.periodControlStrategy(strategy.getPeriodControlStrategyType())
					.dimensionConfig(configMap)
					.build(new BalanceResultMainInfo()));
		}
		return BalanceResult.success(balanceResultInfoList);
	}

	/**
	 * 查询余额明细
	 */
	@Override
	public BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam) {
		// The report is loaded even when the query param yields no main data.
		Report report = repository.loadReport(queryDetailParam.getReportId());
		ReportData reportMainData = getReportData(queryDetailParam);
		if (Objects.isNull(reportMainData)){
			return BalanceResult.success(Collections.emptyList());
		}

		FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
		List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis = this.getSubjectDetailControlBasis(report, reportMainData,fundPlanSystem);
		// Without any detail control basis for the subject there is nothing to break down, so the
		// result is empty.
		if (CollectionUtils.isEmpty(subjectDetailControlBasis)){
			return BalanceResult.success(Collections.emptyList());
		}
        Map<String, BalanceResultInfo.DimensionAndDetailType> dimensionConfig = this.filterByDetailControlBasis(queryDetailParam,subjectDetailControlBasis,fundPlanSystem);
		ReportTemplate template = report.getTemplate();
		//这里做明细数据返回时，如果是非主表的编制数，直接返回当前编制数
		if(!template.isMainTable()){
			logger.info("非主表数据，直接返回当前数据的明细项");
			return BalanceResult.success(Collections.singletonList(
					BalanceResultInfo.builder()
							.fundPlanSystem(fundPlanSystem)
							.reportData(reportMainData)
                            .dimensionConfig(dimensionConfig)
							.build())
			);
		}
		//查询明细信息
		Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap = queryDetailParam.getDimensionValMap();
		// The dimension values must include a SUBJECTS entry, otherwise get() throws.
		Object subjectId = dimensionValMap.entrySet()
				.stream()
				.filter(entry -> entry.getKey().getDimensionType() == DimensionType.SUBJECTS)
				.map(Map.Entry::getValue)
				.findFirst()
				.get();
		logger.info("明细查询：计划科目成员id：{}",subjectId);
		// The main template must have an account setting for this subject, otherwise get() throws.
		TemplateAccountSetting accountSetting = template.getAccountSettings().stream()
				.filter(Objects::nonNull)
				.filter(templateAccountSetting -> Objects.equals(templateAccountSetting.getAccountMemId(),subjectId))
				.findFirst().get();
		ReportInputType inputType = accountSetting.getInputType();
		// Only detail-input accounts have a child template to query.
		if (inputType !=ReportInputType.DETAIL_INPUT){
			logger.info("不存在明细表");
			return BalanceResult.success(Collections.emptyList());
		}
		Long childTemplateId = accountSetting.getChildTemplateId();
		logger.info("明细表模板id:{}",childTemplateId);
		ReportDataQueryObject queryObject = new ReportDataQueryObject();
		queryObject.setMainTable(Boolean.FALSE);
		queryObject.setTemplateId(childTemplateId);
		List<Dimension> dimensionList = new ArrayList<>(8);
		List<List<Object>> dimensionValueList = new ArrayList<>(8);
		// Each entry adds one dimension and a one-value list at the same index. A DETAILDIM is
		// resolved by its detail type, and other entries by their main dimension type.
		for (Map.Entry<BalanceResultInfo.DimensionAndDetailType, Object> entry : dimensionValMap.entrySet()) {
			BalanceResultInfo.DimensionAndDetailType dimensionAndDetailType = entry.getKey();
			DimensionType dimensionType= dimensionAndDetailType.getDimensionType();
			dimensionList.add(dimensionType==DimensionType.DETAILDIM?fundPlanSystem.getDetailDimensionByDetailType(dimensionAndDetailType.getDetailDimType()):
					fundPlanSystem.getMainDimensionByDimType(dimensionType));
            dimensionValueList.add(Collections.singletonList(entry.getValue()));
		}
		logger.info("查询维度：{},维度值:{}",dimensionList,dimensionValueList);
		// With no dimension values the query is filtered by child template only.
		if (CollectionUtils.isNotEmpty(dimensionList)) {
			queryObject.setDimIdList(dimensionList);
			queryObject.setDimValList(dimensionValueList);
		}
		//查询出来的数据可能会比分录维度多，因为在细表里面可能存在多维度（3,4个放在一个尺寸里）
		List<ReportDataQueryResult> reportDataQueryResults = controlDataQueryService.queryReportData(queryObject);
		List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
		this.filterReportData(reportDataList,subjectDetailControlBasis);
		kd.tmc.fpm.business.utils.ReportHelper.getLoggerInfo(reportDataList, fundPlanSystem);
		List<BalanceResultInfo> balanceResultInfoList=new ArrayList<>(reportDataList.size());
		for (ReportData reportData : reportDataList) {
			balanceResultInfoList.add(BalanceResultInfo.builder()
					.fundPlanSystem(fundPlanSystem)
					.reportData(reportData)
                    .dimensionConfig(dimensionConfig)
					.build());
		}
		return BalanceResult.success(balanceResultInfoList);
	}



	/**
	 * 处理细表数据，只保留明细控制基础维度一样的数据
	 * @param reportDataList 编制数数据
	 * @param subjectDetailControl 明细控制基础维度
	 */
	private void filterReportData(List<ReportData> reportDataList
			, List<ControlStrategyDetail.DetailControlBasis> subjectDetailControl) {
		// A row is kept only if its dimensions cover every control-basis dimension, and a
		// DETAILDIM basis must be matched by a detail dimension. The break after each remove is
		// needed, because a second remove on the same element would throw IllegalStateException.
		Iterator<ReportData> iterator = reportDataList.listIterator();
		while (iterator.hasNext()) {
			ReportData reportData = iterator.next();
			for (ControlStrategyDetail.DetailControlBasis controlBasis : subjectDetailControl) {
				DimensionType dimensionType = controlBasis.getDimensionType();
				if (dimensionType != DimensionType.DETAILDIM) {
					//判断维度是否存在,不存在移除此条编制数
					if (!reportData.getDimList().stream()
							.filter(templateDim -> Objects.equals(templateDim.getDimensionId(), controlBasis.getDimensionId()))
							.findFirst()
							.isPresent()) {
						iterator.remove();
						break;
					}
				} else {
					if (!reportData.getDimList().stream()
							.filter(TemplateDim::isDetailDim)
							.filter(templateDim -> Objects.equals(templateDim.getDimensionId(), controlBasis.getDimensionId()))
							.findFirst()
							.isPresent()) {
						iterator.remove();
						break;
					}
				}
			}
		}
	}

    /**
     * 明细控制项在界面不存在，不转换成字符串
     */
    private Map<String, BalanceResultInfo.DimensionAndDetailType> filterByDetailControlBasis(QueryDetailParam queryDetailParam, List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis, FundPlanSystem fundPlanSystem) {
        // The flag is an AtomicBoolean because the lambda below cannot assign a local variable. It
        // becomes true as soon as any basis entry is a DETAILDIM.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Set<BalanceResultInfo.DimensionAndDetailType> detailTypes = subjectDetailControlBasis.stream().map(basis -> {
            if (basis.getDimensionType() != DimensionType.DETAILDIM) {
                return new BalanceResultInfo.DimensionAndDetailType(basis.getDimensionType());
            }
            atomicBoolean.set(true);
            Optional<Dimension> first1 = fundPlanSystem.getDetailDimList().stream().filter(detail -> Objects.equals(detail.getId(), basis.getDimensionId())).findFirst();
            // This throws NoSuchElementException if the basis names a detail dimension that the
            // system does not have.
            return new BalanceResultInfo.DimensionAndDetailType(DimensionType.DETAILDIM, first1.get().getDetailDimType());
        }).collect(Collectors.toSet());
        Map<String, BalanceResultInfo.DimensionAndDetailType> map = new HashMap<>(8);
        Map<String, BalanceResultInfo.DimensionAndDetailType> configMap = queryDetailParam.getConfigMap();
        for (Map.Entry<String, BalanceResultInfo.DimensionAndDetailType> entry : configMap.entrySet()) {
            BalanceResultInfo.DimensionAndDetailType detailType = entry.getValue();
            // Once any basis is a detail dimension, every non-detail config entry is kept whether
            // it is in the basis or not. Otherwise a non-detail entry is kept only if it is in the
            // basis.
            if (atomicBoolean.get() && detailType.getDimensionType() != DimensionType.DETAILDIM) {
                map.put(entry.getKey(), detailType);
                continue;
            }
            if (detailTypes.contains(detailType)) {
                //对手方名称需同时带上对手方类型的键值对
                if (detailType.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                    // A counterparty name entry also brings in the first counterparty type entry
                    // from the config, even when that type is not in the basis.
                    Optional<String> first = configMap.entrySet().stream().filter(en -> en.getValue().getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).map(Map.Entry::getKey).findFirst();
                    if (first.isPresent()) {
                        String key = first.get();
                        map.put(key, configMap.get(key));
                    }
                }
                map.put(entry.getKey(), detailType);
            }
        }
        return map;
    }

}
