/*
 * Validates plan change records on submit. validate batch-loads the change records and the
 * main-table reports they point at. For each record in STAGE status it then runs two checks in
 * order. The first is the available amount after adjustment, via ReportChangeCheckHelper. The
 * second, for within-quota adjustments, is that inflow and outflow adjustment totals are zero.
 * Each check records its own error on the entity through addErrorMessage instead of throwing. Fund
 * plan systems are loaded lazily into a map shared by both checks, so each system id is loaded at
 * most once per call.
 */
package kd.tmc.fpm.business.validate.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 计划调整单提交校验器
 */
public class ReportChangeSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Repositories are created per validator instance; validate uses the first two for batch
     * loads, and the checks use dimensionRepository only when a system is not yet cached.
     */
    private IPlanChangeRepository repository = new PlanChangeRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Bill primary keys are cast to Long, so each entity must carry a Long id; collecting into
        // a set also drops duplicate ids before the load.
        Set<Long> idSet = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getBillPkId).map(id -> (Long) id).collect(Collectors.toSet());
        List<PlanChangeRecord> records = repository.load(idSet, true);
        // If two records share an id, the merge function keeps the first one instead of throwing.
        Map<Long, PlanChangeRecord> changeRecordMap = records.stream().collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (v1, v2) -> v1));

        // Main-table report ids from all records are gathered so the reports load in one query
        // rather than one per record.
        Set<Long> mainReportIds = records
                .stream()
                .flatMap(record -> record.getChangeReportList().stream())
                .filter(report -> report.getTemplate().isMainTable())
                .map(PlanChangeReport::getReportId).collect(Collectors.toSet());
        List<Report> reports = reportRepository.loadReport(mainReportIds);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        // Cache of fund plan systems keyed by system id, filled by computeIfAbsent in both checks
        // and shared by all entities of this call.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(reports.size());
        // Only STAGE records are checked. The && chain short-circuits, so checkFlowInOrOutSum runs
        // only after checkAdjustedAvailableAmt returned true. The if body is empty, so the outcome
        // is carried only by the messages the checks add.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            Object billPkId = extendedDataEntity.getBillPkId();
            // The lookup with the Object key works because the map keys are the same Long ids.
            PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
            // 校验方法内部记录错误信息，前一项不通过时不再执行后续校验
            if (planChangeRecord.getStatus() == BillStatus.STAGE
                    && checkAdjustedAvailableAmt(planChangeRecord, extendedDataEntity, reportMap, systemMap)
                    && !checkFlowInOrOutSum(planChangeRecord, extendedDataEntity, systemMap)){

            }
        }
    }

    /**
     * Returns true when the record passes. Only AMOUNT_WITHIN records that have adjust entries are
     * checked. It returns false at the first entry whose inflow or outflow total is non-zero,
     * after checkInAndOutAmt has recorded the message.
     */
    private boolean checkFlowInOrOutSum(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity, Map<Long, FundPlanSystem> systemMap) {
        List<AdjustAmtInfo> adjustAmtInfoList = planChangeRecord.getAdjustAmtInfoList();
        // 数据校验
        if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
            return true;
        }

        // Any other adjust type is outside this rule and passes.
        if (planChangeRecord.getAdjustType() != AdjustType.AMOUNT_WITHIN) {
            return true;
        }

        // Entries with a first custom page dimension member decide which loop below runs; the
        // filtered list itself is only tested for emptiness.
        List<AdjustAmtInfo> adjustAmtInfos = adjustAmtInfoList.stream().filter(adjustAmtInfo -> EmptyUtil.isNoEmpty(adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1())).collect(Collectors.toList());

        // Keyed by the record's system id, reusing a system already loaded for the same id.
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(planChangeRecord.getSystemId(), key -> dimensionRepository.loadSystem(planChangeRecord.getSystemId()));

        if(CollectionUtils.isEmpty(adjustAmtInfos)){
            // 无自定义页面维度成员时，逐条校验全部调整信息
            for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
                // checkInAndOutAmt returns true on failure, so a true result here means the record
                // fails.
                if (checkInAndOutAmt(planChangeRecord, extendedDataEntity, adjustAmtInfo, fundPlanSystem)) {
                    return false;
                }
            }
            return true;
        }

        for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
            // This test reads the record, not the entry, so when the record has no first page
            // dimension type every entry is skipped and the check passes.
            if (StringUtils.isBlank(planChangeRecord.getPageDimensionType1())) {
                continue;
            }
            if (checkInAndOutAmt(planChangeRecord, extendedDataEntity, adjustAmtInfo, fundPlanSystem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the entry fails, the inverse of the other checks. Example: inflow 0 and
     * outflow 0 returns false; inflow 100 and outflow -100 adds a message quoting 100.00 and
     * -100.00 and returns true.
     */
    private boolean checkInAndOutAmt(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity, AdjustAmtInfo adjustAmtInfo, FundPlanSystem fundPlanSystem) {
        // 流入、流出调整总额均为0时校验通过
        if ((isZero(adjustAmtInfo.getAdjustSumAmtIn()) && isZero(adjustAmtInfo.getAdjustSumAmtOut()))) {
            return false;
        }
        // Label of the form page dimension/page dimension/currency telling the user where the
        // failing entry sits.
        String dimensionName = getDimensionName(planChangeRecord, adjustAmtInfo.getCombinationKey().getCurrencyId(), fundPlanSystem);
        String errorMessage = ResManager.loadKDString("额度内调剂的校验不通过，请确认计划调整单【%s】【%s】下的额度调整信息，确保流入调整总额:%s、流出调整总额:%s 必须为0。",
                "ReportChangeSubmitValidator_0",
                "tmc-fpm-business",
                planChangeRecord.getNumber(), dimensionName,
                getAmtValue(adjustAmtInfo.getAdjustSumAmtIn()), getAmtValue(adjustAmtInfo.getAdjustSumAmtOut()));
        addErrorMessage(extendedDataEntity, errorMessage);
        return true;
    }

    /**
     * Zero at any scale prints as plain 0; other values are rounded half up to two decimals, so
     * 12.345 becomes 12.35 and 5 becomes 5.00.
     */
    private String getAmtValue(BigDecimal bigDecimal) {
        if(bigDecimal.compareTo(BigDecimal.ZERO)==0){
            return "0";
        }else{
            return bigDecimal.divide(BigDecimal.ONE,2, RoundingMode.HALF_UP).toString();
        }
    }

    /**
     * Joins with slashes the names of the main dimensions for the record's first and second page
     * dimension types, then the name of the currency member whose id equals currencyId. The
     * currency part is left out when no member matches, and no leading slash is written when
     * nothing comes before it. Example: both page types set and the currency found gives three
     * names separated by two slashes.
     */
    private String getDimensionName(PlanChangeRecord planChangeRecord, Long currencyId, FundPlanSystem fundPlanSystem) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType1())) {
            sb.append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType1())).getName());
        }
        if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType2())) {
            sb.append("/").append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType2())).getName());
        }
        Dimension dimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Optional<DimMember> first = dimension.getMemberList().stream().filter(dimMember -> Objects.equals(dimMember.getId(), currencyId)).findFirst();
        if(first.isPresent()){
            if(sb.length()!=0){
                sb.append("/");
            }
            sb.append(first.get().getName());
        }
        return sb.toString();
    }

    private boolean isZero(BigDecimal bigDecimal) {
        // compareTo ignores scale, so 0.00 and 0 both count as zero.
        return BigDecimal.ZERO.compareTo(bigDecimal) == 0;
    }

    /**
     * Returns false for this validator; the message built in checkInAndOutAmt already names the
     * record number itself.
     */
    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    /**
     * Returns true when the amounts after adjustment pass ReportChangeCheckHelper. It takes the
     * record's first main-table change report, so each record must contain one. That report's
     * Report comes from the map batch-loaded in validate.
     */
    private boolean checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord,
                                              ExtendedDataEntity extendedDataEntity,
                                              Map<Long, Report> reportMap,
                                              Map<Long, FundPlanSystem> systemMap) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        PlanChangeReport planChangeReport = changeReportList.stream().filter(report -> report.getTemplate().isMainTable()).findFirst().get();
        Report report = reportMap.get(planChangeReport.getReportId());
        // Keyed by the report's system id, while checkFlowInOrOutSum keys by the record's system
        // id; both share the same cache.
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key -> dimensionRepository.loadSystem(report.getSystemId()));
        FpmOperateResult<Void> result = ReportChangeCheckHelper.checkAdjustedAvailableAmt(planChangeRecord, planChangeReport, report, fundPlanSystem);
        if (result.isSuccess()) {
            return true;
        }
        // All helper messages are joined with semicolons into one error for the entity.
        addErrorMessage(extendedDataEntity, result.getMessageList().stream().collect(Collectors.joining(";")));
        return false;
    }

    /**
     * Fixed rank per template dimension type; every type not listed gets 10, placing it after all
     * listed ones.
     */
    public static int getScore(TemplateDim templateDim) {
        switch (templateDim.getDimType()) {
            case SUBJECTS:
                return 0;
            case CURRENCY:
                return 1;
            case PERIOD:
                return 3;
            case COMPANY:
                return 4;
            case SETTLEMENT_TYPE:
                return 5;
            default:
                return 10;
        }
    }

    /**
     * 校验用的数据类
     */
    public static class ReportCheckData extends ReportChangeData {

        public ReportCheckData(ReportData reportChangeData) {
            super(reportChangeData);
        }

        /**
         * Returns the adjusted plan amount as the plan amount, so code reading getPlanAmt sees
         * post-adjustment values.
         */
        @Override
        public BigDecimal getPlanAmt() {
            return this.getAdjustedPlanAmt();
        }

        /**
         * Returns the original report data id as the id, so the wrapped row is matched to the row
         * it adjusts.
         */
        @Override
        public Long getId() {
            return this.getOriginalReportDataId();
        }
    }

}
