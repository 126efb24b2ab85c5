/*
 * Builds report models and data managers from a fund plan system and a report. Every builder
 * method picks an executor from ReportDataProcessExecutorFactory and lets it fill a fresh empty
 * ReportModel through executeAction. It then does one of four things: returns the model, runs
 * formulas over its calc models, wraps it in a ReportDataManager with the report id, page id,
 * template and system, or hands its calc models to an existing manager. A manager can also be
 * restored from a serialized string.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class ReportDataManagerFactory {
    /**
     * Template preview returns the filled model as it is, with no formula run and no manager.
     */
    public static ReportModel createReportModelForTemplatePreview(FundPlanSystem system, Report report) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportTemplateExecutor(system, report);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        return reportModel;
    }

    /**
     * Unlike createReportModelForReportV2, this runs no formulas. The manager holds the model
     * exactly as the executor produced it.
     */
    public static IReportDataManager createDataManagerForReportV2(FundPlanSystem system, Report report, String pageId) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system, report);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        ReportDataManager manager = new ReportDataManager(report.getId(), pageId, reportModel, report.getTemplate(), system);
        return manager;
    }
    public static ReportModel createReportModelForReportV2(FundPlanSystem system, Report report) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system, report);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // 公式执行
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // Each DAGFormulaManager is built for one calc model and not kept, so only what its
            // construction does to that model takes effect.
            new DAGFormulaManager(reportCalcModel, null);
        }
        return reportModel;
    }

    public static IReportDataManager createDataManagerForFirstReport(FundPlanSystem system, Report report, String pageId) {
        // Same as createDataManagerForReportV2, except that the executor is requested with an
        // extra argument of 0.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system, report, Integer.valueOf(0));
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        ReportDataManager manager = new ReportDataManager(report.getId(), pageId, reportModel, report.getTemplate(), system);
        return manager;
    }

    public static IReportDataManager createDataManagerForFirstChangePlanReport(FundPlanSystem system, PlanChangeReport changeReport, String pageId) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(system, changeReport);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // The manager takes its report id from changeReport.getReportId() and its template from
        // the change report.
        ReportDataManager manager = new ReportDataManager(changeReport.getReportId(), pageId, reportModel, changeReport.getTemplate(), system);
        return manager;
    }

    public static IReportDataManager createDataManagerForFirstChangePlanReportByPageDim(FundPlanSystem system, PlanChangeReport changeReport, List<Long> pageDimS, String pageId) {
        // Like the method above, but the executor also receives the given page dimension ids.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(system, changeReport, pageDimS);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        ReportDataManager manager = new ReportDataManager(changeReport.getReportId(), pageId, reportModel, changeReport.getTemplate(), system);
        return manager;
    }

    public static void saveDataManagerForReport(IReportDataManager manager, FundPlanSystem system, Report report, List<Long> pageDimS) {
        // The model is rebuilt for the given page dimensions, and only its calc models go to the
        // existing manager. No new manager is created and nothing is returned.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system, report, pageDimS);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        manager.saveReportCalcModel(reportModel.getReportCalcModelList());
    }

    public static ReportModel createAnalysisPositionReportModel(FundPlanSystem system, Report report, PeriodStartBalance amount) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPositionExecutor(system, report, amount);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // Formulas run only on the first calc model. An empty list throws
        // IndexOutOfBoundsException here.
        new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
        return reportModel;
    }

    public static ReportModel createAnalysisMuiReportModel(FundPlanSystem system, Report report) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportMuiExecutor(system, report);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // As in the position report, only the first calc model gets formulas, and at least one
        // must exist.
        new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
        return reportModel;
    }

    public static ReportModel createAnalysPlanExecReportModel(FundPlanSystem system, Report report) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPlanExecExecutor(system, report);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // This also runs formulas on the first calc model only.
        new DAGFormulaManager(reportModel.getReportCalcModelList().get(0), null);
        return reportModel;
    }

    public static IReportDataManager fromSerializeString(String serializeString) {
        long time = System.nanoTime();
        // Restores a manager written by FpmSerializeUtil, typed as ReportDataManager.
        ReportDataManager manager = FpmSerializeUtil.deserialize(serializeString, ReportDataManager.class);
        // Prints elapsed milliseconds by integer division of nanoseconds, so 2,700,000 ns prints
        // 2.
        System.out.println("序列化耗时" + (System.nanoTime() - time) / 1000L / 1000L);
        return manager;
    }


}
