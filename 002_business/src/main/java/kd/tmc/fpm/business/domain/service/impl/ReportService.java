/*
 * Turns fund-plan templates and a plan system into report documents, then validates them, rolls
 * child-report amounts into parent reports, prepares summary and formula calculations, and
 * rebuilds period data. Both generateReport variants and the preview clone the system and each
 * template before use, because building period and organisation members writes member scopes into
 * the template's dimensions. Period members come from buildPeriodMemberInfo, which filters and
 * sorts the period dimension. Org members come from buildOrgMemberInfo. The reference period comes
 * from buildReferencePeriodMemberInfo. sumSubData and subSubData share addOrSubSubData, which
 * finds or creates matching parent rows. calcFormulaData builds Formula objects keyed by data id
 * and passes them to ReportFormulaManager, and reBuildReportData rolls detail-period rows up into
 * their main periods and numbers versions for rolling reports.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.IReportFormulaManager;
import kd.tmc.fpm.business.domain.formula.ReportFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 编制模板执行动作的实现
 */
public class ReportService implements IReportService {

    /**
     * Used to trace the parent/child roll-up and summary-formula building by logging settings and
     * data as JSON.
     */
    private final static Log LOGGER = LogFactory.getLog(ReportService.class);

    /**
     * 生成编制单据, 主要是报表数据的生成
     *
     * @param system
     * @param genInfo
     * @param templateList 模板列表
     * @return
     */
    @Override
    public FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, ReportGenerateInfo genInfo, List<ReportTemplate> templateList) {
        // 结果集
        FpmOperateResult<List<Report>> result = new FpmOperateResult<>();

        // 克隆体系
        system = system.clone();

        // 生成的单据列表
        List<Report> reportList = new ArrayList<Report>(templateList.size());

        // 从周期信息中构建成员数据
        for (ReportTemplate reportTemplate : templateList) {
            // 将模板克隆一份, 后面构建单据时候要用这份新数据
            reportTemplate = reportTemplate.serializeClone();
            // 报表编制类型
            Long reportPeriodId = genInfo.getReportPeriodId();
            // The same report period id is used for every template, so every report in this call
            // gets the same period type; buildPeriodMemberInfo throws when this lookup gives null.
            ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);

            // 根据模板维度和体系单据类型信息进行构建维度成员信息
            List<PeriodMember> reportPeriodMemList = buildPeriodMemberInfo(system, reportTemplate, reportPeriodType, genInfo.getPeriodMemberId());

            // 同时更新模板维度成员信息
            List<OrgMember> orgMembers = buildOrgMemberInfo(system, reportTemplate);

            // 匹配单据生成信息和组织维度成员信息, 生成
            Long reportOrgId = genInfo.getReportOrgId();
            // buildOrgMemberInfo returns the whole organisation tree, and this filter keeps only
            // members whose id equals the requested org, so the list is empty when the org is not
            // in the system. The template's org member scope has already been set to the whole
            // tree, not to this one org.
            orgMembers = orgMembers.stream().filter(item -> reportOrgId.equals(item.getId()))
                    .collect(Collectors.toList());

            // 获取parentTemplateId
            Long parentTemplateId = genInfo.getParentTemplateId();

            // 封装报表数据
            Report report = new Report();
            // The report holds the cloned template, whose period and org scopes were just
            // narrowed, so later steps on this report see those scopes rather than the caller's
            // template.
            report.setSystemId(system.getId());
            report.setTemplate(reportTemplate);
            report.setReportPeriodType(reportPeriodType);
            report.setPeriodMemberList(reportPeriodMemList);
            report.setCompanyMemberList(orgMembers);
            report.setCloseDate(genInfo.getCloseDate());
            report.setExchangeRateDate(genInfo.getExchangeRateDate());
            report.setExchangeRateTableId(genInfo.getExchangeRateTableId());
            report.setName(reportTemplate.getName());
            report.setStartDate(genInfo.getStartDate());
            // Only sub-templates link to a parent template; for a main table parentTemplateId
            // stays unset even when genInfo carries one.
            if (!reportTemplate.isMainTable()) {//如果不是主表，需要设置父模板id
                report.setParentTemplateId(parentTemplateId);
            }
            // Reports are added in template order, one per template.
            reportList.add(report);
        }

        // No error path here: an unknown period type or an empty period list either throws from
        // buildPeriodMemberInfo or yields a report with what was found.
        result.setData(reportList);
        return result;
    }

    /**
     * 按生成信息列表生成编制单据
     *
     * @param system
     * @param genInfoList
     * @return
     */
    @Override
    public FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> genInfoList) {
        // 结果集
        FpmOperateResult<List<Report>> result = new FpmOperateResult<>();

        // 克隆体系
        system = system.clone();

        // 生成的单据列表
        List<Report> reportList = new ArrayList<Report>(genInfoList.size());

        // 期间与组织成员缓存
        Map<String, List<PeriodMember>> periodListMap = new HashMap<>(16);
        // Caches that avoid rebuilding members when several generation infos share a template. The
        // period key joins the start period id and template id with '#', for example 1001 and 2002
        // give "1001#2002", and a null start period gives "null#2002".
        Map<String, List<OrgMember>> orgListMap = new HashMap<>(16);

        // Each generation info carries its own template list, so one call can produce reports for
        // several orgs and periods.
        for (ReportGenerateInfo genInfo : genInfoList) {
            // Every template in the list produces one report for this generation info.
            List<ReportTemplate> templateList = genInfo.getTemplateList();
            // 从周期信息中构建成员数据
            for (ReportTemplate reportTemplate : templateList) {
                // 将模板克隆一份, 后面构建单据时候要用这份新数据
                reportTemplate = reportTemplate.serializeClone();
                // 报表编制类型
                Long reportPeriodId = genInfo.getReportPeriodId();
                // Period type is resolved per generation info, so different infos can use
                // different report types.
                ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);

                // 根据模板维度和体系单据类型信息进行构建维度成员信息
                String periodKey = String.join("#", genInfo.getPeriodMemberId() + "", reportTemplate.getId() + "");

                // On a cache hit the same list instance is shared by several reports, so changing
                // one report's period list changes the others.
                List<PeriodMember> reportPeriodMemList = periodListMap.get(periodKey);
                if (reportPeriodMemList == null) {
                    // Builds the periods for this start period and template, and narrows the
                    // period member scope of this template clone.
                    reportPeriodMemList = buildPeriodMemberInfo(system, reportTemplate, reportPeriodType, genInfo.getPeriodMemberId());
                    periodListMap.put(periodKey, reportPeriodMemList);
                }

                // 同时更新模板维度成员信息
                List<OrgMember> orgMembers = orgListMap.get(reportTemplate.getId() + "");
                if (orgMembers == null) {
                    orgMembers = buildOrgMemberInfo(system, reportTemplate);
                    orgListMap.put(periodKey, orgMembers);
                }

                // 匹配单据生成信息和组织维度成员信息, 生成
                Long reportOrgId = genInfo.getReportOrgId();
                // Narrows the cached full organisation list to the member matching this info's
                // org; the cached list itself is not changed because the filter collects into a
                // new list.
                orgMembers = orgMembers.stream().filter(item -> reportOrgId.equals(item.getId()))
                        .collect(Collectors.toList());

                // 获取parentTemplateId
                Long parentTemplateId = genInfo.getParentTemplateId();

                // 封装报表数据
                Report report = new Report();
                // Fields are filled the same way as in the single-info generateReport.
                report.setSystemId(system.getId());
                report.setTemplate(reportTemplate);
                report.setReportPeriodType(reportPeriodType);
                report.setPeriodMemberList(reportPeriodMemList);
                report.setCompanyMemberList(orgMembers);
                report.setCloseDate(genInfo.getCloseDate());
                report.setExchangeRateDate(genInfo.getExchangeRateDate());
                report.setExchangeRateTableId(genInfo.getExchangeRateTableId());
                report.setName(reportTemplate.getName());
                report.setStartDate(genInfo.getStartDate());
                // Parent template id is recorded only for sub-templates.
                if (!reportTemplate.isMainTable()) {//如果不是主表，需要设置父模板id
                    report.setParentTemplateId(parentTemplateId);
                }
                //设置参照类型
                List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                // Looks for the template's report-type entry whose report type id equals this
                // report period id; its referenceReportTypeId picks the period type that the
                // report is compared against.
                Optional<TemplateReportType> first = reportTypeList.stream().filter(item -> item.getReportTypeId().equals(reportPeriodId)).findFirst();
                if (first.isPresent()) {
                    TemplateReportType templateReportType = first.get();
                    Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
                    // May be null when the reference type id is not in the system; the report then
                    // gets a null reference period type and no reference period member.
                    ReportPeriodType referencePeriodType = system.getPeriodTypeByPeriodTypeId(referenceReportTypeId);
                    report.setReferencePeriodType(referencePeriodType);
                    // The first period is the earliest one because buildPeriodMemberInfo sorts by
                    // start date, so the reference period is located relative to where this report
                    // begins.
                    if (referencePeriodType != null && reportPeriodMemList != null && !reportPeriodMemList.isEmpty()) {
                        PeriodMember periodMember = buildReferencePeriodMemberInfo(system, referencePeriodType, reportPeriodMemList.get(0));
                        report.setReferencePeriodMember(periodMember);
                    }
                }

                // A report is added even when no report-type entry matched, in which case it has
                // no reference period.
                reportList.add(report);
            }
        }

        // Reports appear grouped by generation info and, within one, in template order.
        result.setData(reportList);
        return result;
    }

    /**
     * 生成模板预览报表
     *
     * @return
     */
    @Override
    public FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate reportTemplate, Long periodTypeId) {
        // 克隆体系
        system = system.clone();

        // Cloning keeps the member-scope changes made by buildPeriodMemberInfo off the caller's
        // template.
        reportTemplate = reportTemplate.serializeClone();
        // Preview uses the explicitly given period type rather than one from generation info.
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);

        // 根据模板维度和体系单据类型信息进行构建维度成员信息
        List<PeriodMember> reportPeriodMemList = buildPeriodMemberInfo(system, reportTemplate, reportPeriodType, null);
        // Null means the template has no period layout, and empty means no period qualified; both
        // stop the preview with an error instead of building a report.
        if (reportPeriodMemList == null || reportPeriodMemList.size() == 0) {
            return FpmOperateResult.error(ResManager.loadKDString("模板预览失败, 请先维护期间维度成员。", "ReportService_1", "tmc-fpm-business"));
        }

        // 封装报表数据
        Report report = new Report();
        // The preview report carries no org members, close date or exchange-rate fields, only the
        // template and periods.
        report.setSystemId(system.getId());
        report.setTemplate(reportTemplate);
        report.setReportPeriodType(reportPeriodType);
        report.setPeriodMemberList(reportPeriodMemList);
        //设置参照类型
        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
        // Same reference-type lookup as in report generation, using the period type id passed in.
        Optional<TemplateReportType> first = reportTypeList.stream().filter(item -> item.getReportTypeId().equals(periodTypeId)).findFirst();
        if (first.isPresent()) {
            TemplateReportType templateReportType = first.get();
            Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
            ReportPeriodType referencePeriodType = system.getPeriodTypeByPeriodTypeId(referenceReportTypeId);
            report.setReferencePeriodType(referencePeriodType);
            // No empty check on the period list is needed here because the method already returned
            // when it was empty.
            if (referencePeriodType != null) {
                PeriodMember periodMember = buildReferencePeriodMemberInfo(system, referencePeriodType, reportPeriodMemList.get(0));
                report.setReferencePeriodMember(periodMember);
            }
        }
        // Wraps the report in a success result for the caller.
        return FpmOperateResult.success(report);
    }

    /**
     * 校验报表
     *
     * @param report
     * @param opKey
     * @return
     */
    @Override
    public FpmOperateResult checkReport(Report report, FundPlanSystem system, String opKey) {
        //明细表录入数据判断是否存在录入项必填为否
        ReportTemplate template = report.getTemplate();

        // 提交校验
        if (TemplateType.DETAIL == template.getTemplateType() && "submit".equals(opKey)) {
            // Submit checks apply only to detail templates; any other template, or any other opKey
            // except "unsubmit", succeeds without checks.
            List<ReportData> reportDataList = report.getReportDataList();
            // A detail report with no data passes submission.
            if (CollectionUtils.isEmpty(reportDataList)) {
                return FpmOperateResult.success();
            }
            List<Dimension> systemDimList = system.getDimList();
            // Maps system dimensions by id so each column's mandatory flag can be read; duplicate
            // dimension ids would make toMap throw.
            Map<Long, Dimension> systemDimMap = systemDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
            // Rows are validated one at a time; the cells of one row share the same dimension
            // values, so the first cell stands for the row.
            Map<Integer, List<ReportData>> rowRDList = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getRow));
            Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowRDList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<ReportData>> next = iterator.next();
                // 循环每一行
                ReportData reportData = next.getValue().get(0);
                List<TemplateDim> dimList = reportData.getDimList();
                List<Object> dimValList = reportData.getDimValList();
                // Only column dimensions that are not expanded are checked, in sequence order;
                // values are taken from the row's value list by each dimension's position in
                // dimList.
                List<TemplateDim> colDimList = dimList.stream()
                        .filter(item -> DimLocation.COL == item.getLocation() && !item.isExpand())
                        .sorted(Comparator.comparingInt(TemplateDim::getSequence))
                        .collect(Collectors.toList());
                List<Object> colDimValList = new ArrayList<>(colDimList.size());
                for (TemplateDim templateDim : colDimList) {
                    int index = dimList.indexOf(templateDim);
                    colDimValList.add(dimValList.get(index));
                }
                // A row counts as started when any checked column has a non-null value whose text
                // is not empty; rows with all such columns blank skip the mandatory check
                // entirely.
                boolean haveAnyDimVal = colDimValList.stream().anyMatch(item -> item != null && StringUtils.isNotEmpty(item.toString()));
                // Null plan amounts are set to zero on every cell of the row, and this happens
                // even when a later mandatory check fails.
                for (ReportData data : next.getValue()) {
                    if (data.getPlanAmt() == null) {
                        data.setPlanAmt(new BigDecimal(0));
                    }
                }
                for (int i = 0; i < colDimList.size(); i++) {
                    TemplateDim templateDim = colDimList.get(i);
                    Dimension dimension = systemDimMap.get(templateDim.getDimensionId());
                    // A column is mandatory only when its system dimension is marked must-input
                    // and the row has been started.
                    if (dimension.isMustInput() && haveAnyDimVal) {
                        // Hidden columns are skipped even when mandatory.
                        if (!templateDim.isVisible()) {//这一列已经隐藏，不用验证录入项必填
                            continue;
                        }
                        Object val = colDimValList.get(i);
                        // Only null counts as missing here, so an empty-string value passes. The
                        // row is shown one-based: row 0 is reported as row 1.
                        if (val == null) {
                            return FpmOperateResult.error(ResManager.loadKDString("第%s行%s必录，请先录入数据再提交。", "ReportService_5", "tmc-fpm-business", reportData.getRow() + 1, dimension.getName()));
                        }
                    }
                }
            }
        } else if ("unsubmit".equals(opKey)) {
            // Unsubmit is checked for every template type.
            List<ReportData> reportDataList = report.getReportDataList();
            // Any cell with a non-zero locked or actual amount blocks unsubmit; for example a lock
            // amount of 0.00 compares equal to zero and passes.
            if (reportDataList.stream().anyMatch(item -> item.getLockAmt().compareTo(BigDecimal.ZERO) != 0 || item.getActAmt().compareTo(BigDecimal.ZERO) != 0)) {
                return FpmOperateResult.error(ResManager.loadKDString("报表已存在预占或实占记录，不允许反审核。", "ReportService_4", "tmc-fpm-business"));
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * 子报表参与父子关系，父报表增量金额
     *
     * @param parentReport
     * @param subReport
     * @return
     */
    @Override
    public FpmOperateResult sumSubData(ReportDataSource parentReport, ReportDataSource subReport) {
        // isAdd true makes matched parent rows hold the sum of the child rows.
        return addOrSubSubData(parentReport, subReport, true);
    }

    @Override
    public FpmOperateResult subSubData(ReportDataSource parentReport, ReportDataSource subReport) {
        // isAdd false sets each matched parent row's plan and reference amounts to zero.
        return addOrSubSubData(parentReport, subReport, false);
    }

    /**
     * 单据数据构建完成后，计算汇总项与公式项的数据
     *
     * @param reportDataList 新生成的数据
     * @return
     */
    @Override
    public FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource report, List<ReportData> reportDataList) {
        // 如果是明细表, 直接返回
        ReportTemplate template = report.getTemplate();
        // Detail templates have no summary or formula items, so the result carries no data.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return FpmOperateResult.success();
        }

        //计算新构建公式计算项的数据
        Set<Long> reportIdSet = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        // 公式
        Map<Long, Formula> formulaMap = new HashMap<>(16);
        // 报表的全部数据
        List<ReportData> allReportDataList = report.getReportDataList();
        // Walks all rows of the report, building at most one formula per row id.
        for (ReportData reportData : allReportDataList) {
            if (reportIdSet.contains(reportData.getId())) {
                continue;
            }
            // 将当前数据的科目拿出来
            Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            //判断当前科目是否需要属性汇总设置
            List<TemplateAccountSetting> summaryAcctSettings = template.getAccountSettings()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(item -> ReportInputType.SUMMARY == item.getInputType())
                    .collect(Collectors.toList());
            // 汇总科目
            Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings
                    .stream()
                    .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));

            // When the row's account is a summary account, the child-account rows sharing all its
            // other dimension values become the addends.
            if (accountSettingMap.containsKey(accountId)) {
                // Returns null when the setting has no children, and may contain null entries for
                // children that have no matching row.
                List<ReportData> coords = seekCoordOfAcctChild(reportData, accountSettingMap.get(accountId), allReportDataList);

                if (!EmptyUtil.isEmpty(coords)) {
                    // Logs the whole report as JSON, not only the collected child rows.
                    LOGGER.info("待汇总的子节点数据：{}", JSON.toJSONString(report));
                    // Produces "this row = child1 + child2 + ...", named by data ids.
                    Formula formula = getFormula(reportData, coords);
                    // Keyed by data id; a formula added below for the same id replaces this one.
                    formulaMap.put(reportData.getId(), formula);
                }
            }
            // 公式
            Map<Long, TemplateAccountSetting> acctFormulaItemSettingMaps = template.getAccountSettings()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(item -> ReportInputType.FORMULA == item.getInputType())
                    .collect(Collectors.toMap(o -> o.getAccountMemId(), o -> o));
            // Formula-type settings are keyed by account id; duplicate account ids make toMap
            // throw.
            Set<Long> acctIdOfFormulaItems = acctFormulaItemSettingMaps.keySet();
            //判断是否有录入类型为公式录入，且录入属性设置的科目与科目id一致得到公式
            if (acctIdOfFormulaItems.contains(accountId)) {
                // The account formula references accounts as bracketed ids, for example
                // "[111]+[222]".
                String formulaStr = generateAcctFormula((Long) accountId, acctFormulaItemSettingMaps);
                if (StringUtils.isNotEmpty(formulaStr)) {
                    // Replaces each bracketed account id with the data id of the row that has that
                    // account and the same other dimension values.
                    String excelFunc = convertToExcelFunc(formulaStr, reportData, allReportDataList);
                    if (StringUtils.isNotEmpty(excelFunc)) {
                        // Parses the converted expression into operands and plus/minus operators
                        // with this row as the left value.
                        Formula formula = getFormula(excelFunc, reportData);
                        formulaMap.put(reportData.getId(), formula);
                    }
                }
            }
        }

        // The manager is given the whole report and the collected formulas; updateData then
        // recomputes values based on the newly built rows and returns the updated rows.
        IReportFormulaManager reportFormulaManager = new ReportFormulaManager(report, formulaMap);
        List<ReportData> updatedReportDataS = reportFormulaManager.updateData(reportDataList);
        return FpmOperateResult.success(updatedReportDataS);
    }

    /**
     * 生成父子关系，相当于父表内部的科目汇总设置
     *
     * @param parentReport
     * @param subReport
     * @param isAdd        true para:sum， false para:sub
     * @return
     */
    private FpmOperateResult addOrSubSubData(ReportDataSource parentReport, ReportDataSource subReport, boolean isAdd) {
        // 子表
        ReportTemplate subTemplate = subReport.getTemplate();
        // 父表
        ReportTemplate parentTemplate = parentReport.getTemplate();

        /*
        1. 从parentTemplate的科目属性设置中获取符合childTemplateId的科目属性设置
        2. 在subReport中获取该科目对应的数据列表
        3. 从数据中去掉明细维, 判断parentReport中是否存在与记录相同维度值的记录
        3.1 如果没有
        3.1.1 从parentTemplate获取维度模板, 从subReport获取维度值, 通过维度值在维度模板中找到唯一成员情况
        3.1.2 符合则创建新的数据行
        4. 将subReport数据加到获取到的数据中即可
         */
        // 科目维
        List<TemplateAccountSetting> accountSettings = parentTemplate.getAccountSettings();
        // Keeps only the parent's detail-input account settings whose child template is this sub
        // template; each such account is rolled up separately.
        List<TemplateAccountSetting> parentAccList = accountSettings.stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType() && item.getChildTemplateId().equals(subTemplate.getId()))
                .collect(Collectors.toList());

        // Logs the settings, the sub template id and the matches, to trace why an account was or
        // was not rolled up.
        LOGGER.info(String.format("父表科目属性设置：【%s】", JSON.toJSONString(accountSettings)));
        LOGGER.info(String.format("子表模板id：【%s】", subTemplate.getId()));
        LOGGER.info(String.format("符合条件的科目属性设置：【%s】", JSON.toJSONString(parentAccList)));

        // One pass per linked account; handleMap is reset each pass.
        for (TemplateAccountSetting templateAccountSetting : parentAccList) {
            // This account's member id is the subject value looked up in the sub report.
            Long accountMemId = templateAccountSetting.getAccountMemId();
            // 父表模板的科目维度
            TemplateDim subjectDim = parentTemplate.getAllTemplateDim().stream()
                    .filter(item -> DimensionType.SUBJECTS == item.getDimType())
                    .findFirst()
                    .get();

            // One-element lists pairing the parent's subject dimension id with the account id,
            // used to select sub rows on that account.
            List<Long> subjectDimIdList = new ArrayList<Long>() {{
                add(subjectDim.getDimensionId());
            }};

            List<Object> subjectDimValList = new ArrayList<Object>() {{
                add(accountMemId);
            }};

            // Records parent rows already touched in this pass, so each is reset to zero only on
            // its first visit.
            HashMap<ReportData, Boolean> handleMap = new HashMap<>(16);
            // Sub report rows whose subject value equals the linked account.
            List<ReportData> currSubjectDataList = subReport.getReportDataByDimInfo(subjectDimIdList, subjectDimValList);

            LOGGER.info(String.format("子表数据：%s", JSON.toJSONString(currSubjectDataList)));

            // 遍历子表中该科目的数据
            for (ReportData reportData : currSubjectDataList) {
                List<TemplateDim> currDimList = reportData.getDimList();
                List<Object> currDimValList = reportData.getDimValList();
                // 如果没有期间维度则跳过
                boolean hasPeriod = currDimList.stream().anyMatch(item -> item.getDimType() == DimensionType.PERIOD);
                // Rows without a period dimension cannot be placed in a parent period and are
                // skipped.
                if (!hasPeriod) {
                    continue;
                }
                // 子表有明细期间时, 跳过主期间上的数据
                boolean subHasDetailPeriod = subReport.getReportPeriodType().getDetailPeriodType() != null;
                if (subHasDetailPeriod) {
                    TemplateDim perDim = currDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
                    Object periodId = currDimValList.get(currDimList.indexOf(perDim));
                    List<PeriodMember> periodMemberList = subReport.getPeriodMemberList();
                    List<Long> periDimValList = periodMemberList.stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList());
                    if (periDimValList.contains(periodId)) {
                        continue;
                    }
                }
                // 取出父表模板中存在的非明细维度及其值
                List<TemplateDim> currMainDimList = new ArrayList<>(5);
                List<Object> currMainDimValList = new ArrayList<>(5);
                // Keeps the row's dimensions that also exist in the parent template, matched by
                // dimension id, except detail dimensions, together with their values in the same
                // order.
                for (int i = 0; i < currDimList.size(); i++) {
                    TemplateDim templateDim = currDimList.get(i);
                    // 查询该模板中该维度是否存在
                    List<TemplateDim> allTemplateDim = parentTemplate.getAllTemplateDim();
                    Optional<TemplateDim> first = allTemplateDim.stream()
                            .filter(item -> item.getDimensionId().equals(templateDim.getDimensionId()))
                            .findFirst();
                    // 明细维, 过滤
                    if (first.isPresent() && DimensionType.DETAILDIM != templateDim.getDimType()) {
                        currMainDimList.add(templateDim);
                        currMainDimValList.add(currDimValList.get(i));
                    }
                }
                // These ids and values are used to look up parent rows with the same dimension
                // values.
                List<Long> currDimIdList = currMainDimList.stream()
                        .map(item -> item.getDimensionId())
                        .collect(Collectors.toList());
                // Existing parent rows that match on all kept dimensions.
                List<ReportData> parentReportDataList = parentReport.getReportDataByDimInfo(currDimIdList, currMainDimValList);
                LOGGER.info(String.format("父表库中对应的数据：%s", JSON.toJSONString(parentReportDataList)));
                ReportData parentRD = null;
                // 父表中不存在对应数据
                if (CollectionUtils.isEmpty(parentReportDataList)) {
                    // 记录的数据与父表模板的所有非明细维的维度值匹配成功, 则生成新的记录
                    // 父表是否存在详细期间
                    boolean hasDetailPeriod = parentReport.getReportPeriodType().getDetailPeriodType() != null;

                    List<PeriodMember> periodMemberList = parentReport.getPeriodMemberList();
                    List<Long> periDimValList = periodMemberList.stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList());
                    if (hasDetailPeriod) {
                        periDimValList = periodMemberList.stream()
                                .map(DimMember::getAllChildMember)
                                .flatMap(Collection::stream)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                    }
                    // 父表模板的全部维度
                    List<TemplateDim> allTemplateDim = parentTemplate.getAllTemplateDim();
                    List<Long> allTemplateDimList = allTemplateDim.stream()
                            .map(item -> item.getDimensionId())
                            .collect(Collectors.toList());
                    // 如果不是子集, 那说明没有目标数据
                    if (!currDimIdList.containsAll(allTemplateDimList)) {
                        continue;
                    }
                    // 子表维度值需落在父表模板各维度的成员范围内, 期间维度按父表期间匹配
                    List<TemplateDim> parentCurrMainDimList = new ArrayList<>(5);
                    List<Object> parentCurrMainDimValList = new ArrayList<>(5);
                    boolean continueFlag = true;
                    // Each parent template dimension's value must fall in its member scope, and a
                    // period value must fall in the parent's allowed period list. The kept values
                    // are collected in parent-template order.
                    for (TemplateDim templateDim : allTemplateDim) {
                        continueFlag = true;
                        Optional<TemplateDim> subTemplateDimOp = currMainDimList.stream().filter(i -> i.getDimensionId().equals(templateDim.getDimensionId()))
                                .findFirst();
                        if (!subTemplateDimOp.isPresent()) {
                            // 说明无法与主表所有模板生成符合条件的维度, 直接终止
                            break;
                        }
                        int index = currMainDimList.indexOf(subTemplateDimOp.get());
                        Object value = currMainDimValList.get(index);
                        List<Long> memberScope = templateDim.getMemberScope();
                        // 期间维度匹配父表
                        if (DimensionType.PERIOD == templateDim.getDimType()) {
                            memberScope = periDimValList;
                        }
                        // One value outside its scope stops creation for this sub row.
                        if (!memberScope.contains(value)) {
                            continueFlag = false;
                            break;
                        }
                        parentCurrMainDimList.add(subTemplateDimOp.get());
                        parentCurrMainDimValList.add(value);
                    }
                    if (continueFlag) {
                        // Creates a new parent row with the collected dimensions and adds it to
                        // the parent's data list.
                        parentRD = getNewReportData(parentReport, parentCurrMainDimList, parentCurrMainDimValList);
                    }
                } else {
                    // Exactly one match is used; several matches are ambiguous, so the sub row is
                    // not applied.
                    parentRD = parentReportDataList.size() > 1 ? null : parentReportDataList.get(0);
                }

                LOGGER.info(String.format("父表数据：%s", JSON.toJSONString(parentRD)));
                if (parentRD != null) {
                    // 将模板的主表标识放到数据中
                    parentRD.setMainTable(parentTemplate.isMainTable());
                    // 将模板的单位放到数据中
                    parentRD.setAmountUnit(parentTemplate.getAmountUnit());
                    // 获取数据中的值
                    BigDecimal actAmt = parentRD.getPlanAmt();
                    BigDecimal actReferenceAmt = parentRD.getPlanReferenceAmt();
                    // 本轮首次处理该数据时从零开始累加
                    if (handleMap.get(parentRD) == null || !handleMap.get(parentRD)) {
                        actAmt = new BigDecimal(0);
                        actReferenceAmt = BigDecimal.ZERO;
                    }
                    // 获取数据值
                    BigDecimal subActAmount = reportData.getPlanAmt();
                    BigDecimal subReferenceAmount = reportData.getPlanReferenceAmt();
                    // With isAdd true the sub amount is added, or taken as-is when the running
                    // amount is null. With isAdd false both branches give zero.
                    if (actAmt != null) {
                        if (isAdd) {
                            actAmt = actAmt.add(subActAmount);
                        } else {
                            actAmt = new BigDecimal(0);
                        }
                    } else {
                        if (isAdd) {
                            actAmt = subActAmount;
                        } else {
                            actAmt = new BigDecimal(0);
                        }
                    }
                    // 更新数据值
                    if (actReferenceAmt != null) {
                        if (isAdd) {
                            actReferenceAmt = actReferenceAmt.add(subReferenceAmount);
                        } else {
                            actReferenceAmt = new BigDecimal(0);
                        }
                    } else {
                        if (isAdd) {
                            actReferenceAmt = subReferenceAmount;
                        } else {
                            actReferenceAmt = new BigDecimal(0);
                        }
                    }
                    // Writes both amounts back to the parent row.
                    parentRD.setPlanAmt(actAmt);
                    parentRD.setPlanReferenceAmt(actReferenceAmt);
                    // 将当前使用的报表数据加入到map中
                    handleMap.put(parentRD, true);
                }
            }
        }

        return FpmOperateResult.success();
    }

    /**
     * Builds an empty row for a parent that is a Report or a PlanChangeReport; any other data
     * source type raises KDBizException.
     */
    private ReportData getNewReportData(ReportDataSource parentReport, List<TemplateDim> parentCurrMainDimList, List<Object> parentCurrMainDimValList) {
        ReportData parentRD;
        PlanChangeReport planChangeReport = parentReport instanceof PlanChangeReport ? (PlanChangeReport) parentReport : null;
        Report report = parentReport instanceof Report ? (Report) parentReport : null;
        if (Objects.isNull(planChangeReport) && Objects.isNull(report)) {
            throw new KDBizException("");
        }

        // Change reports get ReportChangeData rows so the row type matches the parent's data list.
        parentRD = Objects.nonNull(planChangeReport) ? new ReportChangeData() : new ReportData();
        // The row is added to the parent's list before its fields are set, so the caller's changes
        // land on the stored row.
        parentReport.getReportDataList().add(parentRD);
        // 版本都是1
        parentRD.setVersion(1);
        // Links to the report's own id, or for a change report to the id of the report it changes.
        parentRD.setLinkedReportId(Objects.isNull(planChangeReport) ? report.getId() : planChangeReport.getReportId());
        parentRD.setDimList(parentCurrMainDimList);
        parentRD.setDimValList(parentCurrMainDimValList);
        // 期间值取单据的第一个期间
        parentRD.setReportPeriodId(parentReport.getPeriodMemberList().get(0).getId());
        return parentRD;
    }

    /**
     * 构建期间信息
     *
     * @param system
     * @param reportTemplate
     * @param reportPeriodType
     * @return
     */
    private List<PeriodMember> buildPeriodMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate, ReportPeriodType reportPeriodType, Long periodMemberId) {
        // A period type that is missing from the system cannot be built and stops generation with
        // an error.
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型", "ReportService_0", "tmc-fpm-business"));
        }
        // Only members of this period type are collected.
        PeriodType periodType = reportPeriodType.getPeriodType();
        // 获取期间维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Starting points are the period dimension's members; matching members are searched
        // beneath each of them.
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        // Taken once so every candidate is compared against the same moment.
        Date currentTime = new Date();
        // 从期间维度中找到指定的类型
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember : periodList) {
            // For month-week reports, year-week members are collected as well.
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            //如果当前编报类型为周-月，还需要获取全年周的期间
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }
        //取出传入的periodMemberId对应的期间成员
        Optional<PeriodMember> first = reportPeriodMemList.stream().filter(o -> o.getId().equals(periodMemberId)).findFirst();
        //过滤出启用的期间成员, 按开始时间排序后截取所需期数
        reportPeriodMemList = reportPeriodMemList.stream()
                .filter(o -> {
                    //如果传入的periodMemberId是空或者0L则代表是新建报表。获取当前期间和当前日期后的期间
                    if (periodMemberId == null || periodMemberId == 0L) {
                        // New report: enabled periods starting at or after now. For example, on 15
                        // March with monthly periods, March (starting 1 March) is dropped and
                        // April onward is kept.
                        if (o.isEnable()) {
                            return currentTime.compareTo(o.getStartDate()) <= 0;
                        } else {
                            return false;
                        }
                    }
                    //否则传入的periodMemberId代表编制的起始期间，获取从该期间开始的期间
                    else {
                        // Existing report: enabled periods starting no earlier than the given
                        // start period. If that period id is not among the collected members,
                        // nothing is kept.
                        if (first.isPresent()) {//取出起始期间的开始时间，只保留不早于它的期间
                            PeriodMember periodMember = first.get();
                            if (o.getStartDate().compareTo(periodMember.getStartDate()) >= 0 && o.isEnable()) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    }
                })
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .limit(reportPeriodType.isRoll() ? reportPeriodType.getRollNum() : 1L)
                .collect(Collectors.toList());

        // With no qualifying periods the empty list is returned and the template scope is left
        // untouched.
        if (CollectionUtils.isEmpty(reportPeriodMemList)) {
            return reportPeriodMemList;
        }
        // 获取模板中期间维度模板
        TemplateLayout.LayoutInfo periodLayoutInfo = reportTemplate.getTemplateLayoutInfoByDimId(periodDim.getId());
        // A template with no period layout returns null instead of a list, which callers must
        // handle separately from an empty result.
        if (periodLayoutInfo == null) {
            return null;
        }
        List<TemplateDim> templateDimList;
        // The period dimension must lie on rows or columns; the page location is rejected.
        if (periodLayoutInfo.getDimLocation() == DimLocation.ROW) {
            templateDimList = reportTemplate.getRowDimList();
        } else if (periodLayoutInfo.getDimLocation() == DimLocation.COL) {
            templateDimList = reportTemplate.getColDimList();
        } else {
            throw new KDBizException(ResManager.loadKDString("期间不能设置为页面维", "ReportService_2", "tmc-fpm-business"));
        }
        // 获取期间维某一层级的维度，明细表下需要从模板维度中判断
        TemplateDim periodTemplateDim = null;
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            // Detail templates locate the period dimension by dimension id, and get throws when it
            // is absent. Other templates take it by layout level, so level 2 is index 1.
            periodTemplateDim = templateDimList.stream().filter(item -> periodLayoutInfo.getDimensionId().equals(item.getDimensionId())).findFirst().get();
        } else {
            periodTemplateDim = templateDimList.get(periodLayoutInfo.getLevel() - 1);
        }
        List<Long> periodMemberIdList = reportPeriodMemList.stream().map(DimMember::getId).collect(Collectors.toList());
        // Narrows the template period dimension to the chosen periods, for example April, May and
        // June for a rolling report of three starting in April. This change to the template is why
        // callers pass a clone.
        periodTemplateDim.setMemberScope(periodMemberIdList);
        return reportPeriodMemList;
    }

    /**
     * Finds the period a report is compared against, given the reference period type and the
     * report's first period.
     */
    private PeriodMember buildReferencePeriodMemberInfo(FundPlanSystem system, ReportPeriodType reportPeriodType, PeriodMember reportPeriod) {

        // The reference type must exist.
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型", "ReportService_0", "tmc-fpm-business"));
        }
        // 获取期间维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Candidates are collected beneath the period dimension's members, as in
        // buildPeriodMemberInfo.
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);

        PeriodType referenceType = reportPeriodType.getPeriodType();


        // 从期间维度中找到指定的类型
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember : periodList) {
            // Collects periods of the reference type, plus year-week periods for month-week.
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(referenceType, reportPeriodType.getReportPeriodId()));
            //如果当前编报类型为周-月，还需要获取全年周的期间
            if (PeriodType.MONTH_WEEK == referenceType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }

        PeriodType reportType = reportPeriod.getPeriodType();
        // 类型相同则取编制期间之前最近的一期
        if (reportType == referenceType) {
            PeriodMember periodMember = reportPeriodMemList.stream()
                    .filter(o -> {
                        if (o.getStartDate().compareTo(reportPeriod.getStartDate()) < 0 && o.isEnable()) {
                            return true;
                        }
                        return false;
                    })
                    .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed())
                    .limit(1)
                    .findFirst()
                    .get();

            return periodMember;
        }
        // Different type: an enabled period containing the report period's start date, and the
        // latest-starting one when several overlap. For example, a week starting 7 April with a
        // monthly reference gets April.
        Optional<PeriodMember> first = reportPeriodMemList.stream()
                .filter(o -> {
                    if (o.getStartDate().compareTo(reportPeriod.getStartDate()) <= 0 && o.getEndDate().compareTo(reportPeriod.getStartDate()) >= 0 && o.isEnable()) {
                        return true;
                    }
                    return false;
                })
                .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed())
                .findFirst();
        // Null when no reference period covers the report start; generateReport stores this null
        // as the reference member.
        if (first.isPresent()) {
            return first.get();
        } else {
            return null;
        }
    }

    /**
     * 构建组织成员信息
     *
     * @param system
     * @param reportTemplate
     * @return
     */
    private List<OrgMember> buildOrgMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate) {
        // 获取组织维度
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // Top-level org members; their descendants are added below so lookups by any org id
        // succeed.
        List<OrgMember> orgMemberList = orgDim.getMemberList(OrgMember.class);
        // 收集组织维度的全部成员(含下级)
        List<OrgMember> reportOrgMemberList = new ArrayList<>(10);
        // The result holds top members first, then each one's descendants.
        reportOrgMemberList.addAll(orgMemberList);
        for (OrgMember orgMember : orgMemberList) {
            // 遍历所有的子节点并将其对应的成员放入到列表中
            List<DimMember> allChildMember = orgMember.getAllChildMember();
            // Descendants are cast to OrgMember, so the org dimension must hold only org members.
            List<OrgMember> allOrgChildMember = allChildMember.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            reportOrgMemberList.addAll(allOrgChildMember);
        }

        // 获取模板中组织维度模板
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        // Only a page-located org dimension gets its scope set; an org dimension on rows or
        // columns keeps its template scope.
        Optional<TemplateDim> first = pageDimList.stream().filter(item -> item.getDimensionId().equals(orgDim.getId())).findFirst();
        if (first.isPresent()) {
            TemplateDim orgTemplateDim = first.get();
            // The scope becomes every org id in the tree, not only the requested org.
            List<Long> periodMemberIdList = reportOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            orgTemplateDim.setMemberScope(periodMemberIdList);
        }
        return reportOrgMemberList;
    }

    /**
     * 科目有汇总时，寻找子科目对应的数据列表
     *
     * @param reportData
     * @param acctSetting
     * @param reportDataList
     * @return
     */
    private List<ReportData> seekCoordOfAcctChild(ReportData reportData, TemplateAccountSetting acctSetting, List<ReportData> reportDataList) {
        // 获取设置中的子节点
        List<TemplateAccountSetting> childrenS = acctSetting.getChildren();
        // No children means nothing to sum; the caller checks for an empty result and then builds
        // no formula.
        if (childrenS == null || childrenS.size() == 0) {
            return null;
        }
        // 遍历获取reportDataList中的数据，并返回
        List<ReportData> coords = new ArrayList<ReportData>(childrenS.size());

        // One entry per child setting, in setting order.
        for (TemplateAccountSetting childAcctSetting : childrenS) {
            Long childAcctMemId = childAcctSetting.getAccountMemId();
            // Finds the row that matches this row except that its subject is the child account.
            ReportData childAcctReportData = findAcctReportData(reportData, childAcctMemId, reportDataList);
            //如果childAcctReportData为空，说明记录有问题
            if (Objects.isNull(childAcctReportData)){
                // A missing child row is logged with the row id and child account, and null is
                // still added to keep positions aligned with children.
                LOGGER.info("计划编制id：{},计划科目id：{}", reportData.getId(), childAcctMemId);      }
            coords.add(childAcctReportData);
        }
        return coords;
    }

    /**
     * Finds the row that matches the given row in everything except the account.
     */
    private ReportData findAcctReportData(ReportData reportData, Long childAcctMemId, List<ReportData> reportDataList) {

        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // Works on a copy so the source row's values stay unchanged.
        List<Object> targetDimValList = new ArrayList<Object>(dimValList);
        // The subject dimension is required; get throws when the row has none.
        int accountIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
        // Replaces the account value in place. For example [P1, A, O1] with child C becomes [P1,
        // C, O1].
        targetDimValList.remove(accountIndex);
        targetDimValList.add(accountIndex, childAcctMemId);
        // Matches on equal length and containment, ignoring order, so a row with values [O1, C,
        // P1] also matches; the first such row wins.
        Optional<ReportData> first = reportDataList.stream()
                .filter(item -> item.getDimValList().size() == targetDimValList.size() && item.getDimValList().containsAll(targetDimValList))
                .findFirst();
        return first.isPresent() ? first.get() : null;
    }


    /**
     * Builds a sum formula: the left value is this row's id, the right side is the child ids
     * joined by plus.
     */
    private Formula getFormula(ReportData leftCalcVal, List<ReportData> dataValList) {
        // 拼接公式
        Formula formula = new Formula();

        // Formula values are named by data id as text.
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();

        // Appends each child id followed by a plus; for ids 11 and 12 the sequence is 11, +, 12,
        // +.
        for (ReportData reportCalcVal : dataValList) {
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(reportCalcVal.getId().toString());
            operator.add(rightVal);

            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }

        // 去掉最后一个
        operator.removeLast();
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 公式转换成dt公式
     *
     * @param
     * @return
     */
    private Formula getFormula(String excelFormula, ReportData leftCalcVal) {
        // 拼接公式
        Formula formula = new Formula();

        // The left value is again the target row's id.
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();

        // Removes "SUM(" and every closing bracket. For example "SUM(11+12)-13" becomes
        // "11+12-13". An opening bracket without SUM is left in place.
        excelFormula = excelFormula.replaceAll("SUM\\(", "");
        excelFormula = excelFormula.replaceAll("\\)", "");

        // Operands and operators are obtained separately: split gives the operands and the matcher
        // returns the signs in order.
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // For "11+12-13" the operands are 11, 12 and 13.
        String[] excelPostArr = p.split(excelFormula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);


        //取出符号列表
        if (excelPostArr.length > 0) {
            // The matcher is advanced once per operand, so it collects up to that many signs, for
            // example + and -.
            for (int count = 0; count < excelPostArr.length; count++) {
                //循环查找匹配的元素并输出位置
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }

        }

        // Alternates operand and sign: 11, +, 12, -, 13; no sign follows the last operand.
        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            operator.add(rightVal);

            if (i < symbolArr.size()) {
                // Maps each sign text to its operator enum.
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }

        }
        // The operator list stays in the order built above, ready for evaluation.
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 将科目公式转化为dt的excel公式
     *
     * @param formula        科目公式
     * @param reportData     对应的公式记录行
     * @param reportDataList 本次单据的数据
     * @return
     */
    private String convertToExcelFunc(String formula, ReportData reportData, List<ReportData> reportDataList) {

        // Splits on '+', '-' or '|' (all three are in the character class) after removing
        // brackets, to find the account items.
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        //取出公式中的科目id，格式是[123578666]+[123563]
        for (String formulaItem : formulaItemArr) {

            // Only items of the exact form "[digits]" are account references; other items stay
            // unchanged.
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                // Strips the square brackets and parses the account id; a value beyond the long
                // range would make valueOf throw.
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                // Looks for the row on this account with the same other dimension values.
                ReportData findReportData = findAcctReportData(reportData, subjectId, reportDataList);
                if (findReportData != null) {
                    // Replaces every occurrence of the item text. For example "[111]+[222]" with
                    // rows 9001 and 9002 becomes "9001+9002"; items without a matching row keep
                    // their bracketed form.
                    formula = formula.replace(formulaItem, findReportData.getId().toString());
                }
            }
        }

        return formula;
    }


    /**
     * Returns the formula text stored on the account's setting.
     */
    private String generateAcctFormula(Long acctId, Map<Long, TemplateAccountSetting> accountSettingMap) {

        String formula = null;

        // Null account or empty map gives null, so the caller builds no formula.
        if (acctId == null) {
            return formula;
        }
        if (accountSettingMap.size() == 0) {
            return formula;
        }

        // The caller only calls this with an account that is a key, so the lookup finds a setting.
        formula = accountSettingMap.get(acctId).getFormula();
        return formula;

    }

    @Override
    public void reBuildReportData(Report report) {
        // The report's data list is modified in place: main-period rows are removed and rebuilt
        // totals are added.
        List<ReportData> reportDataList = report.getReportDataList();
        // A non-null detail period type means the report has child periods beneath its main
        // periods.
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        boolean hasDetailPeriod = detailPeriodType != null;
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        // 获取层级维度成员
        Map<Long, DimMember> detailPeriodMap = periodMemberList.stream()
                .map(DimMember::getAllChildMember)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // 有明细期间时, 将明细期间数据汇总到主期间
        if (hasDetailPeriod) {
            // Holds copies of detail rows moved onto their main period.
            List<ReportData> newReportList = new ArrayList<>();
            // Maps the JSON of a main-period row's value list to that row's id, so each rebuilt
            // total can keep the id of the row it replaces.
            Map<String, Long> mainDataRDId = new HashMap<>(16);
            // 有详细期间的情况
            for (PeriodMember periodMember : periodMemberList) {
                // The template's period dimension is required; get throws when there is none.
                List<TemplateDim> dimList = report.getTemplate().getAllTemplateDim();
                TemplateDim periodDim = dimList.stream().filter(i -> i.getDimType() == DimensionType.PERIOD).findFirst().get();
                List<Long> dimIdList = new ArrayList<>(1);
                dimIdList.add(periodDim.getDimensionId());
                List<Object> dimValList = new ArrayList<>(1);
                dimValList.add(periodMember.getId());
                // 获取该主期间上的数据
                List<ReportData> mainPeriodDataList = report.getReportDataByDimInfo(dimIdList, dimValList, reportDataList);
                // 记录这部分数据的id, 并从原数据中剔除
                mainPeriodDataList.stream().forEach(item -> mainDataRDId.put(JSON.toJSONString(item.getDimValList()), item.getId()));
                // After removal, only detail-period rows and rows without a period dimension
                // remain.
                reportDataList.removeAll(mainPeriodDataList);
            }
            // Each detail row is deep-copied, its id is cleared, and its period value is replaced
            // by its parent's id. For example, a row on week W2 of April becomes a copy on April.
            // The detail rows themselves stay in the list.
            reportDataList.stream().forEach(item -> {
                List<TemplateDim> dimList1 = item.getDimList();
                Optional<TemplateDim> first = dimList1.stream().filter(i -> i.getDimType() == DimensionType.PERIOD).findFirst();
                if (first.isPresent()) {
                    TemplateDim periodDim1 = first.get();
                    int index1 = dimList1.indexOf(periodDim1);
                    List<Object> dimValList1 = item.getDimValList();
                    Object periodId1 = dimValList1.get(index1);
                    DimMember dimMember = detailPeriodMap.get(periodId1);
                    // 获取上级成员
                    Long parentId = dimMember.getParentId();
                    // 生成一份新数据
                    ReportData reportData1 = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(item), ReportData.class);
                    List<Object> newDimValList = reportData1.getDimValList();
                    reportData1.setId(null);
                    newDimValList.remove(index1);
                    newDimValList.add(index1, parentId);
                    newReportList.add(reportData1);
                }
            });
            // 汇总数据
            Map<String, List<ReportData>> dimValMap = newReportList.stream()
                    .collect(Collectors.groupingBy(item -> {
                        List<TemplateDim> dimList1 = item.getDimList();
                        // 按维度id进行排序
                        List<TemplateDim> sortedDimList = dimList1.stream()
                                .sorted(Comparator.comparingLong(TemplateDim::getDimensionId))
                                .collect(Collectors.toList());
                        List<Object> dimValList1 = item.getDimValList();
                        List<String> sortedValList = new ArrayList<>(dimValList1.size());
                        for (TemplateDim templateDim : sortedDimList) {
                            int index1 = dimList1.indexOf(templateDim);
                            Object val = dimValList1.get(index1);
                            if (val == null) {
                                val = "";
                            }
                            sortedValList.add(val.toString());
                        }
                        return String.join("#", sortedValList);
                    }));
            Iterator<Map.Entry<String, List<ReportData>>> iterator = dimValMap.entrySet().iterator();
            List<ReportData> finalNewDataList = new ArrayList<>(0);
            while (iterator.hasNext()) {
                Map.Entry<String, List<ReportData>> next = iterator.next();
                // Each group becomes one main-period total.
                List<ReportData> currReportDataList = next.getValue();
                ReportData needCopeData = currReportDataList.get(0);
                // Plan, actual and locked amounts are summed separately, and nulls are skipped.
                // For example 100, null and 50 give 150.
                BigDecimal reduce = currReportDataList.stream()
                        .filter(item -> item.getPlanAmt() != null)
                        .map(ReportData::getPlanAmt)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal actAmt = currReportDataList.stream()
                        .filter(item -> item.getActAmt() != null)
                        .map(ReportData::getActAmt)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal lockAmt = currReportDataList.stream()
                        .filter(item -> item.getLockAmt() != null)
                        .map(ReportData::getLockAmt)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // The total is a copy of the group's first row carrying the summed amounts.
                ReportData reportData = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(needCopeData), ReportData.class);
                // Reuses the removed main row's id when its value list serialises to the same
                // JSON; otherwise the id is null and the total is a new row.
                Long orgId = mainDataRDId.get(JSON.toJSONString(reportData.getDimValList()));
                reportData.setId(orgId);
                // Rebuilt totals have no grid position, so row and column are reset to zero.
                reportData.setRow(0);
                reportData.setCol(0);
                reportData.setPlanAmt(reduce);
                reportData.setLockAmt(lockAmt);
                reportData.setActAmt(actAmt);
                finalNewDataList.add(reportData);
            }
            // Totals are appended after the remaining detail rows.
            reportDataList.addAll(finalNewDataList);
        }
        // 填补期间版本
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        // 如果是滚动生成的底表, 需要判断其版本
        if (reportPeriodType.isRoll()) {
            // 版本号为此前已生成的包含该期间的同模板同组织单据数 + 1
            Map<Long, Integer> versionMap = new HashMap<>();
            // One count query per main period. It counts earlier reports with the same template
            // copy, the same first company member and a period list that includes this period,
            // whose report period starts before this report's first period.
            for (PeriodMember periodMember : periodMemberList) {
                List<QFilter> qFilterList = new ArrayList<>(4);
                qFilterList.add(new QFilter("templatebak.templateid", "=", report.getTemplate().getCopyId()));
                // Requires a non-empty company member list.
                qFilterList.add(new QFilter("reportorg.id", "=", report.getCompanyMemberList().get(0).getId()));
                qFilterList.add(new QFilter("periodlist.fbasedataid", "=", periodMember.getId()));
                qFilterList.add(new QFilter("reportperiod.startdate", "<", periodMemberList.get(0).getStartDate()));
                // For example, two earlier rolling reports that included May give a count of 2, so
                // May gets version 3.
                int count = TmcDataServiceHelper.count("fpm_report", qFilterList.toArray(new QFilter[0]));
                // 该期间及其下级期间
                List<Long> periodIdList = periodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
                // The version applies to the main period and to all its child periods.
                periodIdList.add(periodMember.getId());
                for (Long periodId : periodIdList) {
                    versionMap.put(periodId, count + 1);
                }
            }
            // Rows whose period id has a computed version take it; others keep their existing
            // version.
            for (int i = 0; i < reportDataList.size(); i++) {
                ReportData reportData = reportDataList.get(i);
                List<TemplateDim> dimList = reportData.getDimList();
                Optional<TemplateDim> periodDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst();
                if (periodDim.isPresent()) {
                    TemplateDim templateDim = periodDim.get();
                    int index = dimList.indexOf(templateDim);
                    List<Object> dimValList = reportData.getDimValList();
                    Object periodId = dimValList.get(index);
                    // Rows on periods outside this report's periods find no version and are left
                    // unchanged.
                    Integer version = versionMap.get(periodId);
                    if (version != null) {
                        reportData.setVersion(version);
                    }
                }
            }
        }
    }


}
