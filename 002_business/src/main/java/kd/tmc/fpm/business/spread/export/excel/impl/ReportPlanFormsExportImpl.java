/*
 * Builds one Excel workbook from several plan reports. getOriginalData loads each report by id and
 * runs an export executor on it. It keeps the report's non-null calc models and remembers the last
 * report and system loaded. exportParamsPrepare then turns every kept calc model into a sheet and
 * returns the file name. It reads state that only getOriginalData fills, so getOriginalData must
 * run first.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * description: 多选编制报表数据导出 / 计划报表方案导出
 *
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {
    private static Log logger = LogFactory.getLog(ReportPlanFormsExportImpl.class);
    //报表编制业务处理接口
    private IReportBizService reportBizService = new ReportBizService();
    private IDimensionRepository dimRepo = new DimensionRepository();
    /**
     * Holds one entry per loaded report that yielded at least one non-null calc model, in the
     * iteration order of reportIds. exportParamsPrepare reads it to build the sheets.
     */
    private List<PlanReportExportModel> planReportExportModels;
    private Set<Long> reportIds;
    /**
     * Together with system, this holds only the last report iterated. exportParamsPrepare uses
     * them just to build the workbook name.
     */
    private Report report;
    private FundPlanSystem system;

    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected void getOriginalData() {
        // The capacity matches the id count, but the list can end up shorter because reports
        // without usable calc models are dropped.
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(this.reportIds.size());
        for (Long reportId : reportIds) {
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            // A single failed load aborts the whole export. The message joins the non-null
            // messages with "、", so messages A and B give "A、B".
            if (!reportFpmOperateResult.isSuccess()) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制报表数据异常: %s", "ReportPlanFormsExportImpl_01", "tmc-fpm-business", new Object[0]), errMsg));
            }
            Report report = reportFpmOperateResult.getData();
            // The system is loaded from each report's own system id, so reports from different
            // systems each get their matching executor.
            FundPlanSystem system = this.dimRepo.loadSystem(report.getSystemId());
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanExecutorOfExport(system, report);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            // Null entries are filtered out, and a report left with no calc model adds no entry
            // and so produces no sheet.
            if (EmptyUtil.isNoEmpty(reportModel)) {
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList, report);
                    planReportExportModels.add(model);
                }
            }
            // These are overwritten on every pass, even for a report that was skipped for having
            // no calc models. After the loop they describe the last id iterated.
            this.report = report;
            this.system = system;
        }
        this.planReportExportModels = planReportExportModels;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // With no kept reports, only a dated "empty report" file name is returned and sheetMap is
        // left untouched.
        if (EmptyUtil.isEmpty(this.planReportExportModels)) {
            return String.format(ResManager.loadKDString("空报表_%s.xlsx", "ReportPlanFormsExportImpl_02", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // The name is built from the first period member of the last loaded report, the system
        // name and today's date as yyyyMMdd.
        String excelName = String.format("%s_%s_%s.xlsx", ((PeriodMember)this.report.getPeriodMemberList().get(0)).getName(), this.system.getName(), DateUtils.formatString(new Date(), "yyyyMMdd"));
        for(PlanReportExportModel planReportExportModel : this.planReportExportModels) {
            Report report = planReportExportModel.getReport();
            List<ReportCalcModel> reportCalcModels = planReportExportModel.getReportCalcModels();
            // The index restarts for each report, so sheet numbers restart at 1. An example name
            // is "1)OrgA_Plan_P1_P2", where the page dimension display values are joined with "_".
            // Equal names from two reports share a key, and the later put replaces the earlier
            // sheet.
            for(int i = 0; i < reportCalcModels.size(); ++i) {
                String pageDimStr = reportCalcModels.get(i).getPageDimValList().stream().map(o -> o.getDisplayVal()).collect(Collectors.joining("_"));
                String sheetName = String.format("%s)%s_%s_%s", i + 1, ((OrgMember)report.getCompanyMemberList().get(0)).getName(), report.getName(), pageDimStr);
                ReportCalcModel reportCalcModel = reportCalcModels.get(i);
                // built only for its effect on the calc model
                new DAGFormulaManager(reportCalcModel, null);
                // A fresh generator is created per calc model. Only the book's sheet is stored
                // under the computed name.
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }

    /**
     * Pairs a report with its filtered calc models, so the sheet naming can reach the report's
     * company and name.
     */
    private static class PlanReportExportModel {
        private List<ReportCalcModel> reportCalcModels;
        private Report report;

        public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
        }

        public List<ReportCalcModel> getReportCalcModels() {
            return this.reportCalcModels;
        }

        public Report getReport() {
            return this.report;
        }
    }
}
