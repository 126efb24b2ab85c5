/*
 * Handles plan adjustment records for fund plan reports. `create` builds a record from the
 * main-table report among the chosen ones and marks those reports as changing in one transaction.
 * The `load` methods fetch a record and fill its change reports from the original reports. `save`
 * first collects the system's subject ids by flow type for the domain service. `audit` writes
 * adjusted amounts back into the original reports, appends new rows, reruns formulas on fixed
 * sub-reports and then the main report, and stores every report as changed.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 计划调整单
 */
public class PlanChangeBizServiceImpl implements IPlanChangeBizService {
    private static Log logger = LogFactory.getLog(PlanChangeBizServiceImpl.class);
    private IPlanChangeRepository repository = new PlanChangeRepository();
    private IReportRepository reportRepository;
    private IDimensionRepository dimensionRepository;
    private IReportService reportService;
    private IPlanChangeService service = new PlanChangeService();

    public PlanChangeBizServiceImpl() {
        this.reportRepository = new ReportRepository();
        this.reportService = new ReportService();
        this.dimensionRepository = new DimensionRepository();
    }

    /**
     * Returns an error, and saves nothing, when no loaded report has a main-table template.
     * Otherwise the record takes system, organisation, period type and period from the first
     * company and period members of that main report, so those lists must not be empty.
     */
    @Override
    public FpmOperateResult<Long> create(Set<Long> reportIdS) {
        logger.info(String.format("创建调整单，reportIdS:【%s】",JSON.toJSONString(reportIdS)));
        PlanChangeRecord record=new PlanChangeRecord();
        ReportNeedPropDTO needPropDTO = new ReportNeedPropDTO();
        needPropDTO.setNeedReportPeriodType(true);
        needPropDTO.setNeedPeriodMember(true);
        needPropDTO.setNeedSystemId(true);
        needPropDTO.setNeedCompanyMember(true);

        List<Report> reports = reportRepository.loadSimpleReport(reportIdS, needPropDTO);
        Optional<Report> first = reports.stream().filter(item -> item.getTemplate().isMainTable()).findFirst();
        if(!first.isPresent()){
            return FpmOperateResult.error(ResManager.loadKDString("所调整报表中未找到主表。","PlanChangeBizServiceImpl_0","tmc-fpm-business",new Object[0]));
        }
        Report mainReport = first.get();
        record.setSystemId(mainReport.getSystemId());
        record.setReportOrg(((OrgMember) mainReport.getCompanyMemberList().get(0)).getId());
        record.setReportType(((PeriodMember) mainReport.getPeriodMemberList().get(0)).getPeriodTypeId());
        record.setReportPeriod(((PeriodMember) mainReport.getPeriodMemberList().get(0)).getId());
        // The id list copies the requested set, not the ids of the reports that were actually
        // loaded.
        record.setOriginalReportIdList(new ArrayList<>(reportIdS));
        record.setAdjustType(AdjustType.AMOUNT_ADDITIONAL);
        record.setApplyDate(new Date());
        record.setMainReportId(mainReport.getId());
        record.setAmountUnit(mainReport.getTemplate().getAmountUnit());
        Long recordId = 0L;
        // The record save and the CHANGING status update share one required transaction. Any
        // exception marks it for rollback, so neither change persists, and the exception message
        // becomes the error result.
        try (TXHandle txHandle = TX.required()) {
            try {
                recordId = repository.save(record);
                reportRepository.updateBaseInfo(
                        reports.stream().map(report -> new ReportUpdateDTO(report.getId(), ReportPlanChangeStatus.CHANGING)).collect(Collectors.toList())
                );
            }catch (Exception e){
                txHandle.markRollback();
                logger.error("创建调整单异常",e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success(recordId);
    }

    @Override
    public PlanChangeRecord load(Long id) {
        // Afterwards each change report of the record is filled with data built from its original
        // report.
        PlanChangeRecord load = repository.load(id);
        populateReportDataList(Collections.singleton(load));
        return load;
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId, FundPlanSystem system, PlanChangeHeader changeHeader) {
        // The record is loaded for this one report. The matching change report is found by id
        // comparison, and `get()` throws `NoSuchElementException` if none matches. `transfer` then
        // maps the loaded report into it using the given system and header.
        PlanChangeRecord changeRecord = repository.load(id, reportId);
        Report report = reportRepository.loadReport(reportId);
        PlanChangeReport changeReport = changeRecord.getChangeReportList().stream().filter(o -> o.getReportId().compareTo(reportId) == 0).findAny().get();
        service.transfer(report, changeReport, system, changeHeader);
        return changeRecord;
    }

    /**
     * 保存计划调整单
     * @param changeData
     */
    @Override
    public void save(PlanChangeRecord changeData) {
        Map<FlowType, Set<Long>> subjectFlowMap = new HashMap<>(8);
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        // The record must contain a main-table change report, otherwise `get()` throws. Its
        // template's system id selects the fund plan system.
        PlanChangeReport changeReport = changeReportList.stream().filter(planChangeReport -> planChangeReport.getTemplate().isMainTable())
                .findFirst().get();

        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(changeReport.getTemplate().getSystemId());
        // The map is always empty here, so it is filled from the system's subjects dimension
        // whenever the main template has a subjects dimension.
        fillSubjectFlowMapIfEmpty(changeReport.getTemplate(), subjectFlowMap, fundPlanSystem);

        // 处理一些保存之前需要做的事情
        service.beforeSave(changeData, subjectFlowMap, fundPlanSystem);

        repository.save(changeData);
    }

    /**
     * 1. 审核后,重新跑公式, 转一维
     * 2. 更新调整后的计划金额
     * @param id
     * @return
     */
    @Override
    public FpmOperateResult<Void> audit(Long id) {
        logger.info(String.format("计划调整审核，id:【%s】",id));
        // 1. 加载调整单
        PlanChangeRecord changeData = repository.load(id);
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        // Change rows are split in two. Rows with a non-null, non-zero original data id overwrite
        // existing report data. Rows with a null or 0 id are new and are grouped by original
        // report id. `toMap` throws `IllegalStateException` if two rows share one original data
        // id.
        Set<Long> reportIdS = changeReportList.stream().map(PlanChangeReport::getReportId).collect(Collectors.toSet());
        // 2. 加载操作的报表
        List<Report> reportList = reportRepository.loadReport(reportIdS);
        // 3. 把调整后的金额写会原报表
        // 原始的数据map
        Map<Long, ReportChangeData> changeDataMap = changeReportList.stream().map(PlanChangeReport::getReportDataList)
                .flatMap(Collection::stream)
                .map(item -> ((ReportChangeData) item))
                // key为原始的报表数据id,且值不为0
                .filter(item -> item.getOriginalReportDataId() != null
                        && !item.getOriginalReportDataId().equals(0L))
                .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity()));
        //新增报表数据map
        Map<Long/*报表id*/, List<ReportChangeData>> changeDataNewMap = changeReportList.stream().map(PlanChangeReport::getReportDataList)
                .flatMap(Collection::stream)
                .map(item -> ((ReportChangeData) item))
                .filter(item -> item.getOriginalReportDataId() == null
                        || item.getOriginalReportDataId().equals(0L))
                .collect(Collectors.groupingBy(ReportChangeData::getOriginalReportId));

        // These are report data ids, not report ids. They select the data to overwrite and later
        // mark the changed cells for formula calculation.
        Set<Long> orgReportIdList = changeDataMap.keySet();
        List<ReportData> reportDataList = reportList.stream().map(Report::getReportDataList)
                .flatMap(Collection::stream)
                .filter(item -> orgReportIdList.contains(item.getId()))
                .collect(Collectors.toList());
        // The lookup always finds an entry, because the list was filtered by this map's key set.
        reportDataList.stream().forEach(reportData -> {
            ReportChangeData planChangeData = changeDataMap.get(reportData.getId());
            reportData.setPlanAmt(planChangeData.getAdjustedPlanAmt());
        });

        // New rows are appended to their report. Only detail templates get their rows and columns
        // remapped first; other templates take the rows as they are.
        for (Report report : reportList) {
            if(changeDataNewMap.containsKey(report.getId())){
                //新增行
                List<ReportChangeData> reportChangeDataList = changeDataNewMap.get(report.getId());
                //如果是新增明细表
                if(report.getTemplate().getTemplateType() == TemplateType.DETAIL){
                    //组装新增维度信息
                    Map<Object,Integer> dimValAndColMap=new HashMap<>(16);
                    List<TemplateDim> colDimList = report.getTemplate().getColDimList();
                    Pair<TemplateDim,Map<Object,Integer>> colPair;
                    //如果存在展开的维度
                    Optional<TemplateDim> expandOpt = colDimList.stream()
                            .filter(TemplateDim::isExpand)
                            .findFirst();
                    // With an expanded column dimension, each member in its scope gets a
                    // consecutive column starting at the dimension's sequence. For example,
                    // sequence 3 with scope [a, b, c] gives a→3, b→4, c→5.
                    if(expandOpt.isPresent()){
                        TemplateDim templateDim = expandOpt.get();
                        int sequence = templateDim.getSequence();
                        List<Long> memberScope = templateDim.getMemberScope();
                        for(Long memberId : memberScope ){
                            dimValAndColMap.put(memberId, sequence++);
                        }
                        colPair=Pair.of(templateDim, dimValAndColMap);
                    }else{
                        //否则,找到计划金额维度
                        Optional<TemplateDim> planAmtOpt = colDimList.stream().filter(item -> item.getDetailDimType()
                                == DetailDimType.PLAN_AMOUNT).findFirst();
                        // Without an expanded dimension, a plan-amount dimension is required, else
                        // an error is returned before anything is saved. The map then holds only
                        // sequence→sequence.
                        if(!planAmtOpt.isPresent()){
                            return FpmOperateResult.error(ResManager.loadKDString("明细表维度信息异常，不存在计划金额维度。","PlanChangeBizServiceImpl_1","tmc-fpm-business",new Object[0]));
                        }
                        TemplateDim planAmtDim = planAmtOpt.get();
                        int sequence = planAmtDim.getSequence();
                        dimValAndColMap.put(sequence,sequence);
                        colPair=Pair.of(planAmtDim, dimValAndColMap);
                    }
                    // Each new row's row index is reduced by one, and both its plan amount and its
                    // original plan amount are set to the adjusted amount.
                    reportChangeDataList.stream().forEach(item -> {
                        item.setRow(item.getRow() - 1);
                        // For a plan-amount dimension, every row goes to the single column held in
                        // the map. Otherwise the column is looked up by the row's value for that
                        // dimension.
                        if(colPair.getLeft().getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                            Map<Object, Integer> right = colPair.getRight();
                            Map.Entry<Object, Integer> next = right.entrySet().iterator().next();
                            item.setCol(next.getValue());
                        }else{
                            Object dimVal = item.getDimValByDimType(colPair.getLeft().getDimType(), colPair.getLeft().getDetailDimType());
                            item.setCol(colPair.getRight().get(dimVal));
                        }
                        item.setPlanAmt(item.getAdjustedPlanAmt());
                        item.setOriginalPlanAmt(item.getAdjustedPlanAmt());
                    });
                }

                report.getReportDataList().addAll(reportChangeDataList);
            }
        }
        // 5. 重新跑公式, 把新的值保存到数据库
        Report mainReport = reportList.stream().filter(item -> item.getTemplate().isMainTable()).findFirst().get();
        List<Report> subReportList = reportList.stream().filter(item -> !item.getTemplate().isMainTable()).collect(Collectors.toList());
        // Only FIXED sub-reports are recalculated, and they run before the main report. The first
        // failure returns its error before `updateReport`, so the in-memory changes are not
        // stored.
        for (Report subReport : subReportList) {
            if (TemplateType.FIXED.equals(subReport.getTemplate().getTemplateType())) {
                FpmOperateResult<Void> calcHandle = formulaCalcHandle(subReport, orgReportIdList);
                if(!calcHandle.isSuccess()){
                    return calcHandle;
                }
            }
        }
        FpmOperateResult<Void> mainCalcHandleResult = formulaCalcHandle(mainReport, orgReportIdList);
        if (!mainCalcHandleResult.isSuccess()) {
            return mainCalcHandleResult;
        }
        // Every report is rebuilt and flagged CHANGED, then all of them are stored in one call.
        for(Report report:reportList){
            this.reportService.reBuildReportData(report);
            report.setChangeStatus(ReportPlanChangeStatus.CHANGED);
        }
        reportRepository.updateReport(reportList);
        return FpmOperateResult.success();
    }

    /**
     * Passes only the data whose ids are in the changed set to the formula calculation. It then
     * copies each returned plan amount onto the report's data with the same id. On failure it logs
     * and returns the message list as JSON. `toMap` throws if two report data share an id.
     */
    private FpmOperateResult<Void> formulaCalcHandle(Report report, Set<Long> orgReportIdList) {
        List<ReportData> reportDataList = report.getReportDataList();
        List<ReportData> updatedDataS = reportDataList.stream().filter(item -> orgReportIdList.contains(item.getId())).collect(Collectors.toList());
        Map<Long, ReportData> subReportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        FpmOperateResult<List<ReportData>> calcFormulaData = reportService.calcFormulaData(report, updatedDataS);
        if (calcFormulaData.isSuccess()) {
            List<ReportData> needUpdatedDataS = calcFormulaData.getData();
            for (ReportData needUpdatedData : needUpdatedDataS) {
                ReportData reportData = subReportDataMap.get(needUpdatedData.getId());
                reportData.setPlanAmt(needUpdatedData.getPlanAmt());
            }
            return FpmOperateResult.success();
        } else {
            logger.error(String.format("公式计算异常,%s,%s", report.getName(),JSON.toJSONString(calcFormulaData.getMessageList())));
            return FpmOperateResult.error(JSON.toJSONString(calcFormulaData.getMessageList()));
        }
    }

    /**
     * 填充一维数据
     * @param records 调整单
     */
    private void populateReportDataList(Collection<PlanChangeRecord> records) {
        // Original report ids from all records are gathered and loaded in one call. Each change
        // report is then built from the report with its id, and the report passed is null if that
        // id was not loaded.
        Set<Long> reportIds = records.stream()
                .flatMap(record -> record.getOriginalReportIdList().stream())
                .collect(Collectors.toSet());
        List<Report> reports = reportRepository.loadReport(reportIds);
        Map<Long, Report> reportMap = reports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity()));
        for(PlanChangeRecord record:records){
            List<PlanChangeReport> changeReportList = record.getChangeReportList();
            for(PlanChangeReport planChangeReport:changeReportList){
                service.changeDataBuildByRD(planChangeReport, reportMap.get(planChangeReport.getReportId()));
            }
        }
    }

    /**
     * 如果subjectFlowMap无数据, 从系统中获取科目的所有内容
     * @param template
     * @param subjectFlowMap
     * @param fundPlanSystem
     */
    private void fillSubjectFlowMapIfEmpty(ReportTemplate template, Map<FlowType, Set<Long>> subjectFlowMap, FundPlanSystem fundPlanSystem) {
        // Leaves the map unchanged when it is null or already filled, when the template is null or
        // has no dimensions, or when the template has no subjects dimension.
        if (Objects.isNull(subjectFlowMap)) {
            return;
        }

        if (!subjectFlowMap.isEmpty()) {
            // 如果不是空, 有内容, 直接结束
            return;
        }

        if (Objects.isNull(template)) {
            return;
        }


        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        if (CollectionUtils.isEmpty(allTemplateDim)) {
            return;
        }

        Optional<TemplateDim> first = allTemplateDim.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
        if (!first.isPresent()) {
            return;
        }
        // Reads every member of the system's main subjects dimension, not only those used by the
        // template.
        List<DimMember> allDimMemberList = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS).getMemberList();
        fillSubjectFlowMap(subjectFlowMap, allDimMemberList);
    }

    /**
     * 填充流向科目映射关系
     * @param subjectFlowMap
     * @param allDimMemberList
     */
    private void fillSubjectFlowMap(Map<FlowType, Set<Long>> subjectFlowMap, List<DimMember> allDimMemberList) {
        if (CollectionUtils.isEmpty(allDimMemberList)) {
            return;
        }
        // Walks the member tree depth first. Each member is cast to `AccountMember`, and its id is
        // added under its own flow type before its children are visited. For example, an IN parent
        // with an OUT child gives IN→{parent} and OUT→{child}. The sets drop duplicate ids.
        for (DimMember dimMember : allDimMemberList) {
            AccountMember accountMember =(AccountMember) dimMember;
            Set<Long> subjectIds = subjectFlowMap.computeIfAbsent(accountMember.getFlowType(), key -> new HashSet<>(16));
            subjectIds.add(accountMember.getId());
            fillSubjectFlowMap(subjectFlowMap, accountMember.getChildren());
        }
    }

}
