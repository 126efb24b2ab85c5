/*
 * Matches business bills against effective fund-plan report data to find the plan cells each
 * bill's execution amount should be recorded against. getMatchedData first calls
 * getMatchedDataByMainDim, which turns each distinct bill's org and period values into candidate
 * member ids, runs one combined query and groups the returned rows per bill key. Each bill's rows
 * are then split by report period and narrowed by mainDimOtherDimMatch. It applies the remaining
 * non-detail mappings through matchMainOtherDim and, in a second pass, retries subjects against
 * siblings and ancestors. detailPlanFiledMatch then narrows by the detail fields. The surviving
 * rows plus matching main-table parents go into result entries per bill and report period, and
 * bills sharing a key reuse earlier results through sameMatched.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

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
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Holds no per-request state: every call builds its own maps and data providers, so the only
 * members shared between calls are the logger and the service objects.
 */
public class ControlMatchService implements IControlMatchService {

    private static Log logger = LogFactory.getLog(ControlMatchService.class);

    /**
     * Runs the single combined report-data query issued by getMatchedDataByMainDim for the whole
     * batch.
     */
    private IControlDataQueryService controlDataQueryService = new ControlDataQueryService();
    private IReportRepository reportRepo = new ReportRepository();

    /**
     * One input can yield several results, one for each report period that is reported, and
     * sameMatched can copy several earlier results for a repeated key; an error from the query, or
     * a period where no cell can be selected, ends the whole batch with an error result instead.
     */
    @Override
    public FpmOperateResult<List<MatchDataResultDTO>> getMatchedData(List<MatchDataParamDTO> paramDTOS) {
        logger.info(String.format("获取匹配的计划编制数据，【paramDTOS：%s】", FpmSerializeUtil.serialize(paramDTOS)));
        StopWatchWithSummary.createUnstarted();
        List<MatchDataResultDTO> resultDTOList = new ArrayList<>(paramDTOS.size());

        //汇总所有维度映射关系，统一构建数据提供者
        List<DimMemberMapping>dimMemberMappingList = paramDTOS.stream()
                .map(item -> item.getMatchRule().getMappings())
                .filter(o -> !CollectionUtils.isEmpty(o))
                .flatMap(Collection::stream)
                .map(item -> item.getDimMapping()).filter(o->o!=null).collect(Collectors.toList());

        // One provider, built from every non-null dimension mapping of every rule in the batch,
        // serves all base-data name lookups in the later matching steps; rules without mappings
        // contribute nothing.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        // The returned map is keyed by rule id plus the JSON of the bill's property values, while
        // the lookup below uses getUnKey, so both must produce the same string for a bill to find
        // its rows.
        FpmOperateResult<Map<String, List<ReportData>>> matchedDataByMainDim = getMatchedDataByMainDim(paramDTOS,dimMappingBaseDataProvider);
        if (!matchedDataByMainDim.isSuccess()) {
            return FpmOperateResult.error(matchedDataByMainDim.getMessageList());
        }
        Map<String, List<ReportData>> baseDataMap = matchedDataByMainDim.getData();

        Map<String, List<MatchDataResultDTO>> resultMap = new HashMap<>();

        for (MatchDataParamDTO paramDTO : paramDTOS) {
            // sameMatched appends copies of earlier results for the same key and answers true, so
            // a repeated bill and rule combination is matched only once.
            if (sameMatched(resultDTOList,paramDTO,resultMap)) {
                continue;
            }

            BillMatchRule matchRule = paramDTO.getMatchRule();
            List<Dimension> dimensionList = paramDTO.getDimensionList();
            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();

            List<MatchMapping> mappings = matchRule.getMappings();

            //构建获取维度信息
            Map<Long, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));

            List<ReportData> reportDataList = baseDataMap.get(paramDTO.getUnKey());

            // A missing or empty list means the org and period filters left no effective plan row
            // for this bill; a failed result entry is added rather than an error, so the rest of
            // the batch still runs.
            if (CollectionUtils.isEmpty(reportDataList)) {
                MatchDataResultDTO resultDTO = new MatchDataResultDTO();
                resultDTO.setBillBizInfo(billBizInfo);
                resultDTO.setMatchRule(matchRule);
                resultDTO.setUniqueId(paramDTO.getUniqueId());
                resultDTO.setReportOrgId(paramDTO.getReportOrgId());
                resultDTO.setSuccess(false);
                resultDTO.setErrMsg(ResManager.loadKDString(
                        "业务单据对应计划期间无生效的资金计划，请检查计划编制情况",
                        "ControlMatchService_0","tmc-fpm-business"));
                resultDTOList.add(resultDTO);
                continue;
            }

            // Rows are grouped by the period of the report they belong to and each group is
            // matched on its own; groupingBy builds a HashMap, so the periods come in no fixed
            // order.
            Map<Object, List<ReportData>> reportDataMap = reportDataList.stream().collect(Collectors.groupingBy(item -> item.getReportPeriodId()));
            List<Object> periodSubjectNoMatch = new ArrayList<>(16);
            Map<Object,MatchDataResultDTO> periodFirstMatchMap = new HashMap<>(2);

            Iterator<Map.Entry<Object, List<ReportData>>> currIterator = reportDataMap.entrySet().iterator();
            // First pass: each period is matched with the bill's own subject only, the result is
            // stored for reuse, and periods that fail on the subject dimension are remembered for
            // the sibling and ancestor retry.
            while (currIterator.hasNext()) {
                List<Dimension> unMatchedMainDim = new ArrayList<>(6);
                Map.Entry<Object, List<ReportData>> next = currIterator.next();
                List<ReportData> currReportDataList = next.getValue();

                FpmOperateResult<MatchDataResultDTO> matchDataResultDTOFpmOperateResult = mainDimOtherDimMatch(currReportDataList, billBizInfo, matchRule,
                        dimensionMap, dimMappingBaseDataProvider,unMatchedMainDim,false);
                if(!matchDataResultDTOFpmOperateResult.isSuccess()){
                    return   FpmOperateResult.error(matchDataResultDTOFpmOperateResult.getMessageList()) ;
                }

                MatchDataResultDTO data = matchDataResultDTOFpmOperateResult.getData();

                // On failure mainDimOtherDimMatch appends the one dimension that emptied the row
                // list and stops, so element 0 is the failing dimension.
                if (!data.isSuccess() && unMatchedMainDim.get(0).getDimType() == DimensionType.SUBJECTS) {
                    periodSubjectNoMatch.add(next.getKey());
                }

                periodFirstMatchMap.put(next.getKey(),data);
            }

            logger.info("未匹配到的期间：{}",JSON.toJSONString(periodSubjectNoMatch));

            // When every period failed on the subject, no retry is made and only the first such
            // period's failure is returned; for example three periods all failing on the subject
            // give one result, not three.
            if (reportDataMap.size() == periodSubjectNoMatch.size()) {
                MatchDataResultDTO matchDataResultDTO = periodFirstMatchMap.get(periodSubjectNoMatch.get(0));
                matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                resultDTOList.add(matchDataResultDTO);
                continue;
            }

            // Second pass: periods that passed reuse their stored result, subject failures are
            // retried with siblings and ancestors, and each period that is reported becomes one
            // result entry.
            Iterator<Map.Entry<Object, List<ReportData>>> iterator = reportDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                List<Dimension> unMatchedMainDim = new ArrayList<>(6);
                Map.Entry<Object, List<ReportData>> next = iterator.next();
                Object periodKey = next.getKey();
                List<ReportData> currReportDataList = next.getValue();

                //单据所属组织的主表
                List<ReportData> orgMainReportDataList = currReportDataList.stream().filter(item -> item.isMainTable()).collect(Collectors.toList());

                //复用首次匹配的结果
                MatchDataResultDTO matchDataResultDTO = periodFirstMatchMap.get(periodKey);

                //本期间首次科目未匹配成功的，尝试从同级以及父级科目进行二次匹配
                if (periodSubjectNoMatch.contains(periodKey)) {
                    logger.info("未匹配到的期间进行第二次匹配：{}",periodKey);
                    // isOtherPeriod=true turns on the sibling and ancestor subject retries; a
                    // fresh unMatchedMainDim list records which dimension failed this time.
                    FpmOperateResult<MatchDataResultDTO> matchResult = mainDimOtherDimMatch(currReportDataList, billBizInfo, matchRule,
                            dimensionMap, dimMappingBaseDataProvider,unMatchedMainDim,true);
                    if(!matchResult.isSuccess()){
                        return FpmOperateResult.error(matchResult.getMessageList());
                    }
                    //覆盖原先的
                    matchDataResultDTO = matchResult.getData();
                    //科目仍然未匹配成功，不出现失败信息
                    if (!matchDataResultDTO.isSuccess() && unMatchedMainDim.get(0).getDimType() == DimensionType.SUBJECTS) {
                        // A period still failing on the subject after the retry is dropped without
                        // any entry, because at least one other period of this bill is reported.
                        continue;
                    }
                }

                // From here on the period works only with the rows that survived main-dimension
                // matching.
                currReportDataList = matchDataResultDTO.getReportDataList();
                if (!matchDataResultDTO.isSuccess()) {
                    matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                    matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                    resultDTOList.add(matchDataResultDTO);
                    continue;
                }

                // Rows are split three ways: main-table rows; non-main rows that carry a DETAILDIM
                // template dimension, which are narrowed by the detail fields; and the remaining
                // non-main fixed rows, which pass through unchanged.
                List<ReportData> mainReportDataList = currReportDataList.stream().filter(item -> item.isMainTable()).collect(Collectors.toList());
                List<ReportData> fixReportDataList = currReportDataList.stream().filter(item -> !item.isMainTable()).collect(Collectors.toList());

                List<ReportData> detailReportDataList = currReportDataList.stream()
                        .filter(item -> {
                            if (item.isMainTable()) {
                                return false;
                            }
                            List<TemplateDim> dimList = item.getDimList();
                            if (dimList.stream().anyMatch(dimItem -> dimItem.getDimType() == DimensionType.DETAILDIM)) {
                                return true;
                            }
                            return false;
                        })
                        .collect(Collectors.toList());
                //剔除出明细
                fixReportDataList.removeAll(detailReportDataList);

                List<BizProps> bizProps = billBizInfo.getBizProps();
                // When the bill lists the same property key twice, the first BizProps is kept.
                Map<String, BizProps> bizPropsMap = bizProps.stream()
                        .collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));
                //明细维度映射
                List<MatchMapping> detailDimMappingList = mappings.stream()
                        .filter(item -> dimensionMap.get(item.getDimId()).getDimType() == DimensionType.DETAILDIM)
                        .collect(Collectors.toList());

                //实际占用金额不参与明细匹配
                MatchMapping amountMapping = detailDimMappingList.stream()
                        .filter(item -> dimensionMap.get(item.getDimId()).getDetailDimType() == DetailDimType.PLAN_AMOUNT)
                        .findFirst().get();
                // A PLAN_AMOUNT detail mapping must exist, or findFirst().get() throws
                // NoSuchElementException; removing it means the bill amount only becomes
                // realAmount and never filters detail rows.
                detailDimMappingList.remove(amountMapping);

                String amountBizProp = amountMapping.getBizProp();
                BizProps amountBizPropInfo = bizPropsMap.get(amountBizProp);

                Object amountValue = amountBizPropInfo.getValue();
                // The amount property's value must be non-null and parse as a decimal, for example
                // 1250.50, or the BigDecimal constructor throws.
                BigDecimal actAmount = new BigDecimal(amountValue.toString());

                // This map was filled during main-dimension matching; passing it on lets
                // detailPlanFiledMatch add the detail members to the same object.
                Map<TemplateDim, Object> detailInfoMap = matchDataResultDTO.getDetailMatchInfo();

                // detailPlanFiledMatch records a detail failure on matchDataResultDTO itself, not
                // on its returned operation result, so success is checked on the DTO.
                FpmOperateResult<List<ReportData>> detailMatchResult = detailPlanFiledMatch(dimensionMap,detailDimMappingList,bizPropsMap,detailReportDataList,matchDataResultDTO,detailInfoMap);
                if (!matchDataResultDTO.isSuccess()) {
                    matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                    matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                    resultDTOList.add(matchDataResultDTO);
                    continue;
                }
                // The returned list is a new list, so appending the fixed rows leaves the period's
                // own row lists untouched.
                List<ReportData> finalReportDataList = detailMatchResult.getData();
                finalReportDataList.addAll(fixReportDataList);

                List<ReportData> resultReportList = new ArrayList<>(2);
                if (finalReportDataList.size() > 0) {
                    // A cell with col and row both zero is a total; any other position is an
                    // individual cell. When both kinds survive, the total that matches the first
                    // individual cell on every dimension except period is added as well.
                    List<ReportData> subDataList = finalReportDataList.stream().filter(item -> item.getCol()!=0||item.getRow()!=0).collect(Collectors.toList());
                    List<ReportData> subTotalDataList = finalReportDataList.stream().filter(item -> item.getCol()==0&&item.getRow()==0).collect(Collectors.toList());
                    //同时有明细和合计时，按明细的非期间维度定位合计数据
                    if(!CollectionUtils.isEmpty(subDataList)&&!CollectionUtils.isEmpty(subTotalDataList)){
                        ReportData subReportData = subDataList.get(0);
                        List<TemplateDim> dimList = subReportData.getDimList();
                        List<Object> dimValList= subReportData.getDimValList();

                        // The first individual row must carry a PERIOD template dimension, or
                        // get() throws; the period is removed at the same index from copies of
                        // both lists, so dimension ids and values stay paired.
                        TemplateDim templateDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
                        int index = dimList.indexOf(templateDim);
                        List<TemplateDim> targetDimList = new ArrayList<>(dimList);
                        List<Object> targetDimValList = new ArrayList<>(dimValList);

                        //剔除期间项
                        targetDimList.remove(index);
                        targetDimValList.remove(index);

                        List<Long> targetDimIdList = targetDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());

                        // A new Report is used only for its lookup of rows among subTotalDataList
                        // by the remaining dimension ids and values.
                        List<ReportData> targetTotalList = new Report().getReportDataByDimInfo(targetDimIdList, targetDimValList, subTotalDataList);
                        if(!CollectionUtils.isEmpty(targetTotalList)){
                            resultReportList.addAll(targetTotalList);
                        }
                    }

                    // Only the first individual cell becomes the selected report data; any other
                    // surviving individual cells are not put into resultReportList.
                    if(!CollectionUtils.isEmpty(subDataList)){
                        ReportData subReportData = subDataList.get(0);
                        resultReportList.add(subReportData);
                        matchDataResultDTO.setReportData(subReportData);
                    }
                }

                // Main-table rows are always included. One of them becomes the selected cell only
                // when no individual cell was chosen, preferring a non-total position and
                // otherwise falling back to the first row with an error log.
                if (mainReportDataList.size() > 0) {
                    resultReportList.addAll(mainReportDataList);
                    if(matchDataResultDTO.getReportData()==null){
                        Optional<ReportData> first = mainReportDataList.stream().filter(item -> item.getCol() != 0 || item.getRow() != 0).findFirst();
                        ReportData mainReportData = mainReportDataList.get(0);
                        if(first.isPresent()){
                            mainReportData = first.get();
                        }else{
                            logger.error(String.format("走到这一步是有问题的，【%s】",JSON.toJSONString(mainReportData)));
                        }
                        matchDataResultDTO.setReportData(mainReportData);
                        matchDataResultDTO.setDetailMatchInfo(detailInfoMap);
                    }
                }

                // Reached when the surviving rows are only totals or nothing and there are no
                // main-table rows; this ends the entire batch with an error, not just this bill.
                if(matchDataResultDTO.getReportData()==null){
                    return FpmOperateResult.error(ResManager.loadKDString(
                            "明细计划字段未匹配到数据，请检查业务取数规则。",
                            "ControlMatchService_1","tmc-fpm-business"));
                }

                //寻找所有父数据
                List<ReportData> parentDataS = findParentDataInMatchedData(orgMainReportDataList,matchDataResultDTO.getReportData());
                // Parents come from the period's main-table rows before any narrowing. The HashSet
                // merge drops rows already present according to ReportData.equals and leaves the
                // list in no fixed order.
                if(!CollectionUtils.isEmpty(parentDataS)){
                    Set<ReportData> reportDataSet = new HashSet<>(resultReportList);
                    reportDataSet.addAll(parentDataS);
                    resultReportList = new ArrayList<>(reportDataSet);
                }

                finalReportDataList = resultReportList;

                // This replaces the list stored by main-dimension matching, so the result now
                // holds the selected cell, any matching total, the main rows and their parents.
                matchDataResultDTO.setReportDataList(finalReportDataList);
                matchDataResultDTO.setRealAmount(actAmount);

                matchDataResultDTO.setUniqueId(paramDTO.getUniqueId());
                matchDataResultDTO.setReportOrgId(paramDTO.getReportOrgId());
                resultDTOList.add(matchDataResultDTO);
            }
        }

        return FpmOperateResult.success(resultDTOList);
    }

    /**
    * @desc 明细维度的相关计划字段进行匹配，获得最终数据
    */
    private FpmOperateResult<List<ReportData>> detailPlanFiledMatch(Map<Long, Dimension> dimensionMap, List<MatchMapping> detailDimMappingList,
                                                                    Map<String, BizProps> bizPropsMap, List<ReportData> sunReportDataList,
                                                                    MatchDataResultDTO matchDataResultDTO, Map<TemplateDim, Object> detailInfo) {
        //明细是否有跳过空值的，有则模板维度没有明细也可以匹配成功
        boolean detailDimHasSkipNull = detailDimMappingList.stream().anyMatch(item -> item.isSkipNullVal());

        // Works on a copy of the detail rows and removes each row that disagrees with any detail
        // mapping, so the result holds the rows passing all mappings. Each mapping scans the full
        // input list, so removals by different mappings add up in the copy.
        List<ReportData> finalReportDataList = new ArrayList<>(sunReportDataList);
        // The provider gets the same detail rows and is asked below for the base-data record of a
        // row value within a given entity.
        ReportDataBaseDataProvider reportDataBaseDataProvider = new ReportDataBaseDataProvider(sunReportDataList);
        // With no detail rows the loop is skipped and an empty list is returned without marking
        // failure; the caller then relies on fixed and main rows alone.
        if(!CollectionUtils.isEmpty(sunReportDataList)) {
            for (MatchMapping matchMapping : detailDimMappingList) {
                String bizProp = matchMapping.getBizProp();
                Long dimId = matchMapping.getDimId();
                Dimension dimension = dimensionMap.get(dimId);

                // A mapping without a bill property places no constraint on the detail rows.
                if (StringUtils.isEmpty(bizProp)) {
                    continue;
                }

                // The mapped property must be present among the bill's properties, or getValue is
                // called on null.
                BizProps bizPropInfo = bizPropsMap.get(bizProp);
                Object valueObj = bizPropInfo.getValue();
                // Strings are trimmed and a null property value becomes the empty string, so value
                // is never null in the checks below.
                Object value = valueObj instanceof String ? ((String) valueObj).trim() : (valueObj == null ? "" : valueObj);

                TemplateDim templateDim = null;
                Object matchedDimVal = null;
                boolean currMatchFlag = false;
                for (ReportData reportData : sunReportDataList) {
                    List<TemplateDim> dimList = reportData.getDimList();
                    List<Object> dimValList = reportData.getDimValList();

                    Map<Long, TemplateDim> reportDataDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                    templateDim = reportDataDimMap.get(dimId);

                    // A row without this dimension cannot satisfy the mapping and is dropped,
                    // whatever the mapping's skip-null setting.
                    if (templateDim == null) {
                        finalReportDataList.remove(reportData);
                        continue;
                    }
                    int index = dimList.indexOf(templateDim);
                    Object dimValObj = dimValList.get(index);
                    Object dimVal = dimValObj instanceof String ? ((String) dimValObj).trim() : dimValObj;

                    MemberType memberType = dimension.getMemberType();
                    DetailDimType detailDimType = dimension.getDetailDimType();
                    // For base-data members the stored id is resolved to a record and the record's
                    // trimmed name is compared with the bill value. When no record is found, for
                    // example when a counterparty row has no counterparty-type dimension or the
                    // detail type is not listed here, the row is kept.
                    if (memberType == MemberType.BASE_DATA) {
                        DynamicObject baseData = null;
                        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                            // The counterparty name's base-data entity is the same row's
                            // counterparty-type value, which must be a String for the cast.
                            Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
                            if (first.isPresent()) {
                                int typeIndex = dimList.indexOf(first.get());
                                String bdEntity = (String) dimValList.get(typeIndex);
                                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, dimVal);

                            }
                        } else if (detailDimType == DetailDimType.BANK_CATE ||
                                detailDimType == DetailDimType.BANK_ACCOUNT ||
                                detailDimType == DetailDimType.BUSINESS_PARTNER) {
                            // These detail types carry their base-data entity name in the enum's
                            // ext value.
                            String bdEntity = (String) detailDimType.getExtVal();
                            baseData = reportDataBaseDataProvider.getBaseData(bdEntity, dimVal);
                        }

                        if (baseData != null) {
                            String name = baseData.getString("name");
                            name = name == null ? "" : name.trim();
                            if (!Objects.equals(value, name)) {
                                finalReportDataList.remove(reportData);
                                continue;
                            }
                        }
                    } else if(memberType == MemberType.MUTI_BASE_DATA){
                        // Multi-valued, text and enum members use equals after trimming; a null
                        // row value therefore never matches, since the bill value is at least the
                        // empty string.
                        if (!value.equals(dimVal)) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    }else if (memberType == MemberType.TEXT || memberType == MemberType.ENUM) {
                        if (!value.equals(dimVal)) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    } else if (memberType == MemberType.DATE) {
                        logger.info(String.format("业务单据的日期：%s，计划单据的日期：%s", value, dimVal));
                        if (value == null) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                        // The bill value must parse as yyyy-MM-dd, the row value must be a Date,
                        // and getDiffDays between them must be exactly 1; any other outcome drops
                        // the row.
                        Date date = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
                        //实际日期比单据日期大一天
                        if (date == null || dimVal == null || DateUtils.getDiffDays(date, (Date) dimVal) != 1) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    } else if (memberType == MemberType.AMOUNT) {
                        // The bill value must parse as a decimal and the row value must be a
                        // BigDecimal; compareTo ignores scale, so 100 and 100.00 match.
                        BigDecimal amount = new BigDecimal(value.toString());
                        if (dimVal == null || amount.compareTo((BigDecimal) dimVal) != 0) {
                            finalReportDataList.remove(reportData);
                            continue;
                        }
                    }
                    // Member types not handled above place no constraint, so such rows always
                    // count as matched; matchedDimVal keeps the value of the last matching row.
                    currMatchFlag = true;
                    matchedDimVal = dimVal;
                }
                // The key recorded is templateDim as left by the last row scanned, paired with the
                // last matched row's value.
                if (currMatchFlag) {
                    detailInfo.put(templateDim, matchedDimVal);
                }
            }

            // An empty result clears accurateMatched, but it is a failure only when no remaining
            // detail mapping skips null values; one skip-null mapping lets the fixed and main rows
            // carry the result alone.
            if (finalReportDataList.size() == 0) {
                matchDataResultDTO.setAccurateMatched(false);
                if(!detailDimHasSkipNull){
                    matchDataResultDTO.setSuccess(false);
                    matchDataResultDTO.setErrMsg("明细计划字段未匹配到数据");
                }
            }
        }

        return FpmOperateResult.success(finalReportDataList);
    }

    /**
    * @desc 主体维度和其他维度的匹配
    * @params reportDataList 当前计划期间的可匹配的计划数据
    * @params billBizInfo 业务单据信息
    * @params matchRule 匹配规则
    * @params dimensionMap 维度id-维度信息
    * @params dimMappingBaseDataProvider 维度映射关系
    * @params unMatchedMainDim 未匹配到的主体维度（用于提示信息）
    * @params isOtherPeriod 是否为其他期间（用于科目的二次匹配）
    */
    private FpmOperateResult<MatchDataResultDTO> mainDimOtherDimMatch(List<ReportData> reportDataList, BillBizInfo billBizInfo,
                                                    BillMatchRule matchRule, Map<Long, Dimension> dimensionMap,
                                                    DimMappingBaseDataProvider dimMappingBaseDataProvider,
                                                    List<Dimension> unMatchedMainDim, boolean isOtherPeriod) {
        // Narrows one period's rows by every mapping except the detail, org and period ones,
        // taking the mappings in rule order and stopping at the first one that leaves no rows.
        List<MatchMapping> mappings = matchRule.getMappings();

        //主体维度映射
        List<MatchMapping> mainDimMappingList = mappings.stream()
                .filter(item -> {
                    // Each mapping's dimension id must be present in dimensionMap, or getDimType
                    // is called on null; org and period were already applied by the report query.
                    return dimensionMap.get(item.getDimId()).getDimType() != DimensionType.DETAILDIM &&
                            dimensionMap.get(item.getDimId()).getDimType() != DimensionType.ORG &&
                            dimensionMap.get(item.getDimId()).getDimType() != DimensionType.PERIOD;
                })
                .collect(Collectors.toList());

        List<BizProps> bizProps = billBizInfo.getBizProps();
        Map<String, BizProps> bizPropsMap = bizProps.stream()
                .collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));

        // Each mapping removes rows from this working list, which starts as a copy so the caller's
        // period list stays intact.
        List<ReportData> matchedRDList = new ArrayList<>(reportDataList);
        MatchDataResultDTO matchDataResultDTO = new MatchDataResultDTO();
        matchDataResultDTO.setBillBizInfo(billBizInfo);
        matchDataResultDTO.setMatchRule(matchRule);

        // A fresh map per call collects the members matched on non-fixed dimensions; the caller
        // later hands it to detail matching.
        Map<TemplateDim, Object> detailMatchInfo = new HashMap<>(16);
        matchDataResultDTO.setDetailMatchInfo(detailMatchInfo);

        for (MatchMapping matchMapping : mainDimMappingList) {
            Long dimId = matchMapping.getDimId();
            Dimension dimension = dimensionMap.get(dimId);

            if (StringUtils.isEmpty(matchMapping.getBizProp())) {
                continue;
            }

            String bizProp = "";
            bizProp = matchMapping.getBizProp();

            BizProps bizPropInfo = bizPropsMap.get(bizProp);
            Object valueObj = bizPropInfo.getValue();

            Object value = valueObj instanceof String ? ((String) valueObj).trim() : (valueObj == null ? "" : valueObj);

            // The snapshot is what the mapping iterates over and what the subject retries refill
            // from, because matchMainOtherDim removes rows only from matchedRDList.
            List<ReportData> needMatchedRDList = new ArrayList<>(matchedRDList);
            matchMainOtherDim(needMatchedRDList, matchMapping, dimension, value, matchedRDList, dimMappingBaseDataProvider, bizPropsMap, detailMatchInfo, 1);
            logger.info("进行第二次科目匹配，{}|{}|{}",isOtherPeriod,dimension.getDimType() == DimensionType.SUBJECTS,matchedRDList.size());
            // The subject retry happens only in the second pass. If the bill's subject left no
            // row, the rows left before this mapping are refilled and matched against sibling
            // subjects (pass 2). If that also leaves none, they are matched against ancestor
            // subjects (pass 3).
            if (isOtherPeriod) {
                if (dimension.getDimType() == DimensionType.SUBJECTS &&
                        matchedRDList.size() == 0) {
                    matchedRDList.addAll(needMatchedRDList);
                    matchMainOtherDim(needMatchedRDList, matchMapping, dimension, value, matchedRDList, dimMappingBaseDataProvider, bizPropsMap, detailMatchInfo, 2);
                    logger.info("第二次科目匹配到的数据，{}", matchedRDList.size());
                    if (matchedRDList.size() == 0) {
                        matchedRDList.addAll(needMatchedRDList);
                        matchMainOtherDim(needMatchedRDList, matchMapping, dimension, value, matchedRDList, dimMappingBaseDataProvider, bizPropsMap, detailMatchInfo, 3);
                        logger.info("第三次科目匹配到的数据，{}", matchedRDList.size());
                        // When the ancestor pass leaves several rows, only those whose subject
                        // sits at the smallest index in the bill subject's ancestor list stay.
                        // Example: ancestors [A, B, C] start targetParentLevel at 4; rows with
                        // subjects B, A, A give index 1, then 0 twice, so the two A rows remain.
                        if (matchedRDList.size() > 1) {
                            List<DimMember> memberList = dimension.getAllDimMemberList();
                            List<ReportData> targetList = new ArrayList<>(matchedRDList.size());
                            //目标科目
                            Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getName().equals(value)).findFirst();
                            // If no member carries the bill's subject name, targetList stays empty
                            // and the list is cleared, so this mapping fails.
                            if (subjectOptional.isPresent()) {
                                //取所有父级
                                List<DimMember> matchSubjectMemberS = subjectOptional.get().getAllParentMember();
                                Map<Long, DimMember> matchSubjectMemberMap = matchSubjectMemberS.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
                                //最理想位置应该紧接着自己
                                int targetParentLevel = matchSubjectMemberS.size() + 1;

                                for (ReportData reportData : matchedRDList) {
                                    Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                                    int currParentLevel = matchSubjectMemberS.indexOf(matchSubjectMemberMap.get(subjectId));
                                    if (currParentLevel < targetParentLevel) {
                                        targetParentLevel = currParentLevel;
                                        targetList.clear();
                                    }
                                    //同级放到目标里
                                    if (currParentLevel == targetParentLevel) {
                                        targetList.add(reportData);
                                    }
                                }
                            }
                            matchedRDList.clear();
                            matchedRDList.addAll(targetList);
                        }
                    }
                }
            }

            //未匹配到数据时记录失败信息
            if (matchedRDList.size() == 0) {
                // The failure message names the bill field by its display label: the last segment
                // of the property path, for example name in org.name, is looked up in the entity's
                // field columns, and the raw path is used when no label is found.
                String entityType = billBizInfo.getEntityType();
                Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(entityType, false, true);
                String[] split = bizProp.split("\\.");
                String finalBizProp = split[split.length - 1];
                LocaleString nameStr = fieldColumn.get(finalBizProp);
                String name = nameStr == null ? bizProp : nameStr.toString();
                matchDataResultDTO.setSuccess(false);
                matchDataResultDTO.setErrMsg(
                        ResManager.loadKDString("资金计划获取执行数失败，单据【%s】的【%s】匹配不到资金计划的【%s】，请检查【资金计划】应用-【执行取数规则】的配置信息。",
                                "ControlMatchService_3", "tmc-fpm-business", (billBizInfo.getBillNo() == null ? billBizInfo.getBillId() : billBizInfo.getBillNo()), name, dimension.getName()));
                // The loop stops at the first emptying mapping, so unMatchedMainDim gains exactly
                // one dimension and later mappings are not evaluated.
                unMatchedMainDim.add(dimension);
                break;
            }
        }

        // Both returns wrap the DTO as a successful operation; a failed match shows only in the
        // DTO's own success flag and message.
        if (matchedRDList.size() == 0) {
            return FpmOperateResult.success(matchDataResultDTO);
        }

        matchDataResultDTO.setReportDataList(matchedRDList);
        matchDataResultDTO.setSuccess(true);

        return FpmOperateResult.success(matchDataResultDTO);
    }

    /**
    * @desc 主体/其他维度的匹配
    * @params needMatchedRDList 需要进行数据精简的计划数据
    * @params matchedRDList 已经被精简的计划数据（基本引用计算最终的计划数据）
    * @params matchMapping 维度匹配关系
    * @params dimension 匹配的维度
    * @params value 业务数据的值
    * @params dimMappingBaseDataProvider 映射关系数据提供者
    * @params bizPropsMap 业务字段
    * @params detailMatchInfo 最终匹配的维度——维度成员
    * @params matchCount 科目上进行第几次匹配，1，2，3
    */
    private void matchMainOtherDim(List<ReportData> needMatchedRDList,MatchMapping matchMapping,Dimension dimension,Object value,List<ReportData> matchedRDList,
                                                  DimMappingBaseDataProvider dimMappingBaseDataProvider, Map<String, BizProps> bizPropsMap,Map<TemplateDim, Object> detailMatchInfo,int matchCount) {
        // Removes from matchedRDList each row of needMatchedRDList whose value for this dimension
        // fails to match the bill value, directly by member name or through the dimension mapping.
        // Passes 2 and 3 replace the name test for subject rows with membership in the bill
        // subject's siblings or ancestors.
        Long dimId = dimension.getId();
        List<DimMember> memberList = dimension.getAllDimMemberList();
        List<DimMember> matchSubjectMemberS = new ArrayList<>(16);
        // Pass 2 candidates are all members sharing the bill subject's parent, the subject
        // included; a subject without a parent, or an unknown name, leaves the list empty, so no
        // subject row matches directly.
        if (matchCount == 2 && dimension.getDimType() == DimensionType.SUBJECTS) {
            Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getName().equals(value)).findFirst();

            if(subjectOptional.isPresent()){
                Long parentId = subjectOptional.get().getParentId();

                if(parentId!=null){
                    //取所有同级科目
                    matchSubjectMemberS = memberList.stream().filter(item -> parentId.equals(item.getParentId())).collect(Collectors.toList());
                }
            }

            logger.info("同级科目，{}",JSON.toJSONString(matchSubjectMemberS));
        }

        // Pass 3 candidates are the bill subject's ancestors as returned by getAllParentMember.
        if (matchCount == 3 && dimension.getDimType() == DimensionType.SUBJECTS) {
            Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getName().equals(value)).findFirst();

            if(subjectOptional.isPresent()){
                //取所有父级科目
                matchSubjectMemberS = subjectOptional.get().getAllParentMember();
            }

            logger.info("父级科目，{}",JSON.toJSONString(matchSubjectMemberS));
        }

        for (ReportData reportData : needMatchedRDList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            ControlMatchType matchType = matchMapping.getMatchType();

            //获取目标维度的真实值
            Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDimensionId().equals(dimId)).findFirst();
            // A row lacking this dimension stays only when the mapping skips null values.
            if(!first.isPresent()){
                //数据上没有该维度时，跳过空值则保留，否则剔除
                if (matchMapping.isSkipNullVal()) {
                    continue;
                }else{
                    matchedRDList.remove(reportData);
                    continue;
                }
            }

            TemplateDim templateDim = first.get();
            int index = dimList.indexOf(templateDim);
            Object dimVal = dimValList.get(index);

            //获取其对应的维度成员，再进行【名称】之类的匹配
            Optional<DimMember> memberOptional = memberList.stream().filter(item -> item.getId().equals(dimVal)).findFirst();
            // The row's value must be the id of a member of this dimension, or the row is dropped.
            if(!memberOptional.isPresent()){
                matchedRDList.remove(reportData);
                continue;
            }

            DimMember dimMember = memberOptional.get();
            DimMemberMapping dimMapping = matchMapping.getDimMapping();
            boolean matchedFlag = false, hasMatchFlag = false;
            //主体维度的匹配
            if (matchType == ControlMatchType.EQUALS) {
                if (matchCount == 1) {
                    if (!dimMember.getName().trim().equals(value)) {
                        if (dimMapping == null) {
                            matchedRDList.remove(reportData);
                            continue;
                        }
                    } else {
                        matchedFlag = true;
                    }
                } else if (matchCount == 2 || matchCount == 3) {
                    // Non-subject rows pass unconditionally in passes 2 and 3; a subject row
                    // passes when its member is among the candidates, compared with DimMember
                    // equals.
                    if (!(templateDim.getDimType() == DimensionType.SUBJECTS) || matchSubjectMemberS.contains(dimMember)) {
                        matchedFlag = true;
                    } else {
                        if (dimMapping == null) {
                            matchedRDList.remove(reportData);
                            continue;
                        }
                    }
                }
            } else if (matchType == ControlMatchType.CONTAIN) {
                // CONTAIN is a substring test of the trimmed member name against the bill value's
                // string form; for example the bill value Bank matches the member Central Bank.
                if (!dimMember.getName().trim().contains(value.toString())) {
                    if (dimMapping == null) {
                        matchedRDList.remove(reportData);
                        continue;
                    }
                } else {
                    matchedFlag = true;
                }
            }

            if (!matchedFlag) {
                List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();

                //判断取值在业务单据上的维度值是否匹配，主体+辅助
                Object assistBizPropValue = new Object();
                // The assist value is read only when the mapping has an assist entity; the checks
                // below skip the assist test otherwise, so the placeholder object is never
                // compared.
                if (dimMapping.isAssistEntity()) {
                    String assistBizProp = matchMapping.getAssistBizProp();
                    assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                }

                // An entry applies when its main record's trimmed name, and its assist name if
                // any, equals or contains the bill values. With EQUALS in pass 1 or with CONTAIN,
                // a removal is never undone, so a row survives only if every applying entry points
                // at its member and at least one entry applies.
                for (MappingInfo mappingInfo : dimMappingsInfo) {
                    Long mainId = mappingInfo.getMainId();
                    Long assistId = mappingInfo.getAssistId();
                    Long memberId = mappingInfo.getMemberId();

                    String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString("name");
                    mainName = mainName == null ? "" : mainName.trim();

                    String assistName = "";
                    if (dimMapping.isAssistEntity()) {
                        assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString("name");
                        assistName = assistName == null ? "" : assistName.trim();
                    }

                    if (matchType == ControlMatchType.EQUALS) {
                        if (value.equals(mainName) && (!dimMapping.isAssistEntity() || assistName.equals(assistBizPropValue))) {
                            hasMatchFlag = true;
                            if (matchCount == 1) {
                                if (!memberId.equals(dimVal)) {
                                    matchedRDList.remove(reportData);
                                    continue;
                                }
                            } else if (matchCount == 2 || matchCount == 3) {
                                // In passes 2 and 3 the mapped member stands in for the bill's
                                // subject: the row's subject must be a sibling (pass 2) or an
                                // ancestor (pass 3) of it, and a mapped member without a parent or
                                // missing from the dimension drops the row.
                                Optional<DimMember> subjectOptional = memberList.stream().filter(item -> item.getId().equals(memberId)).findFirst();
                                if (subjectOptional.isPresent()) {
                                    Long parentId = subjectOptional.get().getParentId();
                                    if (parentId != null) {
                                        if (matchCount == 2) {
                                            //取所有同级科目
                                            matchSubjectMemberS = memberList.stream().filter(item -> parentId.equals(item.getParentId())).collect(Collectors.toList());
                                        } else {
                                            //取所有父级科目
                                            matchSubjectMemberS = subjectOptional.get().getAllParentMember();
                                        }
                                        // matchSubjectMemberS was reassigned just above, so later
                                        // rows in this call are checked against the mapped
                                        // member's list as well.
                                        if (templateDim.getDimType() == DimensionType.SUBJECTS &&
                                                matchSubjectMemberS.stream().noneMatch(item -> item.getId().equals(dimVal))) {
                                            matchedRDList.remove(reportData);
                                        }
                                    } else {
                                        matchedRDList.remove(reportData);
                                    }
                                } else {
                                    matchedRDList.remove(reportData);
                                }
                            }
                        }
                    } else if (matchType == ControlMatchType.CONTAIN) {
                        if (mainName.contains(value.toString()) && (!dimMapping.isAssistEntity() || assistName.contains(assistBizPropValue.toString()))) {
                            hasMatchFlag = true;
                            if (!memberId.equals(dimVal)) {
                                matchedRDList.remove(reportData);
                            }
                        }
                    }

                }
                //映射维度未匹配到，映射字段匹配不到
                if (!hasMatchFlag) {
                    // A row for which no mapping entry applied to the bill value is dropped.
                    matchedRDList.remove(reportData);
                }
            }

            //匹配成功，且非固定维度
            if ((matchedFlag || hasMatchFlag) && !dimension.isFixedDim()) {
                // Fixed dimensions are not recorded; the map is keyed by TemplateDim, so a later
                // matched row for the same template dimension overwrites an earlier one.
                detailMatchInfo.put(templateDim, dimMember);
            }
        }
    }

    /**
     * Adds to parentList, recursively, each SUMMARY-type setting among accountSettings that lists
     * accountId among its direct children, then those settings' own summary parents. For example C
     * under summary B under summary A yields [B, A]. Only top-level settings are scanned as
     * candidates, the recursion ends only when no account is its own ancestor, and an account
     * reached through several parents is added once per path.
     */
    private void getSummaryAccount(List<TemplateAccountSetting> accountSettings,Long accountId,List<TemplateAccountSetting>parentList){
        List<TemplateAccountSetting> parentAccountList = accountSettings.stream().filter(item -> {
            List<TemplateAccountSetting> childrenList = item.getChildren();

            if (!CollectionUtils.isEmpty(childrenList)) {
                Optional<TemplateAccountSetting> first = childrenList.stream().filter(childrenItem -> childrenItem.getAccountMemId().equals(accountId)).findFirst();
                if (first.isPresent()) {
                    if (ReportInputType.SUMMARY == item.getInputType()) {
                        return true;
                    }
                }
            }
            return false;

        }).collect(Collectors.toList());

        if(!CollectionUtils.isEmpty(parentAccountList)){
            parentList.addAll(parentAccountList);
            for(TemplateAccountSetting templateAccountSetting : parentAccountList){
                getSummaryAccount(accountSettings,templateAccountSetting.getAccountMemId(),parentList);
            }
        }
    }

    /**
     * @desc 从已匹配的数据中寻找主表数据
     * */
    private List<ReportData> findParentDataInMatchedData(List<ReportData> mainReportDataS, ReportData reportData) {
        // A selected main-table row needs no parents, so an empty list is returned.
        if (reportData.isMainTable()) {
            return Collections.emptyList();
        }

        // Keeps each main-table row whose value for every one of its dimensions equals the
        // selected row's value for the same dimension type, so a main row with fewer dimensions
        // acts as a parent of a more detailed row; any difference removes it.
        List<ReportData> parentDataS = new ArrayList<>(mainReportDataS);
        for (ReportData mainReportData : mainReportDataS) {
            List<TemplateDim> dimList = mainReportData.getDimList();
            List<Object> dimValList = mainReportData.getDimValList();

            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object parentDimVal = dimValList.get(i);
                Object subDimVal = reportData.getDimValByDimType(templateDim.getDimType(), null);
                if (!Objects.equals(parentDimVal, subDimVal)) {
                    parentDataS.remove(mainReportData);
                    break;
                }
            }
        }

        return parentDataS;
    }

    /**
     * @desc 相同的匹配规则，则只匹配一遍即返回即可
     * */
    private Boolean sameMatched(List<MatchDataResultDTO> resultDTOList,MatchDataParamDTO paramDTO,Map<String, List<MatchDataResultDTO>> resultMap){
        String resultMapKey = paramDTO.getUnKey();
        // resultMap caches, per key, the earlier results found on the first lookup, so later
        // duplicates copy only the originally computed results and never the copies appended here.
        List<MatchDataResultDTO> matchDataResultDTOS = resultMap.get(resultMapKey);

        if(matchDataResultDTOS==null){
            // Without a cached entry, earlier results are found by comparing each result's
            // getUnKey with the param's.
            matchDataResultDTOS = resultDTOList.stream().filter(item -> item.getUnKey().equals(resultMapKey)).collect(Collectors.toList());
        }

        // A key with no earlier results answers false, so the bill is matched afresh.
        if(!CollectionUtils.isEmpty(matchDataResultDTOS)){
            for(MatchDataResultDTO matchDataResultDTO:matchDataResultDTOS){
                // Each copy takes the new bill's uniqueId, bill info and rule, but shares the
                // earlier result's report data, row list, detail map, amount, rate info, success
                // flag, message and reportOrgId.
                MatchDataResultDTO resultDTO = new MatchDataResultDTO();
                resultDTO.setDetailMatchInfo(matchDataResultDTO.getDetailMatchInfo());
                resultDTO.setAccurateMatched(matchDataResultDTO.getAccurateMatched());
                resultDTO.setUniqueId(paramDTO.getUniqueId());
                resultDTO.setBillBizInfo(paramDTO.getBillBizInfo());
                resultDTO.setErrMsg(matchDataResultDTO.getErrMsg());
                resultDTO.setMatchRule(paramDTO.getMatchRule());
                resultDTO.setRateInfo(matchDataResultDTO.getRateInfo());
                resultDTO.setRealAmount(matchDataResultDTO.getRealAmount());
                resultDTO.setReportData(matchDataResultDTO.getReportData());
                resultDTO.setReportDataList(matchDataResultDTO.getReportDataList());
                resultDTO.setReportOrgId(matchDataResultDTO.getReportOrgId());
                resultDTO.setSuccess(matchDataResultDTO.isSuccess());
                resultDTOList.add(resultDTO);
            }

            resultMap.put(resultMapKey,matchDataResultDTOS);
            return true;
        }

        return false;
    }


    /**
     * Builds, for each distinct bill key, the candidate member ids of its org and period mappings
     * and merges them by dimension type into one effective-data query. It keeps rows whose period
     * lies inside their report's period, then returns per key the rows whose org and period values
     * are among that key's candidates. Candidates come from the dimension mapping when its EQUALS
     * entries hit; otherwise they come from member number or name, or, for CONTAIN on a period,
     * from the members whose date range includes the bill date.
     */
    private FpmOperateResult<Map<String, List<ReportData>>> getMatchedDataByMainDim(List<MatchDataParamDTO> paramDTOS, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
        // Bills with the same getUnKey are represented by the first one only.
        Map<String, MatchDataParamDTO> queryMapResult = paramDTOS.stream().collect(Collectors.toMap(item -> item.getUnKey(), Function.identity(), (k1, k2) -> k1));
        Collection<MatchDataParamDTO> values = queryMapResult.values();
        ReportDataQueryObject queryObj = new ReportDataQueryObject();
        List<Dimension> dimList = new ArrayList<>(values.size());
        List<List<Object>> dimValList = new ArrayList<>(values.size());
        // Holds, per rule id plus JSON of all bill property values, one candidate-id list for each
        // org or period mapping that has a bill property.
        Map<String, List<List<Object>>> paramAndDimValMap = new HashMap<>(16);
        // Caches direct member matches by dimension id, bill value and rule id, so bills sharing
        // these reuse the filtered member list.
        Map<String, List<DimMember>> matchedMemberMap = new HashMap<>();
        Map<Long, Dimension> allDimensionMap = new HashMap<>();
        for (MatchDataParamDTO paramDTO : values) {
            List<List<Object>> currDimValList = new ArrayList<>(values.size());
            List<Object> bizValList = paramDTO.getBillBizInfo().getBizProps().stream().map(BizProps::getValue).collect(Collectors.toList());
            String bizPropSStr = JSON.toJSONString(bizValList);
            // For example rule 7 with property values ["A", 3] gives the key 7#["A",3].
            String key = String.format("%s#%s", paramDTO.getMatchRule().getId(), bizPropSStr);
            BillBizInfo billBizInfo = paramDTO.getBillBizInfo();
            BillMatchRule matchRule = paramDTO.getMatchRule();
            List<MatchMapping> mappings = matchRule.getMappings();
            List<Dimension> dimensionList = paramDTO.getDimensionList();

            Map<Long, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
            //构建获取维度信息
            allDimensionMap.putAll(dimensionMap);
            //组织和期间维度映射
            List<MatchMapping> mainDimMappingList = mappings.stream()
                    .filter(item -> dimensionMap.get(item.getDimId()).getDimType() == DimensionType.ORG ||
                            dimensionMap.get(item.getDimId()).getDimType() == DimensionType.PERIOD)
                    .collect(Collectors.toList());

            List<BizProps> bizProps = billBizInfo.getBizProps();
            Map<String, BizProps> bizPropsMap = bizProps.stream()
                    .collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (k1, k2) -> k1));

            //主体维度是否可跳空
            boolean mainDimHasSkipNull = mainDimMappingList.stream().anyMatch(item -> item.isSkipNullVal());
            // dimList and dimValList each gain exactly one entry per mapping with a property,
            // which keeps their indexes paired for the merge by dimension type below.
            for (MatchMapping matchMapping : mainDimMappingList) {
                if (StringUtils.isEmpty(matchMapping.getBizProp())) {
                    continue;
                }

                ControlMatchType matchType = matchMapping.getMatchType();
                Long dimId = matchMapping.getDimId();
                Dimension dimension = dimensionMap.get(dimId);
                dimList.add(dimension);
                List<DimMember> memberList = dimension.getAllDimMemberList();

                String bizProp = matchMapping.getBizProp();
                BizProps bizPropInfo = bizPropsMap.get(bizProp);
                Object valueObj = bizPropInfo.getValue();
                Object value = valueObj instanceof String ? ((String) valueObj).trim() : (valueObj == null ? "" : valueObj);

                MatchPropType matchPropType = matchMapping.getMatchPropType();
                //默认为按照名称匹配
                matchPropType = matchPropType == null ? MatchPropType.NAME : matchPropType;
                boolean dimMappingFlag = false;

                DimMemberMapping dimMapping = matchMapping.getDimMapping();
                if (dimMapping != null) {
                    List<MappingInfo> dimMappingsInfo = dimMapping.getMappings();

                    Object assistBizPropValue = null;
                    if (dimMapping.isAssistEntity()) {
                        String assistBizProp = matchMapping.getAssistBizProp();
                        assistBizPropValue = bizPropsMap.get(assistBizProp).getValue();
                    }

                    List<Object> memberIdList = new ArrayList<>(dimMappingsInfo.size());
                    for (MappingInfo mappingInfo : dimMappingsInfo) {
                        Long mainId = mappingInfo.getMainId();
                        Long assistId = mappingInfo.getAssistId();
                        Long memberId = mappingInfo.getMemberId();

                        // The mapped record is compared on the property named by matchPropType's
                        // number in lower case; only EQUALS is handled through the mapping, so a
                        // CONTAIN mapping falls back to member matching below.
                        String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString(matchPropType.getNumber().toLowerCase());

                        String assistName = null;
                        if (dimMapping.isAssistEntity()) {
                            assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getNumber().toLowerCase());
                            assistName = assistName == null ? null : assistName.trim();
                        }

                        if (matchType == ControlMatchType.EQUALS) {
                            mainName = mainName == null ? null : mainName.trim();
                            // Objects.equals lets a null assist name match a null bill assist
                            // value.
                            if (value.equals(mainName) && (!dimMapping.isAssistEntity() || Objects.equals(assistName, assistBizPropValue))) {
                                memberIdList.add(memberId);
                                dimMappingFlag = true;
                            }
                        }
                    }

                    if(mainDimHasSkipNull&&!dimension.isFixedDim()&&CollectionUtils.isEmpty(memberIdList)){
                        memberIdList.add(null);
                    }

                    if (dimMappingFlag && !CollectionUtils.isEmpty(memberIdList)) {
                        currDimValList.add(memberIdList);
                        dimValList.add(memberIdList);
                    }
                }
                //维度映射未匹配到时，直接按成员名称或编码匹配
                if (!dimMappingFlag) {
                    Long id = dimension.getId();
                    // The cache key ties the member list to dimension id, trimmed bill value and
                    // rule id, for example 12#HQ#7.
                    String matchedMemberMapKey = String.format("%s#%s#%s", id, value, matchRule.getId());
                    if (!matchedMemberMap.containsKey(matchedMemberMapKey)) {
                        MatchPropType finalMatchPropType = matchPropType;
                        List<DimMember> matchedDimMemberList = memberList.stream()
                                .filter(item -> {
                                    if (matchType == ControlMatchType.EQUALS) {
                                        // NUMBER compares the trimmed member number; every other
                                        // property type compares the trimmed member name.
                                        if (finalMatchPropType == MatchPropType.NUMBER) {
                                            return item.getNumber().trim().equals(value);
                                        }
                                        return item.getName().trim().equals(value);
                                    }
                                    if (matchType == ControlMatchType.CONTAIN) {
                                        // For a period dimension, CONTAIN means the bill date,
                                        // parsed as yyyy-MM-dd, falls within the member's start
                                        // and end. Both bounds are inclusive at day precision,
                                        // because each is also compared after its time part is cut
                                        // off.
                                        if (dimension.getDimType() == DimensionType.PERIOD) {
                                            Date date = value==null?null:DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
                                            PeriodMember periodMember = (PeriodMember) item;
                                            Date startDate = periodMember.getStartDate();
                                            Date endDate = periodMember.getEndDate();
                                            logger.info(String.format("业务日期：%s,%s,期间成员：%s",value,date,JSON.toJSONString(periodMember)));
                                            if (date != null &&
                                                    startDate != null &&
                                                    endDate != null &&
                                                    (DateUtils.stringToDate(DateUtils.formatString(startDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd").compareTo(date) == 0 ||
                                                            startDate.before(date)) &&
                                                    (DateUtils.stringToDate(DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd").compareTo(date) == 0 ||
                                                            endDate.after(date))
                                            ) {
                                                return true;
                                            }
                                            return false;
                                        }
                                        // Other dimensions under CONTAIN match when the untrimmed
                                        // member name contains the bill value.
                                        return item.getName().contains(value.toString());
                                    }
                                    return false;
                                }).collect(Collectors.toList());
                        matchedMemberMap.put(matchedMemberMapKey, matchedDimMemberList);
                    }
                    List<DimMember> matchedDimMemberList = matchedMemberMap.get(matchedMemberMapKey);

                    if (!CollectionUtils.isEmpty(matchedDimMemberList)) {
                        List<Object> dimMemberIdList = matchedDimMemberList.stream().map(item -> item.getId()).collect(Collectors.toList());
                        // When any org or period mapping of the rule skips nulls and the dimension
                        // is not fixed, null is added so rows with no value for it can still be
                        // queried and kept.
                        if(mainDimHasSkipNull&&!dimension.isFixedDim()){
                            dimMemberIdList.add(null);
                        }
                        currDimValList.add(dimMemberIdList);
                        dimValList.add(dimMemberIdList);
                    } else {
                        //匹配不到时放入空列表
                        currDimValList.add(new ArrayList(1));
                        // An empty list keeps the lists paired while contributing no candidate
                        // ids.
                        dimValList.add(new ArrayList(1));
                    }
                }
            }
            paramAndDimValMap.put(key, currDimValList);
        }
        stopWatch.nextStep("controlMatch-维度信息准备-3");
        List<Dimension> distinctDimList = new ArrayList<>(dimList.size());
        List<List<Object>> distinctDimValList = new ArrayList<>(dimList.size());

        //按照维度类型分组
        Map<DimensionType, List<Dimension>> dimListMap = dimList.stream().collect(Collectors.groupingBy(Dimension::getDimType));
        Collection<List<Dimension>> dimListMapValue = dimListMap.values();
        // Candidate values of all dimensions of one type are merged into one set under the first
        // such dimension, so the query gets a single org filter and a single period filter
        // covering every bill; for example org candidates {1,2} and {2,3} become {1,2,3}.
        for(List<Dimension> dimensions:dimListMapValue){
            Dimension firstDimension = dimensions.get(0);
            distinctDimList.add(firstDimension);
            //使用set，去掉重复的
            List<Object> firstDimValList = dimValList.get(dimList.indexOf(firstDimension));
            Set<Object> firstDimValSet = new HashSet<>(firstDimValList);
            for(Dimension dimension:dimensions){
                for(int i=0;i<dimList.size();i++){
                    if(dimList.get(i).equals(dimension)){
                        firstDimValSet.addAll(dimValList.get(i));
                    }
                }
            }
            distinctDimValList.add(new ArrayList<>(firstDimValSet));
        }

        queryObj.setDimIdList(distinctDimList);
        queryObj.setDimValList(distinctDimValList);
        // Only effective plan data is requested.
        queryObj.setEffectFlag(true);
        stopWatch.nextStep("controlMatch-queryReportData");
        List<ReportDataQueryResult> resultList = controlDataQueryService.queryReportData(queryObj);
        stopWatch.nextStep("controlMatch-queryReportData-convert");
        List<ReportData> reportDataList = new ArrayList<>(resultList.size());

        for (ReportDataQueryResult reportDataQueryResult : resultList) {
            List<TemplateDim> currTemplateDim = reportDataQueryResult.getDimList();
            List<Object> currDimValList = reportDataQueryResult.getDimValList();
            // Each returned row must carry a PERIOD dimension, and both its period id and its
            // report's period id must be members of that dimension as supplied by the bills, or
            // the lookups below fail on null.
            TemplateDim templateDim = currTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();

            int index = currTemplateDim.indexOf(templateDim);
            Object periodId = currDimValList.get(index);
            Dimension periodDimension = allDimensionMap.get(templateDim.getDimensionId());
            List<DimMember> allDimMemberList = periodDimension.getAllDimMemberList();
            Map<Long, DimMember> dimMemberMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

            PeriodMember periodMember = (PeriodMember) dimMemberMap.get(periodId);
            PeriodMember reportPeriodMember = (PeriodMember) dimMemberMap.get(reportDataQueryResult.getReportPeriodId());

            Date startDate = periodMember.getStartDate();
            Date endDate = periodMember.getEndDate();

            Date reportStartDate = reportPeriodMember.getStartDate();
            Date reportEndDate = reportPeriodMember.getEndDate();

            // Rows whose period is not within their report's period, bounds inclusive, are
            // skipped; for example a monthly row inside a quarterly report is kept, but a row
            // reaching past the quarter is not.
            if (!((startDate.after(reportStartDate) || startDate.compareTo(reportStartDate) == 0) &&
                    (endDate.before(reportEndDate) || endDate.compareTo(reportEndDate) == 0))) {
                continue;
            }

            ReportData reportData = new ReportData();
            reportData.setActAmt(reportDataQueryResult.getActAmt());
            reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.setLockAmt(reportDataQueryResult.getLockAmt());
            // The version carried forward is one more than the stored version.
            reportData.setVersion(reportDataQueryResult.getVersion().intValue() + 1);
            reportData.setDimValList(reportDataQueryResult.getDimValList());
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setDimList(currTemplateDim);
            reportData.setId(reportDataQueryResult.getId());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.setRow(reportDataQueryResult.getRow());
            reportDataList.add(reportData);
        }

        Set<Map.Entry<String, List<List<Object>>>> entries = paramAndDimValMap.entrySet();
        Map<String, List<ReportData>> paramAndDataMap = new HashMap<>(16);
        for (Map.Entry<String, List<List<Object>>> entry : entries) {
            String key = entry.getKey();
            List<List<Object>> value = entry.getValue();
            // Org and period candidates are flattened together, so a row is kept when both its org
            // value and its period value appear anywhere in this one list.
            List<Object> currDimValList = value.stream().flatMap(Collection::stream).collect(Collectors.toList());
            List<ReportData> currDataList =
                    reportDataList.stream()
                            .filter(item -> currDimValList.contains(item.getDimValByDimType(DimensionType.ORG, null)) &&
                                    currDimValList.contains(item.getDimValByDimType(DimensionType.PERIOD, null)))
                            .collect(Collectors.toList());
            paramAndDataMap.put(key, currDataList);
        }
        // Prints the timing of the preparation, query and conversion steps recorded above.
        stopWatch.stop();
        stopWatch.printSummary();

        return FpmOperateResult.success(paramAndDataMap);
    }
}
