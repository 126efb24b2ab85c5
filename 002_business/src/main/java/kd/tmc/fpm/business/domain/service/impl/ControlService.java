/*
 * Checks whether a bill's amount fits within fund plan limits under a control strategy, and
 * records shortfalls or unmatched dimensions in a result object instead of failing the call.
 * checkByStrategy first picks the plan record to check, which is either the matched record or its
 * parent-period record. checkAmount then sums plan, locked and actual amounts over related records
 * that agree on org, subject, period and currency plus any required detail dimensions, and
 * compares the scaled balance with the requested amount. Once the record's own subject passes,
 * parent-subject records are checked upward until one fails or a formula subject is reached. All
 * matching works on ReportData lists passed in by the caller; the class keeps no state beyond a
 * constant dimension set and its logger.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;

/**
 * Serves both the strategy check and the report-data matching interface, and checkByStrategy uses
 * the two public matching methods itself.
 */
public class ControlService implements IControlService, IReportDataMatchService {

    private static Log logger = LogFactory.getLog(ControlService.class);

    /**
     * The four dimensions whose members must always equal those of the checked record; every other
     * dimension counts only when the strategy detail requires it. The unmatched-dimension message
     * also lists these four first.
     */
    private static Set<DimensionType> SYSTEM_DIMENSION_TYPE;

    static {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(DimensionType.ORG);
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        // Wrapped as unmodifiable so no caller can alter the shared static set.
        SYSTEM_DIMENSION_TYPE = Collections.unmodifiableSet(dimensionTypeSet);
    }


    /**
     * Returns an error result only when no strategy exists or no record to check can be found.
     * Every budget shortfall is collected into the returned DTO instead, so callers must read its
     * error messages even when the result is a success. The current period member must be a
     * PeriodMember, because it is cast without a check.
     */
    @Override
    public FpmOperateResult<ControlParamResultDTO> checkByStrategy(ControlParamDTO controlParamDTO) {
        StopWatchWithSummary.createUnstarted();
        logger.info("执行控制策略校验，校验参数");
        ControlStrategy strategy = controlParamDTO.getControlStrategy();
        ReportData reportData = controlParamDTO.getReportData();
        DimMember currPeriodMember = controlParamDTO.getCurrPeriodMember();
        PeriodMember periodMember = (PeriodMember) currPeriodMember;
        Long periodTypeId = periodMember.getPeriodTypeId();
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        // Without a strategy, the message names the system, the record's org member and the
        // reporting period type, each looked up by id in the fund plan system.
        if (Objects.isNull(strategy)) {
            Object orgId = reportData.getDimValByDimType(DimensionType.ORG, null);
            Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
            DimMember orgMember = orgDimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(orgId, dimMember.getId())).findFirst().get();
            ReportPeriodType periodType = fundPlanSystem.getReportTypeList().stream().filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId())).findFirst().get();

            String errorMessage = ResManager.loadKDString("体系【%s】编报主体【%s】编报类型【%s】没有有效的控制策略", "ControlService_1", "tmc-fpm-business", fundPlanSystem.getName(), orgMember.getName(), periodType.getName());
            return FpmOperateResult.error(errorMessage);
        }
        List<ReportData> relReportDataList = controlParamDTO.getRelReportDataList();
        BillBizInfo billBizInfo = controlParamDTO.getBillBizInfo();
        // The strategy must list the current period type, otherwise get() throws
        // NoSuchElementException.
        ReportType currentReportType = strategy.getReportType().stream().filter(reportType -> reportType.getId().equals(periodTypeId)).findFirst().get();
        logger.info("控制策略:{},当前编报类型:{}",strategy.getNumber(), currentReportType.getNumber());
        logger.info("开始获取时机编报数据。。。");
        // Decides which record is checked: the given one, or the record of its parent period when
        // the report type has a detail period but the strategy does not control by detail period.
        ReportData actualOperatorReportData = getActualOperatorReportData(strategy, currentReportType, periodMember, reportData, relReportDataList);
        if (Objects.isNull(actualOperatorReportData)) {

            String errorMessage = ResManager.loadKDString("控制策略：%s为明细期间控制，编报类型%s不包含明细区间，按当期处理，父级编报数据为空", "ControlService_2", "tmc-fpm-business", strategy.getName(), currentReportType.getNumber());
            return FpmOperateResult.error(errorMessage);
        }
        logger.info("编报数据id:{},对应的实际编报数据id:{}",reportData.getId(),actualOperatorReportData.getId());
        List<ControlStrategyDetail> controlStrategyDetails = strategy.getControlStrategyDetails();
        // Keyed by subject id; Collectors.toMap throws IllegalStateException if two details share
        // a subject, so each subject may appear only once in a strategy.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategyDetails.stream().collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity()));
        ControlParamResultDTO controlParamResultDTO = new ControlParamResultDTO();
        // The checked amount is the sum of the three amounts, e.g. 300 + 50 + 0 = 350.
        BigDecimal realAmount = controlParamDTO.getRealAmount().add(controlParamDTO.getWaitReleaseAmount()).add(controlParamDTO.getHoldAmount());
        logger.info("【控制策略校验金额:】{}=【待预占金额:】{} - 【待释放金额：】{} + 【已冻结金额:】{}",realAmount,controlParamDTO.getRealAmount(),controlParamDTO.getWaitReleaseAmount(),controlParamDTO.getHoldAmount());
        // A zero or negative total cannot exceed any balance, so the check succeeds with an empty
        // result before any matching is done.
        if(realAmount.compareTo(BigDecimal.ZERO)<=0){
            return FpmOperateResult.success(controlParamResultDTO);
        }
        logger.info("开始控制策略....");
        Collection<Dimension> matchedDimensions = controlParamDTO.getMatchedDimensions();
        Long subjectId = (Long) actualOperatorReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail = strategyDetailMap.get(subjectId);
        // The checked subject's parent ids are walked in list order below, so the order returned
        // by the detail decides which parents come before a formula subject stops the walk.
        List<Long> allParentIdS = controlStrategyDetail.getAllParentIdS();
        // The own subject is checked first, and parents are checked only when it passes; every
        // level is tested against the same realAmount.
        boolean checkResult = checkAmount(strategy, strategyDetailMap, realAmount, actualOperatorReportData, relReportDataList, billBizInfo, controlParamResultDTO, controlParamDTO.isAccurateMatch(), matchedDimensions);
        if(checkResult&&!CollectionUtils.isEmpty(allParentIdS)){
            List<Long> needCheckSubject = getNeedCheckSubject(allParentIdS,controlParamDTO.getTemplate());
            if(!CollectionUtils.isEmpty(needCheckSubject)){
                for (Long currSubjectId:needCheckSubject){
                    // Finds the record with the same members except the subject, which is replaced
                    // by the parent; a missing record yields null, and checkAmount treats null as
                    // a pass.
                    ReportData parentReportData = getParentReportData(actualOperatorReportData, relReportDataList, currSubjectId, DimensionType.SUBJECTS);
                    boolean parentCheckResult = checkAmount(strategy, strategyDetailMap, realAmount, parentReportData, relReportDataList, billBizInfo, controlParamResultDTO, controlParamDTO.isAccurateMatch(), matchedDimensions);
                    // Stops at the first failing level, so at most one shortfall message is added
                    // per call.
                    if(!parentCheckResult){
                        break;
                    }
                }
            }
        }
        return FpmOperateResult.success(controlParamResultDTO);
    }

    /**
     * 获取需要校验的科目，遇到公式科目后不再继续向上校验
     * @param allParentIdS 父级科目集合
     * @param template 模板
     * @return  可以汇总的父级科目集合
     */
    private List<Long> getNeedCheckSubject(List<Long> allParentIdS, ReportTemplate template) {
        // A missing template is treated as a data error and aborts the whole check with
        // KDBizException, rather than skipping the parents.
        if(template==null){
            logger.error("数据异常，匹配到的数据未查询到模板信息");
            throw new KDBizException(ResManager.loadKDString("数据异常，匹配到的数据未查询到模板信息","controlService_3", "tmc-fpm-business"));
        }
        // For a template that is not a main table, the account settings are not consulted and
        // every parent is checked.
        if(!template.isMainTable()){
            return allParentIdS;
        }
        List<Long> result = new ArrayList<>(allParentIdS.size());
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Parent subjects are looked up among the template's account settings by account member
        // id.
        Map<Long, TemplateAccountSetting> accountSettingMap = accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        for (Long subjectId:allParentIdS){
            TemplateAccountSetting templateAccountSetting = accountSettingMap.get(subjectId);
            // The first formula parent ends the walk and is itself excluded; e.g. parents [A
            // manual, B formula, C manual] yield [A].
            if(templateAccountSetting.getInputType()==ReportInputType.FORMULA){
                return result;
            }
            result.add(subjectId);
        }
        return result;
    }

    /**
     * Checks one subject level. It returns false after recording either an unmatched-dimension
     * message or a shortfall message in the DTO; true means this level passed or has nothing to
     * check.
     */
    private boolean checkAmount(ControlStrategy controlStrategy, Map<Long, ControlStrategyDetail> strategyDetailMap
            , BigDecimal realAmount, ReportData actualOperatorReportData
            , List<ReportData> relReportDataList, BillBizInfo billBizInfo
            , ControlParamResultDTO controlParamResultDTO
            , boolean accurateMatch, Collection<Dimension> matchedDimensions) {
        // A null record arrives when a parent-subject or parent-period record was not found, and
        // is treated as the top of the hierarchy.
        if (Objects.isNull(actualOperatorReportData)) {
            logger.info("待校验的实际编报数据为空，认为已到达顶级科目，检验通过。。。。");
            return true;
        }
        String strategyNumber = controlStrategy.getNumber();
        Long subjectId = (Long) actualOperatorReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail = strategyDetailMap.get(subjectId);
        ControlIntensityType controlIntensity = controlStrategyDetail.getControlIntensity();
        logger.info("控制策略：{}，当前计划科目节点：【计划科目名称：{}，计划科目编码:{},计划科目级别:{}】"
                , strategyNumber
                , controlStrategyDetail.getSubjectNumber()
                , controlStrategyDetail.getSubjectName(), controlStrategyDetail.getSubjectLevel());
        if (Objects.isNull(controlIntensity)) {
            //已经到达策略的顶级科目
            logger.info("控制策略：{}，当前计划科目编码:{},控制强度为空,计划科目父id为空,到达顶级科目，检验通过", strategyNumber, controlStrategyDetail.getSubjectNumber());
            return true;
        }
        // getAvailableAmount fills both holders: the set receives the dimension members of the
        // first matching record, and the reference receives the summed plan amount shown in the
        // message.
        Set<DimensionValue> matchedOptionalDim = new HashSet<>(4);
        AtomicReference<BigDecimal> planAmount = new AtomicReference<>(BigDecimal.ZERO);
        BigDecimal availableAmount = getAvailableAmount(controlStrategyDetail, actualOperatorReportData, relReportDataList,matchedOptionalDim,planAmount, accurateMatch,matchedDimensions);
        logger.info("控制策略：{}，当前计划科目编码:{},当前科目所在记录的可用余额:{},计划金额总额度：{}", strategyNumber, controlStrategyDetail.getSubjectNumber(), availableAmount,planAmount.get());
        // An empty set means no related record matched the required dimensions, or detail control
        // needed an accurate match that was absent. Either way the level is reported as unmatched
        // rather than as a shortfall, whatever the balance.
        if(matchedOptionalDim.isEmpty()){
            addErrorMessageNotMatch(controlParamResultDTO,controlStrategy.getFundPlanSystem(),controlStrategyDetail,billBizInfo.getBillNo());
            return false;
        }
        // Dimension names are listed in the fixed order from getScoreByDimensionType: org,
        // currency, period, subject, then other and detail dimensions.
        List<String> dimensionName = matchedOptionalDim.stream().sorted(Comparator.comparing(ControlService::getDimensionScore))
                .map(dimensionValue -> getDimensionName(controlStrategy.getFundPlanSystem(), dimensionValue, actualOperatorReportData)).collect(Collectors.toList());
        // Equal amounts pass; e.g. a balance of 350 allows a request of 350 but not 350.01.
        if (availableAmount.compareTo(realAmount) < 0) {
            logger.info("资金计划额度不足，单据：{}匹配到的：{}的资金计划余额不足，当前剩余可用余额：{}，预计本次占用（实际扣减）{}"
                    , billBizInfo.getBillNo(),dimensionName, availableAmount, realAmount);
            controlParamResultDTO.addErrorMessage(new ControlParamResultDTO.ErrorMessage(billBizInfo.getBillNo()
                            ,dimensionName
                            ,planAmount.get()
                            ,realAmount
                            ,availableAmount
                            ,actualOperatorReportData.getAmountUnit()
                    )
            );
            return false;
        }
        return true;
    }

    /**
     * 添加科目维度未匹配的异常信息
     * @param controlParamResultDTO 返回值
     * @param fundPlanSystem 体系
     * @param controlStrategyDetail 出错科目
     * @param billNo billNo
     */
    private void addErrorMessageNotMatch(ControlParamResultDTO controlParamResultDTO, FundPlanSystem fundPlanSystem, ControlStrategyDetail controlStrategyDetail, String billNo) {
        // Without any detail control basis nothing is added, so the caller still returns false but
        // the DTO carries no message for this level.
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail.getDetailControlBasisList();
        if(CollectionUtils.isEmpty(detailControlBasisList)){
            return;
        }
        List<Dimension> dimensionList = new ArrayList<>(SYSTEM_DIMENSION_TYPE.size()+detailControlBasisList.size());
        // The four system dimensions come first, taken from the main dimensions of the fund plan
        // system.
        for (DimensionType dimensionType:SYSTEM_DIMENSION_TYPE){
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(dimensionType);
            dimensionList.add(dimension);
        }
        List<Dimension> detailDimList = fundPlanSystem.getDetailDimList();
        Map<Long,Dimension> dimensionMap = detailDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        for(ControlStrategyDetail.DetailControlBasis detailControlBasis :detailControlBasisList){
            DimensionType dimensionType = detailControlBasis.getDimensionType();
            // A basis with no type, or with the detail-dimension type, is resolved by id among the
            // detail dimensions; any other type uses the main dimension of that type.
            dimensionList.add(Objects.isNull(dimensionType)||dimensionType==DimensionType.DETAILDIM?dimensionMap.get(detailControlBasis.getDimensionId()):fundPlanSystem.getMainDimensionByDimType(dimensionType));
        }
        // The leading true flag selects the unmatched-dimension form of the message, which names
        // the subject and the sorted dimension names.
        controlParamResultDTO.addErrorMessage(new ControlParamResultDTO.ErrorMessage(true
                ,billNo
                ,controlStrategyDetail.getSubjectName()
                ,dimensionList.stream().sorted(Comparator.comparing(ControlService::getDimensionScore)).map(Dimension::getName).collect(Collectors.toList())
        ));
    }

    /**
     * Adds a warning when the remaining balance falls to or below the warning percentage of the
     * plan amount; e.g. plan 2000 with unAvailableWarn 10 gives 200, so a remainder of 150 warns
     * and 250 does not. Dividing by 100 always terminates, so divide without a rounding mode
     * cannot throw here. The supplied function builds the message from the remaining amount, and
     * the threshold is then set on it.
     */
    private void availableAmountWarn(ControlStrategy controlStrategy, BigDecimal remainAmount, BigDecimal planAmount, ControlParamResultDTO controlParamResultDTO, Function<BigDecimal, ControlParamResultDTO.WarnMessage> warnMessage) {
        Integer unAvailableWarn = controlStrategy.getUnAvailableWarn();
        BigDecimal warnAmount = planAmount.
                multiply(BigDecimal.valueOf(unAvailableWarn)).divide(BigDecimal.valueOf(100));
        if (remainAmount.compareTo(warnAmount) <= 0) {
            ControlParamResultDTO.WarnMessage warnMessage1 = warnMessage.apply(remainAmount);
            warnMessage1.setWarnAmount(warnAmount);
            logger.info(warnMessage1.getMessage());
            controlParamResultDTO.addWarnMessage(warnMessage1);
        }
    }

    /**
     * Chooses which related records form the balance. Without detail control only the system
     * dimensions must match; with detail control the required detail dimensions are those
     * configured on the strategy detail that were also part of the accurate match.
     */
    private BigDecimal getAvailableAmount(ControlStrategyDetail controlStrategyDetail
            , ReportData actualOperatorReportData, List<ReportData> relReportDataList
            , Set<DimensionValue> matchedOptionalDim
            , AtomicReference<BigDecimal> planAmount
            , boolean accurateMatch, Collection<Dimension> matchedDimensions) {
        List<ReportData> mustDimensionReportData;
        if(!controlStrategyDetail.getDetailControl()){
            logger.info("控制策略明细id:{},未开启按明细项控制，汇总所有系统维度金额",controlStrategyDetail.getId());
            mustDimensionReportData = getMustDimensionReportData(actualOperatorReportData, relReportDataList, Collections.emptySet(), matchedOptionalDim);
        }else {
            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail.getDetailControlBasisList();
            logger.info("控制策略明细id:{},明细项控制集合：{}，汇总所有系统维度金额",controlStrategyDetail.getId(),detailControlBasisList);
            // Detail control needs an accurate match; otherwise the balance is zero and
            // matchedOptionalDim stays empty, so checkAmount reports the level as unmatched.
            if(!accurateMatch){
                logger.info("控制策略校验失败，控制策略明细id:{},开启了按明细项控制，但未精确匹配上编制数据",controlStrategyDetail.getId());
                return BigDecimal.ZERO;
            }
            // Matched dimensions are turned into the same (type, id) basis form, so membership is
            // decided by DetailControlBasis equality.
            Set<ControlStrategyDetail.DetailControlBasis> matched = matchedDimensions.stream().map(dimension -> new ControlStrategyDetail.DetailControlBasis(dimension.getDimType(), dimension.getId())).collect(Collectors.toSet());
            logger.info("控制策略明细id:{},开启按明细项控制，精确匹配到的维度数据：{}",controlStrategyDetail.getId(),matched);
            // Bases that are not among the accurately matched dimensions are dropped and therefore
            // not required. If all are dropped the set is empty, and matching behaves as it does
            // without detail control.
            Set<ControlStrategyDetail.DetailControlBasis> controlBasisSet = detailControlBasisList.stream().filter(matched::contains).collect(Collectors.toSet());
            logger.info("控制策略明细id：{}，开启按明细项控制，过滤调未在精确匹配维度中的按明细项控制子项，剩余的按明细想控制：{}",controlStrategyDetail.getId(),controlBasisSet);
            mustDimensionReportData = getMustDimensionReportData(actualOperatorReportData, relReportDataList, controlBasisSet,matchedOptionalDim);
        }
        return getAvailableAmount(mustDimensionReportData, controlStrategyDetail, planAmount);
    }

    /**
     * Computes available = coefficient × plan / 100 − locked − actual, with each amount summed
     * over all given records; e.g. coefficient 110, plan 1000, locked 200 and actual 300 give 1100
     * − 500 = 600. An empty list gives zero for both the balance and the plan amount.
     */
    private BigDecimal getAvailableAmount(List<ReportData> mustDimensionReportData
            , ControlStrategyDetail controlStrategyDetail,AtomicReference<BigDecimal> planAmount) {
        BigDecimal controlCoefficient = controlStrategyDetail.getControlCoefficient();
        BigDecimal playAmount = BigDecimal.ZERO;
        BigDecimal preAmount = BigDecimal.ZERO;
        BigDecimal aclAmount = BigDecimal.ZERO;
        for (ReportData reportData : mustDimensionReportData) {
            logger.info("参与可用余额计算的编制数据id：{}",reportData.getId());
            playAmount = playAmount.add(reportData.getPlanAmt());
            preAmount = preAmount.add(reportData.getLockAmt());
            aclAmount = aclAmount.add(reportData.getActAmt());
        }
        // The plan total is passed back through the reference because the method can return only
        // the balance.
        planAmount.set(playAmount);
        logger.info("计算可用余额：控制系数：{} * 计划金额：{} / 100 - 预占金额：{} - 实占金额：{}",controlCoefficient,playAmount,preAmount,aclAmount);
        // Division by 100 always has a finite decimal result, so BigDecimal.divide without a
        // rounding mode cannot throw here.
        return controlCoefficient.multiply(playAmount).divide(new BigDecimal(100)).subtract(preAmount).subtract(aclAmount);
    }

    /**
     * 获取必须维度不变，其它参与汇总维度变化的编制数据（更上一层）
     *
     * @param actualOperatorReportData 实际编制数据
     * @param relReportDataList        关联编制数据集合
     * @param mustMatchSet             必须维度
     * @return 返回找到的编制数据
     */
    private List<ReportData> getMustDimensionReportData(
            ReportData actualOperatorReportData
            , List<ReportData> relReportDataList
            , Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet, Set<DimensionValue> matchedOptionalDim) {
        // Collects the related records that agree with the checked record on all system dimensions
        // and on every required detail dimension, keeping only those from the same report.
        // matchedOptionalDim receives the members of the first agreeing record, whichever report
        // it belongs to.
        List<ReportData> reportDataList = new ArrayList<>(relReportDataList.size() / 2);
        boolean find = true;
        logger.info("开始获取需要汇总的维度上的编制数据....");
        logger.info("按明细项控制维度id：{}",mustMatchSet);
        // Scratch set for the current candidate's matched members. It is moved into
        // matchedOptionalDim only for the first full match and is cleared after a mismatch.
        Set<DimensionValue> matchedOptionalDimTmp = new HashSet<>(SYSTEM_DIMENSION_TYPE.size()+mustMatchSet.size());
        logger.info("当前编制数据id:{},编制维度：{}",actualOperatorReportData.getId(),actualOperatorReportData.getDimList().stream().collect(Collectors.toMap(TemplateDim::getDimensionId,TemplateDim::getDimensionName)));
        for (ReportData reportData : relReportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            // With no required detail dimensions, non-system dimensions are ignored entirely.
            boolean optional = !mustMatchSet.isEmpty();
            // Copy of the required bases; each one is removed once the candidate matches it, so
            // anything left afterwards is a required dimension the candidate lacked.
            Set<ControlStrategyDetail.DetailControlBasis> optionalSet = new HashSet<>(mustMatchSet);
            logger.info("查找匹配的编制数据，待匹配的编制数据id:{},编制维度：{}",reportData.getId()
                    ,reportData.getDimList().stream().collect(Collectors.toMap(TemplateDim::getDimensionId,TemplateDim::getDimensionName)));
            // The inner loop continues past each agreeing or ignored dimension and reaches the
            // trailing break only after a mismatch, so the first mismatch ends the comparison for
            // this candidate.
            for (TemplateDim templateDim : dimList) {
                DimensionType dimType = templateDim.getDimType();
                Object dimensionId = reportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
                if (SYSTEM_DIMENSION_TYPE.contains(dimType)) {
                    Object actualDimensionId = actualOperatorReportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
                    if (dimensionId.equals(actualDimensionId)) {
                        matchedOptionalDimTmp.add(new DimensionValue(templateDim,actualDimensionId));
                        continue;
                    } else {
                        logger.info("待匹配的编制数据id:{},维度:{}对应的成员不匹配，实际成员id:{}，待匹配成员id:{}"
                                ,reportData.getId()
                                ,templateDim.getDimensionName()
                                ,actualDimensionId
                                ,dimensionId);
                        find = false;
                    }
                } else {
                    if (!optional) {
                        logger.info("未开启按明细项控制，不匹配可选额度");
                        continue;
                    }
                    Long originalDimensionId = templateDim.getDimensionId();
                    ControlStrategyDetail.DetailControlBasis detail = new ControlStrategyDetail.DetailControlBasis(templateDim.getDimType(), originalDimensionId);
                    // Non-system dimensions that are not required are skipped.
                    if (!optionalSet.contains(detail)) {
                        continue;
                    }
                    Object dimValByDimType = actualOperatorReportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
                    if (dimensionId.equals(dimValByDimType)) {
                        optionalSet.remove(detail);
                        logger.info("待匹配的编制数据id:{},可选维度或明细字段:{}对应的成员匹配，实际成员id:{}，待匹配成员id:{}"
                                ,reportData.getId()
                                ,templateDim.getDimensionName()
                                ,dimValByDimType
                                ,dimensionId);
                        //明细会跟自身匹配到，所以以匹配编制模板的值为准
                        matchedOptionalDimTmp.add(new DimensionValue(templateDim,dimensionId));
                        continue;
                    } else {
                        logger.info("待匹配的编制数据id:{},可选维度或明细字段:{}对应的成员不匹配，实际成员id:{}，待匹配成员id:{}"
                                ,reportData.getId()
                                ,templateDim.getDimensionName()
                                ,dimValByDimType
                                ,dimensionId);
                        find = false;
                    }
                }
                break;
            }
            // A candidate that passes every compared dimension can still fail when its template
            // lacks a required dimension, because that basis then remains in optionalSet.
            if (!mustMatchSet.isEmpty() && !optionalSet.isEmpty()) {
                logger.info("开启了按明细项控制，需匹配可选维度或明细字段：{}，未匹配成功可选维度或明细字段：{}", mustMatchSet, optionalSet);
                find = false;
            }
            if (find) {
                // Only the first matching record's members are kept, so later matches never widen
                // the set used in messages.
                if(matchedOptionalDim.isEmpty()){
                    logger.info("匹配成功,匹配到的维度:{}",
                            matchedOptionalDimTmp.stream().map(DimensionValue::getTemplateDim).map(TemplateDim::getDimensionName).collect(Collectors.toList()));
                    matchedOptionalDim.addAll(matchedOptionalDimTmp);
                    //清理查询到的维度
                    matchedOptionalDimTmp.clear();
                }
                logger.info("匹配成功，当前编报数据id:{}，编制表id：{},匹配到的编报数据id：{}，编制表id：{}"
                        ,actualOperatorReportData.getId()
                        ,actualOperatorReportData.getReportId()
                        ,reportData.getId()
                        ,reportData.getReportId());
                // Records from other reports may match, but they do not count toward the balance.
                if(Objects.equals(actualOperatorReportData.getReportId(),reportData.getReportId())) {
                    reportDataList.add(reportData);
                }
            }else {
                matchedOptionalDimTmp.clear();
            }
            // find is reset for the next candidate, because the loop signals failure only by
            // setting it to false.
            find = true;
        }
        boolean mainTable = actualOperatorReportData.isMainTable();
        // A main-table record returns only itself, but only after the loop above has filled
        // matchedOptionalDim. If no related record matched, the set is still empty and the level
        // is reported as unmatched.
        if(mainTable){
            logger.info("当前编制数据id:{}, 为精确匹配数据，且为主表数据，不需要再查找汇总子项，直接返回",actualOperatorReportData.getId());
            return Collections.singletonList(actualOperatorReportData);
        }
        //未按明细项控制的子表数据，直接取其维度值所包含的主表数据
        if(mustMatchSet.isEmpty()){
            // The first main-table record whose dimension values are all among the checked
            // record's values stands in for the sub-table record. For instance, a sub-table row
            // holding org, subject, period, currency and one detail value maps to a main row
            // holding just the first four.
            Optional<ReportData> first = relReportDataList.stream()
                    .filter(ReportData::isMainTable)
                    .filter(rd->{
                        return actualOperatorReportData.getDimValList().containsAll(rd.getDimValList());
                    } )
                    .findFirst();
            if(first.isPresent()){
                ReportData mainReportData = first.get();
                logger.info("当前编制数据id:{},为精确匹配数据，为子表数据，不按明细项控制，直接查询主表数据，主表编制数据id:{}",actualOperatorReportData.getId(),mainReportData.getId());
                return Collections.singletonList(mainReportData);
            }
        }
        // Otherwise the balance is the sum over every matched record from the same report, and the
        // list may be empty.
        return reportDataList;
    }

    /**
     * Handles three cases. Detail-period control with a detail period type checks the matched
     * record itself. A detail period type without detail-period control checks the parent period's
     * record, or returns null when there is none. A report type with no detail period checks the
     * matched record.
     */
    private ReportData getActualOperatorReportData(ControlStrategy strategy, ReportType currentReportType, PeriodMember periodMember, ReportData reportData, List<ReportData> relReportDataList) {
        PeriodControlStrategyType periodControlStrategyType = strategy.getPeriodControlStrategyType();
        if (periodControlStrategyType == PeriodControlStrategyType.DETAIL_PERIOD_CONTROL && Objects.nonNull(currentReportType.getDetailPeriodType())) {
            logger.info("控制策略:{},期间控制策略：{}为按明细空,编报类型明细区间:{},编报数据id:{}"
                    ,strategy.getNumber()
                    ,periodControlStrategyType.getNumber()
                    ,currentReportType.getDetailPeriodType().getNumber()
                    ,reportData.getId());
            return reportData;
        }
        if (Objects.nonNull(currentReportType.getDetailPeriodType())) {
            Long parentId = periodMember.getParentId();
            // The parent period comes from the current period member and is looked up in the
            // PERIOD dimension, with all other members kept.
            ReportData parentReportData = getParentReportData(reportData, relReportDataList, parentId, DimensionType.PERIOD);
            logger.info("控制策略:{},期间控制策略：{},编报类型明细区间为空，按当期处理，获取上级当期编报数据，精确匹配的编报数据id:{},获取到的父级编报数据id:{}"
                    ,strategy.getNumber()
                    ,periodControlStrategyType.getNumber()
                    ,reportData.getId()
                    ,Objects.isNull(parentReportData)?"":parentReportData.getId());
            return parentReportData;
        }
        logger.info("控制策略:{},期间控制策略：{}，按当期处理,编报数据id:{}"
                ,strategy.getNumber()
                ,periodControlStrategyType.getNumber()
                ,reportData.getId());
        return reportData;
    }

    /**
     * Public form of the matching for callers that do not need the matched members; a throwaway
     * set absorbs them.
     */
    @Override
    public List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData
            , List<ReportData> relReportDataList
            , Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet) {
        return this.getMustDimensionReportData(actualOperatorReportData,relReportDataList,mustMatchSet,new HashSet<>(2));
    }

    /**
     * 获取上级数据（父级科目，父级期间）
     *
     * @param reportData        当前数据
     * @param relReportDataList 待匹配数据
     * @param parentId          父级id
     * @param dimensionType     父级维度值
     * @return 父级编报数据
     */
    @Override
    public ReportData getParentReportData(ReportData reportData
            , List<ReportData> relReportDataList
            , Long parentId, DimensionType dimensionType) {
        // Returns the first related record whose member in dimensionType equals parentId and whose
        // members in every other dimension equal those of reportData, or null when none qualifies.
        // Dimensions are taken from each candidate's own template, so a dimension absent from the
        // candidate is not compared.
        logger.info("获取父级科目的编制数据，父科目id：{}，当前编制数据：{}",parentId,reportData.getId());
        boolean find = true;
        for (ReportData relReportData : relReportDataList) {
            List<TemplateDim> dimList = relReportData.getDimList();
            for (TemplateDim templateDim : dimList) {
                DimensionType dimType = templateDim.getDimType();
                // Only the target dimension is compared with parentId; every other dimension must
                // equal the current record's member, compared null-safely.
                if (dimType == dimensionType) {
                    Object dimValByDimType = relReportData.getDimValByDimType(dimType, null);
                    if (parentId.equals(dimValByDimType)) {
                        continue;
                    }
                    logger.info("编制数据：{}的为计划科目维度成员id：{}与父科目id：{}不匹配"
                            ,relReportData.getId()
                            ,dimValByDimType
                            ,parentId);
                    find = false;
                } else {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    Object dimensionMemberId = reportData.getDimValByDimType(dimType, detailDimType);
                    Object relDimensionMemberId = relReportData.getDimValByDimType(dimType, detailDimType);
                    if (equals(dimensionMemberId, relDimensionMemberId)) {
                        continue;
                    }
                    logger.info("编制数据:{},维度：{}待匹配编制数据:{}的维度成员id:{}与当前编报数据的维度成员id{}不匹配"
                            ,relReportData.getId()
                            ,templateDim.getDimensionName()
                            ,relReportData.getId()
                            ,relDimensionMemberId
                            ,dimensionMemberId);
                    find = false;
                }
                // Reached only after a mismatch, and ends this candidate's comparison.
                break;
            }
            if (find) {
                logger.info("查找父级编制数据成功，当前编制数据:{},匹配的父级编制数据:{}",reportData.getId(),relReportData.getId());
                return relReportData;
            }
            // Reset so the next candidate starts as a match.
            find = true;
        }
        logger.info("查找父级编制数据失败，返回null,当前编制数据:{}",reportData.getId());
        return null;
    }

    /**
     * Null-safe equality: two nulls are equal, a single null is not, and otherwise Object.equals
     * decides.
     */
    private static boolean equals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (Objects.isNull(o1) || Objects.isNull(o2)) {
            return false;
        }
        return o1.equals(o2);
    }
    /**
     * Ranks a matched dimension value for display through getScoreByDimensionType.
     */
    private static int getDimensionScore(DimensionValue dimensionValue){
        TemplateDim templateDim = dimensionValue.getTemplateDim();
        DimensionType dimType = templateDim.getDimType();
        return getScoreByDimensionType(dimType);
    }

    private static int getDimensionScore(Dimension dimension){
        DimensionType dimType = dimension.getDimType();
        return getScoreByDimensionType(dimType);
    }

    /**
     * Display rank: org 1, currency 2, period 3, subjects 4, company, account type and settlement
     * type 5, detail dimensions 6. Any other type gets 0 and so sorts before org.
     */
    private static int getScoreByDimensionType(DimensionType dimType) {
        switch (dimType){
            case ORG:return 1;
            case CURRENCY: return 2;
            case PERIOD:return 3;
            case SUBJECTS:return 4;
            case COMPANY:
            case ACCOUNTTYPE:
            case SETTLEMENT_TYPE:return 5;
            case DETAILDIM: return 6;
            default:break;
        }
        return 0;
    }

    /**
     * Main dimensions resolve the member name by id, or an empty string when the member is not
     * found; detail dimensions are found by their detail type and rendered from the raw value.
     */
    private static String getDimensionName(FundPlanSystem fundPlanSystem, DimensionValue dimensionValue, ReportData reportData) {
        TemplateDim templateDim = dimensionValue.getTemplateDim();
        DetailDimType detailDimType = templateDim.getDetailDimType();
        if(Objects.isNull(detailDimType)){
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(templateDim.getDimType());
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            return allDimMemberList.stream().filter(dimMember -> dimMember.getId().equals(dimensionValue.getDimensionId())).map(DimMember::getName).findFirst().orElse("");
        }
        Dimension dimension = fundPlanSystem.getDetailDimensionByDetailType(detailDimType);
        return getValueForDetailDimension(dimension,dimensionValue.getDimensionId(),reportData);
    }

    /**
     * Base-data detail fields are looked up so a name can be shown; every other member type is
     * rendered directly from the value.
     */
    private static String getValueForDetailDimension(Dimension dimension, Object detailMemberValue, ReportData reportData) {
        MemberType memberType = dimension.getMemberType();
        if (memberType == MemberType.BASE_DATA) {
            logger.info("明细字段：{},类型为基础资料，值为：{}",dimension.getName(),detailMemberValue);
            return getValueForBaseData(dimension,detailMemberValue,reportData);
        }
        return getValue(detailMemberValue);
    }

    /**
     * The provider is built over this single record, so the lookup draws only on its values.
     */
    private static String getValueForBaseData(Dimension dimension, Object detailMemberValue, ReportData reportData) {
        List<ReportData> reportDataList = new ArrayList<>(2);
        reportDataList.add(reportData);
        ReportDataBaseDataProvider reportDataBaseDataProvider = new ReportDataBaseDataProvider(reportDataList);
        DetailDimType detailDimType = dimension.getDetailDimType();
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        logger.info("维度值：{}",dimValList);
        DynamicObject baseData = null;
        // For counterparty names, the base-data entity comes from the same record's
        // counterparty-type value. That value is found at the index of the counterparty-type
        // dimension in dimList, which relies on dimList and dimValList being in the same order.
        if(detailDimType==DetailDimType.COUNTERPARTY_NAME){
            Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
            if(first.isPresent()){
                int typeIndex = dimList.indexOf(first.get());
                String bdEntity = (String) dimValList.get(typeIndex);
                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
            }

        }else {
            // For these three detail types, the entity is fixed by the detail type's extra value.
            if(detailDimType==DetailDimType.BANK_CATE
                    ||detailDimType == DetailDimType.BANK_ACCOUNT
                    ||detailDimType==DetailDimType.BUSINESS_PARTNER){
                String bdEntity = (String) detailDimType.getExtVal();
                logger.info("明细字段:{},对应的基础资料类型为：{},基础资料id：{}",dimension.getName(),bdEntity,detailMemberValue);
                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
            }
        }
        // Falls back to the raw value's text when no base data is found or its name is empty, so
        // every other detail type shows the raw value.
        if(Objects.isNull(baseData)){
            return detailMemberValue.toString();
        }
        String name = baseData.getString("name");
        return StringUtils.isEmpty(name)?detailMemberValue.toString():name;
    }

    /**
     * Dates show as year-month-day; creating a new formatter per call means no SimpleDateFormat
     * instance is shared between threads.
     */
    private static String getValue(Object detailMemberValue) {
        if (detailMemberValue instanceof Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = (Date) detailMemberValue;
            return dateFormat.format(date);
        }
        return detailMemberValue.toString();
    }
    /**
     * Pairs a template dimension with a member value for messages. It does not override equals or
     * hashCode, so a HashSet of these keeps one entry per instance and never merges equal pairs.
     */
    static class DimensionValue{
        private TemplateDim templateDim;
        private Object dimensionId;

        public TemplateDim getTemplateDim() {
            return templateDim;
        }

        public void setTemplateDim(TemplateDim templateDim) {
            this.templateDim = templateDim;
        }

        public Object getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Object dimensionId) {
            this.dimensionId = dimensionId;
        }

        public DimensionValue(TemplateDim templateDim, Object dimensionId) {
            this.templateDim = templateDim;
            this.dimensionId = dimensionId;
        }
    }

}
