package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ControlBizService implements IControlBizService {

    /**
     * 维度仓储
     */
    private IDimensionRepository dimRepo;

    /**
     * 控制仓储
     */
    private IControlRepository controlRepo;

    /**
     * 控制匹配服务
     */
    private IControlMatchService controlMatchService;

    /**
     * 控制数据查询服务
     */
    private IControlDataQueryService controlDataQueryService;

    /**
     * 报表仓储
     */
    private IReportRepository repository;
    /**
     * 日志记录组件
     */
    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * 获取执行的计划的明细项
     */
    private List<ControlStrategyDetail.DetailControlBasis> getSubjectDetailControlBasis(Report report, ReportData reportMainData, FundPlanSystem fundPlanSystem) {
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Object currPeriodMemberId = reportMainData.getDimValByDimType(DimensionType.PERIOD, null);

        // The period value stored on the report's main data must be a member of the system's
        // period dimension; otherwise get() throws NoSuchElementException.
        PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();

        //获取机构id
        Long reportOrgId = (Long) reportMainData.getDimValByDimType(DimensionType.ORG, null);
        //构建控制策略
        ControlStrategy strategy = controlRepo.loadStrategy(report.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId
                , true);
        Object dimValByDimType = reportMainData.getDimValByDimType(DimensionType.SUBJECTS, null);
        //获取控制策略明细
        ControlStrategyDetail controlStrategyDetail = (ControlStrategyDetail) strategy.getControlStrategyDetails().stream().filter(detail -> java.util.Objects.equals(dimValByDimType, detail.getSubjectId())).findFirst().orElse(null);
        //进行控制策略明细的校验
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList;
        // Detail items are returned only when a strategy detail exists for this subject, detail
        // control is on and its basis list is non-empty. Every other case falls through to an
        // empty list, never null.
        if (!java.util.Objects.isNull(controlStrategyDetail) && controlStrategyDetail.getDetailControl() && !CollectionUtils.isEmpty(detailControlBasisList = controlStrategyDetail.getDetailControlBasisList())) {
            return detailControlBasisList;
        }
        logger.info("计划科目：{},没有开启按明细项控制，或未配置明细控制项"
                , Objects.isNull(controlStrategyDetail) ? "" : controlStrategyDetail.getSubjectName());
        return Collections.emptyList();

    }


    /**
     * 获取报表数据明细-查询直接数据
     */
    private ReportData getReportData(QueryDetailParam queryDetailParam) {
        ReportDataQueryObject queryDataObject = new ReportDataQueryObject();
        queryDataObject.setIdList(Collections.singletonList((Long) queryDetailParam.getReportDataId()));
        List<ReportDataQueryResult> reportDataQueryResults = controlDataQueryService.queryReportData(queryDataObject);
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
        // Only the first converted row is used. An id with no data gives null, so callers must
        // check for it.
        return CollectionUtils.isEmpty(reportDataList) ? null : reportDataList.get(0);
    }

    /**
     * 执行记录与报表进行精确匹配
     *
     * @param planExecuteRecords 执行记录
     * @param systemMap          方案系统
     */
    private FpmOperateResult<List<MatchDataResultDTO>> matchData(List<PlanExecuteRecord> planExecuteRecords, Map<Long, FundPlanSystem> systemMap) {
        // 获取匹配规则
        List<Long> matchRuleIdList = planExecuteRecords.stream().map(item -> {
            return item.getMatchRuleId();
        }).collect(Collectors.toList());
        List<BillMatchRule> billMatchRules = controlRepo.loadBillMatchRule(matchRuleIdList);
        // Collectors.toMap throws IllegalStateException on a repeated key, so the loaded rules
        // must have distinct ids.
        Map<Long, BillMatchRule> matchRuleMap = (Map) billMatchRules.stream().collect(Collectors.toMap((item) -> {
            return item.getId();
        }, Function.identity()));

        // 根据执行记录转为匹配请求参数
        List<MatchDataParamDTO> matchParamDTOS = new ArrayList(planExecuteRecords.size());
        // One parameter is built per record, in record order, so results line up with the input
        // records.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecords) {
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            // Every record's rule id must be among the loaded rules, and that rule's system must
            // already be in systemMap. A miss here fails with a NullPointerException.
            BillMatchRule matchRule = (BillMatchRule) matchRuleMap.get(planExecuteRecord.getMatchRuleId());
            FundPlanSystem system = (FundPlanSystem) systemMap.get(matchRule.getSystemId());
            List<Dimension> dimList = system.getDimList();
            MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
            matchParamDTO.setBillBizInfo(billBizInfo);
            matchParamDTO.setMatchRule(matchRule);
            matchParamDTO.setDimensionList(dimList);
            matchParamDTOS.add(matchParamDTO);
        }
        FpmOperateResult<List<MatchDataResultDTO>> matchedDataResult = this.controlMatchService.getMatchedData(matchParamDTOS);
        return matchedDataResult;
    }

    /**
     * 预处理辅助核算数据
     */
    private List<ExecuteRecordBizAddParamDTO> prepareFilter(List<ControlExcuteServiceLogParamDTO> paramDTOs, Map<Long, FundPlanSystem> systemMap) {
        //获取辅助核算项的映射

        List<DimMemberMapping> dimMemberMappingList = paramDTOs.stream().map(item -> item.getMatchRule().getMappings()).filter(o1 -> !kd.bos.orm.util.CollectionUtils.isEmpty(o1)).
                flatMap(Collection::stream)
                .map(item -> item.getDimMapping())
                .filter(o1 -> o1 != null)
                .collect(Collectors.toList());


        // The provider is built once from the dimension mappings of all rules, and every base-data
        // lookup in the loop below reads from it.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        List<ExecuteRecordBizAddParamDTO> finalParamDTOs = new ArrayList(paramDTOs.size());

        for (ControlExcuteServiceLogParamDTO paramDTO : paramDTOs) {
            ExecuteRecordBizAddParamDTO addParamDTO = new ExecuteRecordBizAddParamDTO();
            //业务操作名称
            addParamDTO.setBizOpName(paramDTO.getBizOpName());
            //操作类型
            addParamDTO.setOpType(paramDTO.getServiceType());
            //业务描述信息
            addParamDTO.setBillBizInfo(paramDTO.getBillBizInfo());
            //匹配规则
            addParamDTO.setMatchRule(paramDTO.getMatchRule());
            //业务发生数
            addParamDTO.setActAmount(paramDTO.getOpAmount());
            //唯一标识数据
            addParamDTO.setUniqueId(paramDTO.getUniqueId());


            BillMatchRule matchRule = paramDTO.getMatchRule();
            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
            List<BizProps> bizProps = billBizInfo.getBizProps();
            // When two props share a key, the first one wins.
            Map<String, BizProps> bizPropsMap = bizProps.stream().collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));

            //获取匹配规则所属体系
            Long systemId = matchRule.getSystemId();
            // systemMap is a cache shared with the caller. A system missing from it is loaded and
            // written back, so the caller's map grows.
            FundPlanSystem fundPlanSystem = systemMap.get(systemId);
            //缓存没有，重新查询
            if (fundPlanSystem == null) {
                fundPlanSystem = this.dimRepo.loadSystem(systemId);
                systemMap.put(systemId, fundPlanSystem);
            }
            Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
            List<DimMember> allDimMemberList = orgDim.getAllDimMemberList();
            List<MatchMapping> mappings = matchRule.getMappings();
            //组织维度的匹配映射
            MatchMapping orgMatchMapping = (MatchMapping) mappings.stream().filter((item) -> {
                return item.getDimId().equals(orgDim.getId());
            }).findFirst().get();
            String bizProp = orgMatchMapping.getBizProp();
            Object bizPropValueObj = bizPropsMap.get(bizProp).getValue();
            // Strings are trimmed so that surrounding spaces in the bill value do not stop a
            // match. Member names and numbers are trimmed the same way below.
            Object bizPropValue = bizPropValueObj instanceof String ? ((String) bizPropValueObj).trim() : bizPropValueObj;
            MatchPropType matchPropType = orgMatchMapping.getMatchPropType();
            // A mapping with no match type is matched by name.
            matchPropType = matchPropType == null ? MatchPropType.NAME : matchPropType;

            Long memberId = null;


            DimMemberMapping dimMapping = orgMatchMapping.getDimMapping();
            if (dimMapping != null) {

                logger.info(String.format("rule:[%s]",JSON.toJSONString(matchRule)));
                logger.info(String.format("dimMapping:[%s]",JSON.toJSONString(dimMapping)));

                List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();
                Object assistBizPropValue = null;
                //是否存在辅助项
                if (dimMapping.isAssistEntity()) {
                    String assistBizProp = orgMatchMapping.getAssistBizProp();
                    assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                    assistBizPropValue = assistBizPropValue instanceof String ? ((String) assistBizPropValue).trim() : assistBizPropValue;
                }

                boolean hasMappingInfo = false;
                // memberId is set on every pass, and the break only happens at the top of the next
                // pass. This order keeps the matched entry's memberId and stops the loop from
                // overwriting it.
                for (MappingInfo mappingInfo : dimMappingsInfo) {
                    if (hasMappingInfo) {
                        break;
                    }
                    Long mainId = mappingInfo.getMainId();
                    Long assistId = mappingInfo.getAssistId();
                    memberId = mappingInfo.getMemberId();
                    Map<String, Map<Object, DynamicObject>> baseDataMap =  dimMappingBaseDataProvider.getBaseDataMap();

                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.get(dimMapping.getMainEntityType());

                    logger.info(String.format("baseDataMap:[%s],currMap:[%s],keys:[%s],mainId:[%s]",
                                    baseDataMap.size(),objectDynamicObjectMap==null?null:objectDynamicObjectMap.size()
                            ,objectDynamicObjectMap==null?null:JSON.toJSONString(objectDynamicObjectMap.keySet())
                            ,mainId));
                    // The lower-cased number of the match type is used as the field name read from
                    // the base-data object, so NAME and NUMBER read different fields.
                    String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString(matchPropType.getNumber().toLowerCase());
                    String assistName = null;

                    if (dimMapping.isAssistEntity()) {
                        // When an assist entity is configured, a differing assist value skips the
                        // entry before the main value is compared. Both values must match.
                        assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getNumber().toLowerCase());
                        assistName = assistName == null ? null : assistName.trim();
                        //名称不相同，跳过
                        if (assistBizPropValue == null ||
                                !assistBizPropValue.equals(assistName)) {
                            continue;
                        }
                    }
                    if (bizPropValue != null && bizPropValue.equals(mainName)) {
                        //主数据和辅助数据都匹配，匹配成功
                        hasMappingInfo = true;
                    }
                }

                if (hasMappingInfo) {
                    addParamDTO.setReportOrgId(memberId);
                    finalParamDTOs.add(addParamDTO);
                } else {
                    // After a loop with no match, memberId still holds the last entry's id.
                    // Clearing it here makes the member lookup below run.
                    memberId = null;
                }
            }

            // This path runs both when the mapping gave no match and when the rule has no
            // dimension mapping at all.
            if (memberId == null) {
                //按名称或编码在组织维度成员中匹配
                MatchPropType finalMatchPropType = matchPropType;
                Optional<DimMember> first = allDimMemberList.stream().filter((item) -> {
                    if (finalMatchPropType == MatchPropType.NAME) {
                        // Only NAME and NUMBER are compared; any other match type never matches.
                        return item.getName().trim().equals(bizPropValue);
                    } else if (finalMatchPropType == MatchPropType.NUMBER) {
                        return item.getNumber().trim().equals(bizPropValue);
                    }
                    return false;
                }).findFirst();

                // A bill whose organisation matches nothing is left out. The returned list can
                // therefore be shorter than paramDTOs.
                if (first.isPresent()) {
                    memberId = first.get().getId();
                    addParamDTO.setReportOrgId(memberId);
                    finalParamDTOs.add(addParamDTO);
                }
            }
        }
        return finalParamDTOs;
    }

    /**
     * 获取汇率信息及汇率日期
     */
    private Map<Long, Pair<Date, BigDecimal>> getRateInfo(BillMatchRule billMatchRule, BillBizInfo billBizInfo, Dimension dimension, List<ReportData> dataList) {
        Map<Long, Pair<Date, BigDecimal>> rateMap = new HashMap(16);
        //获取业务的币种属性
        String currencyName = "";
        List<MatchMapping> mappings = billMatchRule.getMappings();
        // The currency name comes from the bill prop mapped to this dimension. If several mappings
        // share the dimension, the last one wins.
        for (MatchMapping mapping : mappings) {
            Long dimId = mapping.getDimId();
            if (dimension.getId().equals(dimId)) {
                List<BizProps> bizProps = billBizInfo.getBizProps();
                BizProps currencyBizProp = bizProps.stream().filter(item -> item.getBizProp().equals(mapping.getBizProp())).findFirst().get();
                currencyName = (String) currencyBizProp.getValue();
            }
        }

        // Each distinct report is loaded only once, with its rate date and rate table, however
        // many data rows point at it.
        Set<Long> reportIdSet = dataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedRateDate(true);
        reportNeedPropDTO.setNeedRateTableId(true);
        // 加载报表
        List<Report> reports = this.repository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        Map<Long, Report> reportMap = (Map) reports.stream().collect(Collectors.toMap((item) -> {
            return item.getId();
        }, Function.identity()));
        //获取报表数据的币种id
        Set<Long> currencyIdSet = dataList.stream().map(item -> {
            List<TemplateDim> dimList = item.getDimList();
            List<Object> dimValList = item.getDimValList();
            // Every data row must carry a currency dimension; otherwise get() throws
            // NoSuchElementException.
            TemplateDim currencyDim = dimList.stream().filter(dimItem -> {
                return dimItem.getDimType() == DimensionType.CURRENCY;
            }).findFirst().get();
            int index = dimList.indexOf(currencyDim);
            Long currencyId = (Long) dimValList.get(index);
            return currencyId;
        }).collect(Collectors.toSet());

        List<DimMember> memberList = dimension.getMemberList(DimMember.class);
        Map<Long, DimMember> currencyMemberMap = memberList.stream().filter(item -> currencyIdSet.contains(item.getId()))
                .collect(Collectors.toMap(item -> item.getId(), Function.identity()));
        // The bill's currency is resolved by name in bd_currency and used as the source currency
        // for every report.
        DynamicObject currencyDO = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("name", "=", currencyName)});
        Long sourceCurrencyId = currencyDO.getLong("id");
        for (ReportData reportData : dataList) {
            //需要去重
            Long reportId = reportData.getReportId();
            // Only one rate is kept per report. The first data row of a report decides its target
            // currency.
            if (rateMap.containsKey(reportId)) {
                continue;
            }

            Report report = reportMap.get(reportId);
            List<TemplateDim> dimList = reportData.getDimList();
            TemplateDim templateDim = dimList.stream().filter(item -> {
                return item.getDimType() == DimensionType.CURRENCY;
            }).findFirst().get();
            Long targetCurrencyId = (Long) reportData.getDimValList().get(dimList.indexOf(templateDim));
            DimMember currencyMember = currencyMemberMap.get(targetCurrencyId);
            logger.info(String.format("targetCurrencyId = [%s], currencyMember = [%s]", targetCurrencyId, currencyMember));

            logger.error(String.format("获取汇率信息计算日志信息 - report=[%s]", LoggerPrintHelper.printObjectLoggerByJSON(new Report[]{report})));
            logger.error(String.format("获取汇率信息计算日志信息 - sourceCurrencyId=[%s]", sourceCurrencyId));

            // The rate converts from the bill currency to the base currency behind the report's
            // currency member, using the report's own rate table and rate date.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId, currencyMember.getSourceId(), report.getExchangeRateDate());
            // A missing rate is stored as 1, which leaves the amount unconverted.
            rateMap.put(reportId, Pair.of(report.getExchangeRateDate(), exchangeRate == null ? new BigDecimal(1) : exchangeRate));

        }
        return rateMap;
    }

    /**
     * Converts a bill amount into the report's currency, then rescales it from the report's amount
     * unit to plain units.
     */
    private BigDecimal prepareBizAmount(BillBizInfo billBizInfo
            , BillMatchRule matchRule, Dimension currencyDimension, ReportData reportData, BigDecimal bizAmount) {
        //汇率转换
        Map<Long, Pair<Date, BigDecimal>> rateInfo = getRateInfo(matchRule, billBizInfo, currencyDimension, Collections.singletonList(reportData));
        // A single data row yields exactly one entry, so taking the first entry is enough.
        Map.Entry<Long, Pair<Date, BigDecimal>> next = rateInfo.entrySet().iterator().next();
        Pair<Date, BigDecimal> value = next.getValue();
        BigDecimal rate = value.getRight();
        // The amount is divided by the rate. For example, 100 at a rate of 2 gives 50, and a rate
        // of 1 leaves it at 100.
        bizAmount = bizAmount.divide(rate);
        //金额单位
        AmountUnit amountUnit = reportData.getAmountUnit();
        // The report's AmountUnit name must also exist as an AmountUnitEnum constant; otherwise
        // valueOf throws IllegalArgumentException.
        bizAmount = AmountUtil.convert(
                AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()),
                AmountUnitEnum.ONE, bizAmount);
        return bizAmount;
    }


}
