/*
 * Converts a plan adjustment report into an editable view and prepares adjustment records for
 * saving. transfer rebuilds the report template by adding a virtual column dimension with one
 * member per chosen reference index. It then merges current plan data or narrows the subject
 * scope, and replaces every data cell with one cell per reference index that holds the computed
 * reference amount. beforeSave drops zero adjustments and rolls sub-report adjustments into the
 * main report's detail-input subjects. It also removes rows whose subject is not manual or detail
 * input, and totals the main report's adjustments by currency and page dimensions onto the record.
 * The virtMembers map is shared: createTemplate fills it and changeDataBuildByTpl reads it, so
 * those two calls must run in that order.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;

import org.apache.commons.collections.CollectionUtils;

public class PlanChangeService implements IPlanChangeService {
    /**
     * Log entries go under the PlanChangeManageServiceImpl category rather than this class's own
     * name.
     */
    private static Log logger = LogFactory.getLog(PlanChangeManageServiceImpl.class);

    /**
     * Changes changeReport and system in place. createTemplate has to run before
     * changeDataBuildByTpl because it fills virtMembers and appends the ADJUSTDATATYPE column
     * dimension; changeDataBuildByTpl throws KDBizException if that dimension is absent.
     */
    @Override
    public void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader changeHeader) {
        // 模板的变更: 参见: PlanChangeManageService, 主要增加一个参考指标的维度
        Map<String, DimMember> virtMembers = new HashMap<>(16);
        // The returned object is the same template passed in, now changed. virtMembers ends up
        // keyed by each member's number, which is the reference index value formatted as a string.
        ReportTemplate template = createTemplate(changeReport.getTemplate(), changeHeader, virtMembers, system);
        changeReport.setTemplate(template);

        // An unaudited adjustment first merges in the current plan rows and refreshes their lock
        // and actual amounts. An audited one keeps its stored data and only narrows the subject
        // scope to subjects that appear in it.
        if (changeReport.getRecordBillStatus() != BillStatus.AUDITED) {
            // 当前未审核的单据先进行数据补充;
            changeDataBuildByRD(changeReport, report);
        } else {
            // 如果调整单已经是审核的，过滤掉未变更的科目
            removeUnChangeAccount(template, changeReport);
        }
        // 按照模板需要, 增加对应的参考指标的模板参考值的金额：一行+N个参考维度的值是相同的(均计算出模板参考维度配置的参考金额)
        changeDataBuildByTpl(changeReport.getReportDataList(), template, changeHeader, virtMembers);

        System.out.println();
    }

    /**
     * 调整单保存方法
     * @param changeData
     */
    @Override
    public void beforeSave(PlanChangeRecord changeData, Map<FlowType, Set<Long>> subjectFlowMap, FundPlanSystem fundPlanSystem){
        // The first pass leaves the main report untouched, so summaryChildToMain can still find
        // and update its rows. Every sub report is reduced to ReportChangeData rows with a
        // non-null, non-zero current adjustment, so the summing step always reads a usable amount
        // from sub rows.
        filterReportData(changeData, true);
        // 主表科目的调整金额等于汇总所有的子表科目的调整金额
        summaryChildToMain(changeData, fundPlanSystem);
        // The second pass also filters the main report. Main rows whose summed adjustment stayed
        // zero are removed, and so are plain ReportData rows. Afterwards every remaining row is
        // ReportChangeData, which generateAdjustAmtInfoList relies on when it casts each row.
        filterReportData(changeData, false);
        //保存过程中，过滤掉非手工录入和明细录入的数据
        filterNotInputByHands(changeData.getChangeReportList());
        //保存调整金额信息到实体
        fillAdjustAmtInfoList(changeData, subjectFlowMap);
    }

    /**
     * When notFilterMain is true, the report whose id equals the record's main report id is
     * skipped. Every other report gets a new list with only ReportChangeData rows that have a
     * non-zero current adjustment. compareTo ignores scale, so 0.00 counts as zero and is dropped,
     * and a null adjustment is dropped as well.
     */
    private void filterReportData(PlanChangeRecord changeRecord, boolean notFilterMain) {
        List<PlanChangeReport> changeReportList = changeRecord.getChangeReportList();
        for (PlanChangeReport changeReport : changeReportList) {
            if (notFilterMain && Objects.equals(changeReport.getReportId(), changeRecord.getMainReportId())) {
                continue;
            }
            List<ReportData> reportDataList = changeReport.getReportDataList().stream()
                    .filter(ReportChangeData.class::isInstance)
                    .map(reportData -> (ReportChangeData) reportData)
                    .filter(reportChangeData -> Objects.nonNull(reportChangeData.getCurrentAdjustAmt())
                            && reportChangeData.getCurrentAdjustAmt().compareTo(BigDecimal.ZERO) != 0)
                    .collect(Collectors.toList());
            changeReport.setReportDataList(reportDataList);
        }
    }

    /**
     * 创建对应的模板： 将每个参考指标作为虚拟维度的成员加进去
     *
     * @param baseTemplate 基础模板
     * @param changeHeader 头参数
     * @return 新的模板
     */
    private ReportTemplate createTemplate(ReportTemplate baseTemplate,
                                          PlanChangeHeader changeHeader,
                                          Map<String, DimMember> virtMembers,
                                          FundPlanSystem system) {
        logger.info(String.format("ROW DIMS: %s", baseTemplate.getRowDimList()));
        logger.info(String.format("COL DIMS: %s", baseTemplate.getColDimList()));

        // colDimList is the template's own list, so appending the virtual dimension later changes
        // the template directly; the setColDimList call then hands back the same list.
        List<TemplateDim> colDimList = baseTemplate.getColDimList();
        List<TemplateMetric> metrics = baseTemplate.getMetrics();
        // The metric list is emptied in place, so the returned template carries no metrics.
        if (CollectionUtils.isNotEmpty(metrics)) {
            metrics.clear();
        }
        //模板描述改为调整原因
        baseTemplate.setRemarkName("调整原因");
        baseTemplate.setRemarkVisible(true);
        TemplateLayout dimLayout = baseTemplate.getDimLayout();
        //取消列维度合计
        List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
        // Totals are switched off for every layout entry and, below, for every template dimension.
        // This keeps summary cells from sitting between the per-reference-index columns.
        for (TemplateLayout.LayoutInfo layoutInfo : dimLayoutInfoList) {
            layoutInfo.setIncludeSum(false);
        }
        //禁用合计、小计
        List<TemplateDim> allTemplateDim = baseTemplate.getAllTemplateDim();
        for (TemplateDim templateDim : allTemplateDim) {
            templateDim.setIncludeSubSum(false);
            templateDim.setIncludeSum(false);
        }
        // 指定了明细期间时, 期间维度的成员范围限定为这些明细期间
        List<Long> detailPeriods = changeHeader.getDetailPeriods();
        // Only the first PERIOD column dimension is narrowed. If no detail periods are given, its
        // existing member scope stays as it is.
        Optional<TemplateDim> periodOp = colDimList.stream().filter(o -> o.getDimType() == DimensionType.PERIOD).findFirst();
        if (periodOp.isPresent() && EmptyUtil.isNoEmpty(detailPeriods)) {
            TemplateDim templateDim = periodOp.get();
            templateDim.setMemberScope(detailPeriods);
        }

        //按序号升序排序
        List<PlanChangeReferIndex> referIndexS = changeHeader.getReferIndexS();
        // Sorting by sort number uses a new local list, so the header's own list keeps its order.
        // changeDataBuildByTpl later walks the header's list directly.
        referIndexS = referIndexS.stream().sorted((a, b) -> (a.getSortNo() - b.getSortNo())).collect(Collectors.toList());

        logger.info(String.format("模板信息: %s", LoggerPrintHelper.printObjectLoggerByJSON(baseTemplate)));
        logger.info(String.format("调整参考信息: %s", LoggerPrintHelper.printObjectLoggerByJSON(changeHeader)));

        // 加入虚拟维度, 该维度的所有成员都来源于 changeHeader.getReferIndexS() 成员
        if (EmptyUtil.isEmpty(referIndexS)) throw new KDBizException("参考信息为空...");

        // The map is cleared so it holds only the members created by this call.
        virtMembers.clear();
        // This needs at least one column dimension, since get() is called on the result. The
        // virtual dimension sits one level below the deepest column dimension: if the deepest
        // level is 2, it gets level 3.
        Optional<TemplateDim> max = colDimList.stream().max((a, b) -> a.getLevel() - b.getLevel());
        int maxLevel = max.get().getLevel();

        // One id is requested per reference index in a single batch; ids are matched to indices by
        // position.
        long[] memberIds = DB.genLongIds("fpm_member", referIndexS.size());

        List<DimMember> virtualMembers = new ArrayList<>(referIndexS.size());
        List<Long> virtualMemberIds = new ArrayList<>(referIndexS.size());
        for (int index = 0; index < referIndexS.size(); index++) {
            PlanChangeReferIndex referIndex = referIndexS.get(index);

            DimMember virtMember = new DimMember();
            virtMember.setId(memberIds[index]);
            virtualMemberIds.add(memberIds[index]);
            virtMember.setName(referIndex.getName());
            // This number is also the key used in virtMembers, and changeDataBuildByTpl finds each
            // member by passing the reference index value to that map.
            virtMember.setNumber(String.format("%s", referIndex.getValue()));
            // The long number joins the sort number and the value with an underscore, so sort
            // number 3 gives a long number that begins with "3_".
            virtMember.setLongNumber(String.format("%s_%s", referIndex.getSortNo(), referIndex.getValue()));
            virtMember.setMemberType(MemberType.DIM_MEMBER);

            virtualMembers.add(virtMember);
            // If two reference indices share a value, the later member replaces the earlier one in
            // the map, but both stay in the member list.
            virtMembers.put(virtMember.getNumber(), virtMember);
        }

        // The virtual dimension gets a fresh id and is appended to the shared FundPlanSystem
        // dimension list. Each call therefore adds one more such dimension to that system object.
        Dimension virtDim = new Dimension();
        virtDim.setId(DB.genLongId("fpm_dimension"));
        virtDim.setDimType(DimensionType.ADJUSTDATATYPE);
        virtDim.setName("Adjust-Virtual-Dimenssion");
        virtDim.setVisible(true);
        virtDim.setNumber(DimensionType.ADJUSTDATATYPE.getNumber());
        virtDim.setMemberList(virtualMembers);
        system.getDimList().add(virtDim);


        // virtLayout supplies the level and the COL location that the template dimension below
        // copies.
        TemplateLayout.LayoutInfo virtLayout = new TemplateLayout.LayoutInfo();
        virtLayout.setLevel(maxLevel + 1);
        virtLayout.setDimensionId(virtDim.getId());
        virtLayout.setVisible(true);
        virtLayout.setDimLocation(DimLocation.COL);

        TemplateDim virtTempDim = new TemplateDim();
        virtTempDim.setDimensionId(virtDim.getId());
        // The sequence is one past the current number of template dimensions, which places the
        // virtual dimension after all existing ones.
        virtTempDim.setSequence(baseTemplate.getAllTemplateDim().size() + 1);
        virtTempDim.setDimensionName(virtDim.getName());
        virtTempDim.setMemberScope(virtualMemberIds);
        virtTempDim.setVisible(true);
        virtTempDim.setViDim(true);
        DimensionType dimType = virtDim.getDimType();
        virtTempDim.setDimType(dimType);
        virtTempDim.setLocation(virtLayout.getDimLocation());
        virtTempDim.setLevel(virtLayout.getLevel());

        // Appending to the end makes the virtual dimension the last column dimension. Its member
        // scope is exactly the newly generated member ids.
        colDimList.add(virtTempDim);
        baseTemplate.setColDimList(colDimList);
        logger.info(String.format("ROW DIMS: %s", baseTemplate.getRowDimList()));
        logger.info(String.format("COL DIMS: %s", baseTemplate.getColDimList()));
        return baseTemplate;
    }

    /**
     * 当调整单当前不是已审核: 则需要加入最新的业务数据
     *
     * @param changeReport   报表变更单
     * @param report 原预算报表
     */
    @Override
    public void changeDataBuildByRD(PlanChangeReport changeReport, Report report) {
        // Rows in the change report are indexed by the id of the plan row they came from. If two
        // rows share that id, the first wins. Only ReportChangeData rows are indexed, so plain
        // rows already in the list never match.
        List<ReportData> targetPlanDataList = changeReport.getReportDataList();
        List<ReportData> sourceReportDataList = report.getReportDataList();

        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        Map<Long, ReportData> reportDataMap = targetPlanDataList.stream()
                .filter(ReportChangeData.class::isInstance)
                .map(reportData -> (ReportChangeData) reportData)
                .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity(), (a, b) -> a));
        for (ReportData reportData : sourceReportDataList) {
            // 只处理原预算报表第一个期间的数据
            if (CollectionUtils.isEmpty(periodMemberList) || !Objects.equals(periodMemberList.get(0).getId(), reportData.getReportPeriodId())) {
                continue;
            }
            // 如果已经存在则更新锁定金额、实际金额，否则需要加入
            Long id = reportData.getId();
            if (!reportDataMap.containsKey(id)) {
                // 调整单中不存在
                targetPlanDataList.add(reportData);
                continue;
            }
            // 调整金额不变
            ReportData reportChangeData = reportDataMap.get(id);
            // Only lock and actual amounts are refreshed from the plan. Plan, adjustment and
            // adjusted amounts already on the change row are kept.
            reportChangeData.setLockAmt(reportData.getLockAmt());
            reportChangeData.setActAmt(reportData.getActAmt());
        }
    }

    /**
     * 根据模板构造数据: 为每条数据按参考指标生成对应虚拟维度成员的数据，并替换原数据
     *
     * @param planDataList 基础数据
     * @param template     最新转换的模板
     * @param changeHeader 调整参考的信息
     */
    private void changeDataBuildByTpl(List<ReportData> planDataList, ReportTemplate template,
                                      PlanChangeHeader changeHeader, Map<String, DimMember> virtMembers) {
        // 基于这个虚拟维度构造新的数据
        Optional<TemplateDim> virtTempDimOp = template.getColDimList().stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getDimType() == DimensionType.ADJUSTDATATYPE)
                .findAny();
        // The virtual dimension is found by type ADJUSTDATATYPE, so createTemplate must already
        // have run on this template.
        if (!virtTempDimOp.isPresent()) throw new KDBizException("没有创建对应的调整单虚拟维度（没有选择对应的参考指标）");

        List<PlanChangeReferIndex> refers = changeHeader.getReferIndexS();
        // Original cells are gathered here and removed only after all rows are processed. Removing
        // them while the grouped copies are being iterated is not needed, and appending new cells
        // to planDataList is allowed because the loop walks the grouped map, not that list.
        List<ReportData> oldReportDatas = new ArrayList<>(planDataList.size());
        // 通过行列定位：一行的所有组成的不同结构进行排序: 然后进行复制一行, 修改行列位置:
        Map<Integer, List<ReportData>> reportMaps = planDataList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getRow()));

        Set<Map.Entry<Integer, List<ReportData>>> entries = reportMaps.entrySet();
        for (Map.Entry<Integer, List<ReportData>> entry : entries) {
            List<ReportData> reportDatas = entry.getValue()
                    .stream()
                    .filter(Objects::nonNull)
                    .sorted((a, b) -> (a.getCol() - b.getCol()))
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(reportDatas)) continue;

            // The smallest column in the row is the start point for the new cells in detail
            // layout. For cells at columns 4 and 5 with two reference indices, the first cell's
            // copies get columns 4 and 5 and the second cell's copies get 6 and 7.
            int offset = reportDatas.get(0).getCol();
            for (ReportData reportData : reportDatas) {
                // 记录原始数据, 处理完后统一移除
                oldReportDatas.add(reportData);
                // 复制: 为每个模板参考指标创建新的虚拟维度的数据.
                List<TemplateDim> dimList = reportData.getDimList();
                List<Object> dimValList = reportData.getDimValList();
                // Each source cell becomes as many cells as there are reference indices; a row of
                // 3 cells with 4 indices turns into 12 cells.
                for (PlanChangeReferIndex refer : refers) {
                    ReportData virtData = null;
                    if (reportData instanceof ReportChangeData) {
                        virtData = new ReportChangeData();
                        //若空，当做调整单内新增的处理
                        Long originalReportDataId = ((ReportChangeData) reportData).getOriginalReportDataId();
                        // A change cell linked to an existing plan row (non-null, non-zero
                        // original id) is read-only. One with no link is treated as added inside
                        // this adjustment and stays editable.
                        if(originalReportDataId != null && ! originalReportDataId.equals(0L)){
                            virtData.setEditable(false);
                        }else{
                            virtData.setEditable(true);
                        }
                    } else {
                        virtData = new ReportData();
                    }
                    virtData.setVersion(reportData.getVersion());
                    virtData.setReportPeriodId(reportData.getReportPeriodId());
                    virtData.setAmountUnit(reportData.getAmountUnit());
                    // All three amounts start at zero, and then only the plan amount is set to the
                    // reference value. Each virtual cell shows its reference amount through its
                    // plan amount.
                    virtData.setActAmt(BigDecimal.ZERO);
                    virtData.setPlanAmt(BigDecimal.ZERO);
                    virtData.setLockAmt(BigDecimal.ZERO);
                    virtData.setRemark(reportData.getRemark());

                    // 复制虚拟维度
                    List<TemplateDim> virtTempDims = new ArrayList<>(dimList);
                    virtTempDims.add(virtTempDimOp.get());
                    virtData.setDimList(virtTempDims);

                    // 基于复制的维度信息对应的虚拟成员
                    List<Object> virtDimVals = new ArrayList<>(dimValList);
                    // Every reference index must have a member in virtMembers. That holds when the
                    // same header was passed to createTemplate.
                    virtDimVals.add(virtMembers.get(refer.getValue()).getId());
                    virtData.setDimValList(virtDimVals);
                    BigDecimal referAmt = calcReferAmtValue(refer, reportData);
                    virtData.setPlanAmt(referAmt);
                    //明细布局单独设置行列位置
                    if (template.getTemplateType() == TemplateType.DETAIL) {
                        if (!(reportData instanceof ReportChangeData)) {
                            virtData.setRow(reportData.getRow() + 1);
                        } else {
                            virtData.setRow(reportData.getRow());
                        }
                        virtData.setCol(offset++);
                    }
                    planDataList.add(virtData);
                }
            }
        }

        // 移除源数据对象: 直接替换为新的子数据.
        planDataList.removeAll(oldReportDatas);
    }

    /**
     * 计算对应指标参考值的数据内容:
     *
     * @param refer      参考指标对象
     * @param reportData 原预算报表数据行
     * @return 计算的金额
     */
    private BigDecimal calcReferAmtValue(PlanChangeReferIndex refer, ReportData reportData) {
        // 调整金额、调整后预算金额只有调整单数据有，其他数据此参考值为0
        BigDecimal referAmt = BigDecimal.ZERO;
        // A reference index that matches none of the branches returns zero. Adjustment and
        // adjusted plan amounts come only from ReportChangeData; plain rows give zero for them.
        if (PlanChangeReferIndex.CURRENTPLANAMT == refer) {
            referAmt = reportData.getPlanAmt();
        } else if (PlanChangeReferIndex.ADJUSTAMT == refer) {
            if (reportData instanceof ReportChangeData) {
                referAmt = ((ReportChangeData) reportData).getCurrentAdjustAmt();
            }
        } else if (PlanChangeReferIndex.AFTERADJUSTAMT == refer) {
            if (reportData instanceof ReportChangeData) {
                referAmt = ((ReportChangeData) reportData).getAdjustedPlanAmt();
            }
        }
        // 原预算金额
        else if (PlanChangeReferIndex.PLANAMT == refer) {
            referAmt = reportData.getOriginalPlanAmt();
        } else if (PlanChangeReferIndex.LOCKAMT == refer) {
            referAmt = reportData.getLockAmt();
        } else if (PlanChangeReferIndex.REALAMT == refer) {
            referAmt = reportData.getActAmt();
        }
        //可用的要用“调整前的预算金额”
        else if (PlanChangeReferIndex.AVAILABLEAMT == refer) {
            BigDecimal beforeAdjustAmt = reportData.getPlanAmt();
            // Available equals plan minus lock minus actual. For plan 1000, lock 200 and actual
            // 300, the result is 500.
            referAmt = beforeAdjustAmt.subtract(reportData.getLockAmt()).subtract(reportData.getActAmt());
        } else if (PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT == refer) {
            //可用的要用“调整后的预算金额”
            BigDecimal afterAdjustAmt = reportData.getPlanAmt();
            // For change rows the adjusted plan amount is used instead. With adjusted plan 1200
            // and the same lock and actual, the result is 700. Plain rows fall back to the plan
            // amount.
            if(reportData instanceof ReportChangeData){
                afterAdjustAmt = ((ReportChangeData) reportData).getAdjustedPlanAmt();
            }
            referAmt = afterAdjustAmt.subtract(reportData.getLockAmt()).subtract(reportData.getActAmt());
        }
        return referAmt;
    }

    /**
     * 主表科目的调整金额等于汇总所有的子表科目的调整金额
     */
    private void summaryChildToMain(PlanChangeRecord changeData, FundPlanSystem fundPlanSystem) {
        // The main report is the first one whose template is marked as main. Without one, nothing
        // is summed.
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        Optional<PlanChangeReport> first = changeReportList.stream()
                .filter(planChangeReport -> planChangeReport.getTemplate().isMainTable())
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        PlanChangeReport mainReport = first.get();
        for (PlanChangeReport planChangeReport : changeReportList) {
            // Reports are compared by identity, so only the main report object itself is skipped.
            if (mainReport == planChangeReport) {
                continue;
            }
            // 原有子表累加到主表, 新增子表则清零主表对应调整金额
            Set<Long> originalReportIds = new HashSet<>(changeData.getOriginalReportIdList());
            Long reportId = planChangeReport.getReportId();
            // Sub reports that existed in the original record add their adjustments into the main
            // report. Newly added sub reports set the matching main adjustments to zero.
            if (originalReportIds.contains(reportId)) {
                //修改表
                sumSubData(mainReport, planChangeReport,fundPlanSystem);
            } else {
                //新增子表
                subSubData(mainReport, planChangeReport,fundPlanSystem);
            }
        }
    }

    /**
     * Adds the sub report's adjustments into the matching parent cells.
     */
    public FpmOperateResult sumSubData(ReportDataSource parentReport, ReportDataSource subReport,FundPlanSystem fundPlanSystem) {
        return addOrSubSubData(parentReport, subReport, fundPlanSystem, true);
    }

    /**
     * Sets the matching parent cells' adjustment to zero instead of adding to it.
     */
    public FpmOperateResult subSubData(ReportDataSource parentReport, ReportDataSource subReport,FundPlanSystem fundPlanSystem) {
        return addOrSubSubData(parentReport, subReport,  fundPlanSystem, false);
    }

    /**
     * 将子表明细录入科目的调整金额汇总到主表
     *
     * @param parentReport
     * @param subReport
     */
    private FpmOperateResult addOrSubSubData(ReportDataSource parentReport, ReportDataSource subReport,FundPlanSystem fundPlanSystem, boolean isAdd) {
        // Works one subject at a time: only subjects set as detail input with the sub template as
        // their child template are processed. For each sub row, its dimensions are projected onto
        // the parent's dimensions, the parent cell is found or created, and the sub adjustment is
        // summed into it.
        ReportTemplate parentTemplate = parentReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();
        // The parent template must contain a SUBJECTS dimension, since get() is called on the
        // search result.
        TemplateDim subjectTemplateDim = parentTemplate.getAllTemplateDim().stream().filter(item -> DimensionType.SUBJECTS == item.getDimType()).findFirst().get();
        //只汇总明细录入且子模板为当前子表模板的科目
        List<TemplateAccountSetting> needSummarySubjects = parentTemplate.getAccountSettings().stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType() && Objects.equals(item.getChildTemplateId(), subTemplate.getId())).collect(Collectors.toList());
        logger.info(String.format("父表科目属性设置：【%s】",JSON.toJSONString(parentTemplate.getAccountSettings())));
        logger.info(String.format("子表模板id：【%s】",subTemplate.getId()));
        logger.info(String.format("符合条件的科目属性设置：【%s】",JSON.toJSONString(needSummarySubjects)));
        List<Long> subjectDimIdList = Collections.singletonList(subjectTemplateDim.getDimensionId());
        for (TemplateAccountSetting accountSetting : needSummarySubjects) {
            List<Object> subjectDimValList = Collections.singletonList(accountSetting.getAccountMemId());
            // A fresh map per subject records which parent cells have already been reset. Several
            // sub rows mapping to one parent cell then add up instead of overwriting each other.
            HashMap<ReportData, Boolean> handleMap = new HashMap<>(16);
            List<ReportData> currSubjectDataList = subReport.getReportDataByDimInfo(subjectDimIdList, subjectDimValList);
            // If the sub report has no rows for this subject, the parent's first change row for it
            // loses its old adjustment. For adjusted plan 1300 with adjustment 300, the row
            // becomes adjusted plan 1000 with adjustment 0.
            if (CollectionUtils.isEmpty(currSubjectDataList)) {
                //如果在子表中这个科目的编制数据没有，则主表中该科目的调整金额置为0，调整后的预算金额扣除原调整金额
                List<ReportData> reportDataByDimInfo = parentReport.getReportDataByDimInfo(subjectDimIdList, subjectDimValList);
                Optional<ReportData> first = reportDataByDimInfo.stream().filter(ReportChangeData.class::isInstance).findFirst();
                if (first.isPresent()) {
                    ReportChangeData reportData = (ReportChangeData) first.get();
                    BigDecimal currentAdjustAmt = reportData.getCurrentAdjustAmt() == null ? BigDecimal.ZERO : reportData.getCurrentAdjustAmt();
                    reportData.setCurrentAdjustAmt(BigDecimal.ZERO);
                    reportData.setAdjustedPlanAmt(reportData.getAdjustedPlanAmt().subtract(currentAdjustAmt));
                }
                continue;
            }
            logger.info(String.format("子表数据：%s",JSON.toJSONString(currSubjectDataList)));
            ReportHelper.getLoggerInfo(currSubjectDataList, fundPlanSystem);
            for (ReportData reportData : currSubjectDataList) {
                // Only sub rows that are ReportChangeData carry an adjustment, so other rows are
                // skipped.
                if (!ReportChangeData.class.isInstance(reportData)) {
                    logger.info("子表编制数据：{}，不是调整数据", reportData);
                    continue;
                }
                ReportChangeData subReportChangeData = (ReportChangeData) reportData;
                List<TemplateDim> currDimList = subReportChangeData.getDimList();
                List<Object> currDimValList = subReportChangeData.getDimValList();
                if (needSkip(subReport, currDimList, currDimValList)) {
                    continue;
                }
                //这里会过滤掉主表中没有的维度和明细维度
                List<TemplateDim> currMainDimList = new ArrayList<>(5);
                List<Object> currMainDimValList = new ArrayList<>(5);
                // The sub row's dimensions are reduced to those the parent template also has,
                // leaving out DETAILDIM, so the lookup below uses only dimensions the parent can
                // match.
                fillMainDim(parentTemplate, currDimList, currDimValList, currMainDimList, currMainDimValList);
                List<Long> currDimIdList = currMainDimList.stream().map(item -> item.getDimensionId()).collect(Collectors.toList());
                List<ReportData> parentReportDataList = parentReport.getReportDataByDimInfo(currDimIdList, currMainDimValList);
                logger.info(String.format("父表库中对应的数据：%s",JSON.toJSONString(parentReportDataList)));
                if (CollectionUtils.isEmpty(parentReportDataList)) {
                    logger.info("子表维度：{}，维度值:{}，在父表中没有对应维度的编制数据", currDimIdList, currMainDimValList);
                    continue;
                }
                Optional<ReportData> first = parentReportDataList.stream().filter(ReportChangeData.class::isInstance).findFirst();
                // An existing change row in the parent is preferred; otherwise the first matching
                // plan row is used as the base for a new change row.
                ReportData parentRD = first.isPresent() ? first.get() : parentReportDataList.get(0);
                ReportChangeData parentReportChangeData = createNewReportChangeDataIfNeed(parentRD, parentReport);
                ReportHelper.getLoggerInfo(Collections.singletonList(parentReportChangeData), fundPlanSystem);
                // Null is returned only when the parent is not a PlanChangeReport; in that case
                // nothing is summed.
                if (Objects.isNull(parentReportChangeData)) {
                    logger.info("子表不是调整单");
                    continue;
                }
                logger.info(String.format("父表数据：%s",JSON.toJSONString(parentRD)));
                //同一主表数据被多次汇总时，通过handleMap累加而不是覆盖
                summaryToMainReportChangeData(parentReportChangeData, subReportChangeData, handleMap, isAdd);
            }
        }
        return FpmOperateResult.success();
    }


    /**
     * The first time a parent cell is seen, its stored adjustment is discarded and counting starts
     * from zero. For a stale parent adjustment of 50 and sub rows of 100 and 30, the result is 100
     * and then 130, and the adjusted plan becomes plan plus 130. When isAdd is false, the
     * adjustment is always zero and the adjusted plan equals the plan.
     */
    private void summaryToMainReportChangeData(ReportChangeData parentReportChangeData, ReportChangeData subReportChangeData
            , HashMap<ReportData, Boolean> handleMap, boolean isAdd) {
        BigDecimal currentAdjustAmt = parentReportChangeData.getCurrentAdjustAmt();
        if (!handleMap.getOrDefault(parentReportChangeData, Boolean.FALSE)) {
            currentAdjustAmt = BigDecimal.ZERO;
        }
        currentAdjustAmt = currentAdjustAmt == null ? BigDecimal.ZERO : currentAdjustAmt;
        BigDecimal subActAmount = subReportChangeData.getCurrentAdjustAmt();
        currentAdjustAmt = isAdd ? currentAdjustAmt.add(subActAmount) : BigDecimal.ZERO;
        parentReportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
        BigDecimal planAmt = parentReportChangeData.getPlanAmt() == null ? BigDecimal.ZERO : parentReportChangeData.getPlanAmt();
        parentReportChangeData.setAdjustedPlanAmt(planAmt.add(currentAdjustAmt));
        handleMap.put(parentReportChangeData, true);
    }

    /**
     * Returns null for a parent that is not an adjustment report, and the row itself if it is
     * already change data. Otherwise it builds a change row from the plan row with version 1,
     * copying dimensions and amounts and linking the original report and row ids.
     */
    private ReportChangeData createNewReportChangeDataIfNeed(ReportData parentRD, ReportDataSource parentReport) {
        if(!PlanChangeReport.class.isInstance(parentReport)){
            logger.info("不是调整表，不创建新的ReportChangeData");
            return null;
        }
        if (ReportChangeData.class.isInstance(parentRD)) {
            logger.info("父表的中存在相同维度的调整编制数据:{}",JSON.toJSONString(parentRD));
            return (ReportChangeData) parentRD;
        }
        logger.info("父表中不存在相同维度的调整编制数据，基于父表的编制数据：{}创建调整编制数据",JSON.toJSONString(parentRD));
        PlanChangeReport planChangeReport = (PlanChangeReport)parentReport;
        ReportChangeData reportChangeData = new ReportChangeData();
        ReportTemplate template = planChangeReport.getTemplate();
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(planChangeReport.getReportId());
        reportChangeData.setDimList(parentRD.getDimList());
        reportChangeData.setDimValList(parentRD.getDimValList());
        reportChangeData.setReportPeriodId(planChangeReport.getReportPeriodId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());
        reportChangeData.setOriginalReportId(parentRD.getReportId());
        reportChangeData.setOriginalReportDataId(parentRD.getId());
        reportChangeData.setPlanAmt(parentRD.getPlanAmt());
        reportChangeData.setLockAmt(parentRD.getLockAmt());
        reportChangeData.setActAmt(parentRD.getActAmt());
        reportChangeData.setOriginalPlanAmt(parentRD.getOriginalPlanAmt());

        // The new row is added to the parent's data list, so later lookups for the same dimensions
        // find it rather than building another one. If its adjustment stays zero, the second
        // filter pass in beforeSave removes it.
        planChangeReport.getReportDataList().add(reportChangeData);
        return reportChangeData;
    }

    /**
     * Dimensions are matched against the parent template by dimension id. Each kept dimension's
     * value is taken from the same index, so the output lists stay aligned.
     */
    private void fillMainDim(ReportTemplate parentTemplate, List<TemplateDim> currDimList, List<Object> currDimValList
            , List<TemplateDim> currMainDimList, List<Object> currMainDimValList) {
        for (int i = 0; i < currDimList.size(); i++) {
            TemplateDim templateDim = currDimList.get(i);
            List<TemplateDim> allTemplateDim = parentTemplate.getAllTemplateDim();
            if (allTemplateDim.stream().filter(item -> item.getDimensionId().equals(templateDim.getDimensionId())).findFirst().isPresent() && DimensionType.DETAILDIM != templateDim.getDimType()) {
                currMainDimList.add(templateDim);
                currMainDimValList.add(currDimValList.get(i));
            }
        }

    }

    /**
     * Returns true to skip a row that has no period dimension. When the sub report's period type
     * has a detail period type, a row is also skipped if its period value is one of the sub
     * report's own period members. All other rows are summed.
     */
    private boolean needSkip(ReportDataSource subReport, List<TemplateDim> currDimList, List<Object> currDimValList) {
        boolean hasPeriod = currDimList.stream().anyMatch(item -> item.getDimType() == DimensionType.PERIOD);
        if (!hasPeriod) {
            return true;
        }
        boolean subHasDetailPeriod = subReport.getReportPeriodType().getDetailPeriodType() != null;
        if (subHasDetailPeriod) {
            TemplateDim perDim = currDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            Object periodId = currDimValList.get(currDimList.indexOf(perDim));
            List<PeriodMember> periodMemberList = subReport.getPeriodMemberList();
            List<Long> periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            if (periDimValList.contains(periodId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存过程中，过滤掉非手工录入和明细录入的数据
     *
     * @param changeReportList
     */
    private void filterNotInputByHands(List<PlanChangeReport> changeReportList) {

        // Detail templates are left whole. For other templates, each row's subject is looked up in
        // the account settings, keeping the first setting if a subject appears twice. Rows are
        // kept only when that setting is manual input or detail input; rows whose subject has no
        // setting are removed.
        for (PlanChangeReport planChangeReport : changeReportList) {
            ReportTemplate template = planChangeReport.getTemplate();
            //明细表不用过滤
            if (template.getTemplateType() == TemplateType.DETAIL) {
                continue;
            }
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            Map<Long, TemplateAccountSetting> accountSettingMap = accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
            List<ReportData> reportDataList = planChangeReport.getReportDataList();
            List<ReportData> notInoutByHands = new ArrayList<>(16);
            Set<ReportInputType> needSave = new HashSet<>();
            needSave.add(ReportInputType.MANUAL_INPUT);
            needSave.add(ReportInputType.DETAIL_INPUT);
            for (ReportData reportData : reportDataList) {
                Long dimValByDimType = (Long) reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                TemplateAccountSetting templateAccountSetting = accountSettingMap.get(dimValByDimType);
                //删除所有不需要保存的数据
                if (Objects.isNull(templateAccountSetting) || !needSave.contains(templateAccountSetting.getInputType())) {
                    notInoutByHands.add(reportData);
                }
            }
            reportDataList.removeAll(notInoutByHands);
        }

    }

    /**
     * Only the main report is totalled, since sub adjustments have already been summed into it.
     * Entries with equal combination keys are merged into one entry that takes the amount unit of
     * the first. If there is no main report, the record's list is left unchanged.
     */
    public void fillAdjustAmtInfoList(PlanChangeRecord planChangeRecord, Map<FlowType, Set<Long>> subjectFlowMap) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        Optional<PlanChangeReport> first = changeReportList.stream()
                .filter(planChangeReport -> planChangeReport.getTemplate().isMainTable())
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        PlanChangeReport planChangeReport = first.get();
        // 只对主表进行查询操作，所有子表合计到主表
        List<AdjustAmtInfo> adjustAmtInfoList = generateAdjustAmtInfoList(planChangeReport, subjectFlowMap, planChangeRecord);

        // 对确定好的合计行进行合计
        Map<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>>
                combinationKeyListMap = adjustAmtInfoList.stream().collect(Collectors.groupingBy(AdjustAmtInfo::getCombinationKey));
        List<AdjustAmtInfo> adjustAmtInfos = new ArrayList<>(combinationKeyListMap.size());
        Set<Map.Entry<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>>> entries = combinationKeyListMap.entrySet();
        for (Map.Entry<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>> entry : entries) {
            List<AdjustAmtInfo> amtInfos = entry.getValue();
            if (CollectionUtils.isEmpty(amtInfos)) {
                continue;
            }
            AdjustAmtInfo amtInfo = new AdjustAmtInfo(entry.getKey(), amtInfos.get(0).getAmountUnit());
            for (AdjustAmtInfo adjustAmtInfo : amtInfos) {
                amtInfo.addAdjustAmtInfo(adjustAmtInfo);
            }
            adjustAmtInfos.add(amtInfo);
        }

        planChangeRecord.setAdjustAmtInfoList(adjustAmtInfos);

    }

    /**
     * Returns an empty list when the report has no rows or no subject flow classification is
     * given. Every row is cast to ReportChangeData, which holds after beforeSave's second filter
     * pass.
     */
    public List<AdjustAmtInfo> generateAdjustAmtInfoList(PlanChangeReport planChangeReport, Map<FlowType, Set<Long>> subjectFlowMap, PlanChangeRecord planChangeRecord) {
        ReportTemplate template = planChangeReport.getTemplate();
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        if (CollectionUtils.isEmpty(reportDataList)) {
            return Collections.emptyList();
        }
        if (Objects.isNull(subjectFlowMap) || subjectFlowMap.isEmpty()) {
            return Collections.emptyList();
        }
        //分页维度最多处理两个
        List<Long> pageList = new ArrayList<>(2);
        List<TemplateDim> pageDimList = template.getPageDimList();
        Set<Long> pageDimIds = pageDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        List<AdjustAmtInfo> adjustAmtInfoList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            BigDecimal currentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
            // Rows whose adjustment EmptyUtil reports as empty add nothing.
            if (EmptyUtil.isEmpty(currentAdjustAmt)) {
                continue;
            }
            List<TemplateDim> dimList = reportChangeData.getDimList();
            Long currencyId = (Long) reportChangeData.getDimValByDimType(DimensionType.CURRENCY, null);
            Long subjectId = (Long) reportChangeData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // The subject must belong to one of the flow sets, otherwise getSubjectFlow throws
            // KDBizException.
            FlowType flowType = getSubjectFlow(subjectId, subjectFlowMap);
            // Every row adds a currency-level entry keyed by currency with two zero page ids, so
            // each currency gets an overall total after grouping.
            AdjustAmtInfo adjustAmtInfoSum = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, 0L, 0L), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfoSum, currentAdjustAmt);
            adjustAmtInfoList.add(adjustAmtInfoSum);
            // Page values are collected per row in the row's dimension order. The first page
            // dimension fills the record's first page dimension type if it is blank, and the
            // second fills the second type. For a row in currency C with company X and period P as
            // page dimensions, flow OUT and adjustment 100, two entries result: (C,0,0) and
            // (C,X,P), each with 100 outflow.
            pageList.clear();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (candidate(templateDim, pageDimIds)) {
                    if (pageList.isEmpty() && StringUtils.isBlank(planChangeRecord.getPageDimensionType1())) {
                        planChangeRecord.setPageDimensionType1(templateDim.getDimType().getNumber());
                    }
                    if (!pageList.isEmpty() && StringUtils.isBlank(planChangeRecord.getPageDimensionType2())) {
                        planChangeRecord.setPageDimensionType2(templateDim.getDimType().getNumber());
                    }
                    pageList.add((Long) reportChangeData.getDimValByDimType(templateDim.getDimType(), null));
                }
            }

            generateAdjustAmtInfoForPageList(adjustAmtInfoList, reportChangeData, pageList, currencyId, flowType);
        }
        return adjustAmtInfoList;
    }

    /**
     * Only one or two page values produce an entry; with none, or with three or more, only the
     * currency-level entry from the caller remains.
     */
    private void generateAdjustAmtInfoForPageList(List<AdjustAmtInfo> adjustAmtInfoList, ReportChangeData reportChangeData, List<Long> pageList, Long currencyId, FlowType flowType) {
        if (pageList.isEmpty()) {
            return;
        }
        if (pageList.size() == 1) {
            AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageList.get(0)), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfo, reportChangeData.getCurrentAdjustAmt());
            adjustAmtInfoList.add(adjustAmtInfo);
            return;
        }
        if (pageList.size() == 2) {
            AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageList.get(0), pageList.get(1)), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfo, reportChangeData.getCurrentAdjustAmt());
            adjustAmtInfoList.add(adjustAmtInfo);
        }
    }

    /**
     * The adjustment goes into the inflow, outflow or balance total by flow type; any other type
     * leaves all three unset.
     */
    private static void setAmtByFlowType(FlowType flowType, AdjustAmtInfo adjustAmtInfo, BigDecimal currentAdjustAmt) {
        switch (flowType) {
            case IN:
                adjustAmtInfo.setAdjustSumAmtIn(currentAdjustAmt);
                break;
            case OUT:
                adjustAmtInfo.setAdjustSumAmtOut(currentAdjustAmt);
                break;
            case BALANCE:
                adjustAmtInfo.setAdjustSumAmtBal(currentAdjustAmt);
                break;
            default:
                break;
        }
    }


    /**
     * Sets are checked in the map's iteration order, and the first one containing the subject
     * decides the flow type.
     */
    private static FlowType getSubjectFlow(Long subjectId, Map<FlowType, Set<Long>> subjectFlowMap) {
        Set<Map.Entry<FlowType, Set<Long>>> entries = subjectFlowMap.entrySet();
        for (Map.Entry<FlowType, Set<Long>> entry : entries) {
            Set<Long> subjectIds = entry.getValue();
            if(subjectIds.contains(subjectId)){
                return entry.getKey();
            }
        }
        throw new KDBizException("");
    }

    /**
     * A dimension counts as a page value only if it is one of the template's page dimensions and
     * its type is settlement type, period or company.
     */
    private boolean candidate(TemplateDim templateDim, Set<Long> pageDimIdSet) {
        Long dimensionId = templateDim.getDimensionId();
        if (!pageDimIdSet.contains(dimensionId)) {
            return false;
        }
        switch (templateDim.getDimType()) {
            case SETTLEMENT_TYPE:
            case PERIOD:
            case COMPANY:
                return true;
            default:
                return false;
        }
    }

    /**
     * The subject dimension's scope is reduced to subjects that appear in the report's data,
     * keeping the scope's order. A subject in scope with no data row disappears from the template.
     * The template must contain a SUBJECTS dimension.
     */
    private void removeUnChangeAccount(ReportTemplate template, PlanChangeReport changeReport) {
        List<ReportData> reportDataList = changeReport.getReportDataList();
        Set<Object> subjectIdSet = reportDataList.stream().map(item -> item.getDimValByDimType(DimensionType.SUBJECTS, null)).collect(Collectors.toSet());
        TemplateDim templateDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<Long> finalMemberScope = templateDim.getMemberScope().stream().filter(item -> subjectIdSet.contains(item)).collect(Collectors.toList());
        templateDim.setMemberScope(finalMemberScope);
    }
}
