/*
 * Checks that a fund plan adjustment does not leave any non-balance subject with a negative
 * available amount after the change. It turns the first offending row into a localized message
 * that names the row's dimension members. The batch entry point loads the adjustment records,
 * their main-table reports and their fund plan systems once, then runs the per-record check for
 * each bill. The per-record check backfills locked and actual amounts from the original report and
 * lets the report service recompute formula rows. It then tests recomputed rows and the remaining
 * rows with different formulas. The repositories and the service are shared static instances.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.validate.report.ReportChangeSubmitValidator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportChangeCheckHelper {

    /**
     * Shared service whose calcFormulaData recomputes formula rows during the check.
     */
    public static ReportService reportService = new ReportService();
    /**
     * 计划调整单仓库
     */
    private static IPlanChangeRepository repository = new PlanChangeRepository();

    /**
     * 报表仓库
     */
    private static IReportRepository reportRepository = new ReportRepository();

    /**
     * 维度仓库
     */
    private static IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * 需要告警的维度类型
     */
    private static final Set<DimensionType> NOTIFY_DIMENSION_TYPE_SET;

    static {
        // Only dimensions of these types appear in the message built by getErrorMessage. The set
        // is wrapped as unmodifiable, so code holding the static constant cannot add or remove
        // types.
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        // 科目、币别、核算主体、期间、结算类型维度类型
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        dimensionTypeSet.add(DimensionType.COMPANY);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.SETTLEMENT_TYPE);
        NOTIFY_DIMENSION_TYPE_SET = Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * 提交时进行校验，以下情况进行告警
     *
     * 1、科目维度不包含【控制余额】的调整后可用余额不能小于0
     * 数据逻辑：计划单（本次调整金额 + 计划金额 - 锁定金额 - 实际发生）
     */
    public static FpmOperateResult<Void> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord, PlanChangeReport planChangeReport,
                                                        Report report, FundPlanSystem fundPlanSystem) {
        // Rows of the adjustment report. Each row is cast to ReportChangeData below, so every
        // element is expected to be of that type.
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        // 获取科目表指标有控制余额的成员
        QFilter qFilter = new QFilter("bodysystem", "in", fundPlanSystem.getId())
                .and("flow", "=", FlowType.BALANCE.getNumber());
        // Members of this system whose flow is the balance flow. A row whose subject is in this
        // set is exempt from the negative-amount rule in both loops below.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{qFilter});
        Set<Long> balanceSubjects = Arrays.stream(load).map(x -> x.getLong("id")).collect(Collectors.toSet());

        // Original report rows keyed by id. A duplicate id would make toMap throw
        // IllegalStateException.
        Map<Long, ReportData> orgReportDataMap = report.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        // 1、计算单条数据的值（逻辑：计划金额 + 本次调整金额 - 锁定金额 - 实际发生）
        // 1.1、反填真实值
        reportDataList.stream().forEach(item -> {
            ReportChangeData changeData = (ReportChangeData) item;
            Long originalReportDataId = changeData.getOriginalReportDataId();
            // Rows without an original id keep their own locked and actual amounts. Rows that map
            // back take the stored values, and their original id must be present in
            // orgReportDataMap.
            if (originalReportDataId != null) {
                ReportData orgReportData = orgReportDataMap.get(originalReportDataId);
                // 反填
                item.setLockAmt(orgReportData.getLockAmt());
                item.setActAmt(orgReportData.getActAmt());
            }
        });

        // Each row is wrapped in ReportCheckData, and calcFormulaData receives these wrappers
        // rather than the rows of reportDataList themselves.
        List<ReportData> reportCheckDataList = reportDataList.stream().map(reportData -> new ReportChangeSubmitValidator.ReportCheckData(reportData)).collect(Collectors.toList());

        FpmOperateResult<List<ReportData>> listFpmOperateResult = reportService.calcFormulaData(report, reportCheckDataList);
        List<ReportData> resultData = listFpmOperateResult.getData();
        // Rows whose id appears in the recalculated result are checked from that result, and the
        // rest are checked from the adjustment rows, so no id is tested twice.
        Set<Long> collect = resultData.stream().map(ReportData::getId).collect(Collectors.toSet());
        List<ReportData> dataList = reportDataList.stream().filter(reportData -> !collect.contains(reportData.getId())).collect(Collectors.toList());

        // 过滤掉科目包含【控制余额】的修改后可用余额
        for (ReportData reportData : dataList) {
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            Object value = reportChangeData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Rule for rows that were not recalculated: plan + current adjustment - locked -
            // actual must not be negative. For example, plan 100, adjustment -30, locked 50 and
            // actual 40 give -20, which fails unless the row's subject is a balance subject.
            if (!balanceSubjects.contains(value) && reportData.getPlanAmt().add(reportChangeData.getCurrentAdjustAmt())
                    .subtract(reportData.getLockAmt()).subtract(reportData.getActAmt()).compareTo(BigDecimal.ZERO) < 0) {
                // 取维度组合拼接提示信息
                String errorMessage = getErrorMessage(planChangeRecord, fundPlanSystem, reportData);
                // Returns on the first failing row, so each call yields at most one message.
                return FpmOperateResult.error(errorMessage);
            }
        }

        for (ReportData reportData : resultData) {
            Object value = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Recalculated rows are tested as plan - locked - actual, with no separate adjustment
            // term. For example, plan 80, locked 50 and actual 40 give -10, which fails.
            if (!balanceSubjects.contains(value) && reportData.getPlanAmt().subtract(reportData.getLockAmt())
                    .subtract(reportData.getActAmt()).compareTo(BigDecimal.ZERO) < 0) {
                // 取维度组合拼接提示信息
                String errorMessage = getErrorMessage(planChangeRecord, fundPlanSystem, reportData);
                return FpmOperateResult.error(errorMessage);
            }
        }

        return FpmOperateResult.success();
    }

    /**
     * Keeps only the row's dimensions whose type is in the notify set and orders them by
     * ReportChangeSubmitValidator.getScore. It resolves each member id to a name in the system's
     * main dimension of the same type and joins the names with slashes, for example
     * "Sales/CNY/HQ". Each member id must exist in its dimension, since findFirst().get() throws
     * otherwise.
     */
    private static String getErrorMessage(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem, ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<TemplateDim> list = dimList.stream().filter(templateDim -> NOTIFY_DIMENSION_TYPE_SET.contains(templateDim.getDimType()))
                .sorted(Comparator.comparing(ReportChangeSubmitValidator::getScore)).collect(Collectors.toList());

        // 维度插槽数字符换列表
        StringBuilder sb = new StringBuilder();
        // 遍历维度
        for (TemplateDim templateDim : list) {
            // 获取维度代表值
            Long memberId = (Long) reportData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
            // 获取对应的维度
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(templateDim.getDimType());
            // 从维度中获取维度名字
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            DimMember member = allDimMemberList.stream().filter(dimMember -> Objects.equals(dimMember.getId(), memberId)).findFirst().get();

            // 拼接
            if (sb.length() == 0) {
                sb.append(member.getName());
                continue;
            }
            sb.append("/").append(member.getName());
        }

        // The adjustment record's number and the joined member names fill the two %s placeholders
        // of the localized text.
        String errorMessage = ResManager.loadKDString("计划调整单【%s】本次调整的维度组合【%s】的调整后可用余额小于0，有可能会导致计划执行超额，请确认后再提交。",
                "ReportChangeSubmitValidator_1", "tmc-fpm-business", planChangeRecord.getNumber(), sb.toString());

        return errorMessage;
    }

    /**
     * Batch entry for bills given as DynamicObjects with an id field. It loads all records in one
     * repository call and all main-table reports in another, then checks each bill in input order.
     * When records share an id, the first is kept. Returns (true, "") when every bill passes;
     * otherwise it returns false with the failing bills' messages joined by semicolons.
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(List<DynamicObject> dataList) {
        Set<Long> idSet = dataList.stream().map(item -> item.getLong("id")).map(id -> id).collect(Collectors.toSet());
        List<PlanChangeRecord> records = repository.load(idSet, true);
        Map<Long, PlanChangeRecord> changeRecordMap = records.stream().collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (a, b) -> a));

        // 主表报表id集合
        Set<Long> mainReportIds = records.stream()
                .flatMap(record -> record.getChangeReportList().stream())
                .filter(report -> report.getTemplate().isMainTable())
                .map(PlanChangeReport::getReportId).collect(Collectors.toSet());

        List<Report> reports = reportRepository.loadReport(mainReportIds);
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
        // Cache of systems keyed by system id, filled lazily by the per-record check so that bills
        // on the same system load it only once.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(reports.size());

        List<String> hitInfoList = new ArrayList<>();
        for (DynamicObject data : dataList) {
            Long billPkId = data.getLong("id");
            PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
            Pair<Boolean, String> validatorResult = checkAdjustedAvailableAmt(planChangeRecord, reportMap, systemMap);
            if (!validatorResult.getLeft()) {
                hitInfoList.add(validatorResult.getValue());
            }
        }

        if (CollectionUtils.isNotEmpty(hitInfoList)) {
            return Pair.of(false, String.join(";", hitInfoList));
        }

        return Pair.of(true, "");
    }

    /**
     * Uses the record's first main-table change report, which must exist, together with its stored
     * report from reportMap and its system from the shared cache. It then converts the
     * FpmOperateResult into a Pair whose messages are joined by semicolons.
     */
    private static Pair<Boolean, String> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord,
                                           Map<Long, Report> reportMap, Map<Long, FundPlanSystem> systemMap) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        PlanChangeReport planChangeReport = changeReportList.stream().filter(report -> report.getTemplate().isMainTable()).findFirst().get();
        Report report = reportMap.get(planChangeReport.getReportId());
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key -> dimensionRepository.loadSystem(report.getSystemId()));

        // 执行校验
        FpmOperateResult<Void> result = checkAdjustedAvailableAmt(planChangeRecord, planChangeReport, report, fundPlanSystem);
        if (result.isSuccess()) {
            return Pair.of(true, "");
        }
        return Pair.of(false, result.getMessageList().stream().collect(Collectors.joining(";")));
    }
}
