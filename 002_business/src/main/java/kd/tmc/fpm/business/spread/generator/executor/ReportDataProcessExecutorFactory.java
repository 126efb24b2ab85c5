/*
 * Static factory that builds a new executor on every call and returns it through the
 * IReportDataProcessExecutor interface. The five methods that create a ReportDataProcessExecutor
 * differ in how the page is chosen (page dimension ids, page index or none). They also differ in a
 * trailing flag, which is false for getReportExecutor and true for getReportSmartVersionExecutor.
 * Each remaining method maps to a single executor class. Three of the four OfExport methods also
 * take an AnalysisHeader.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.executor.impl.AdjustReportPlanExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportMuiExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportMuiExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPlanExecExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPlanExecExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPositionExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPositionExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportPlanExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportTemplateProcessExecutor;

/**
 *
 * <h3> ReportDataProcessExecutorFactory </h3> 报表执行器工厂类
 */
public class ReportDataProcessExecutorFactory {

    /**
     * The page is selected by a list of page dimension ids, and false as the last argument sets
     * this apart from the smart-version overload with the same parameters.
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report, List<Long> pageDimS) {
        return new ReportDataProcessExecutor(system, report, pageDimS, false);
    }

    /**
     * The page is selected by index rather than by dimension ids.
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report, Integer pageIndex) {
        return new ReportDataProcessExecutor(system, report, pageIndex, false);
    }

    /**
     * No page argument is passed; the executor gets only the system and the report.
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report) {
        return new ReportDataProcessExecutor(system, report, false);
    }

    /**
     * Takes the same arguments as the list overload of getReportExecutor but passes true as the
     * last constructor argument.
     */
    public static IReportDataProcessExecutor getReportSmartVersionExecutor(FundPlanSystem system, Report report, List<Long> pageDimS) {
        return new ReportDataProcessExecutor(system, report, pageDimS, true);
    }

    /**
     * The index form, again passing true as the last argument.
     */
    public static IReportDataProcessExecutor getReportSmartVersionExecutor(FundPlanSystem system, Report report, Integer pageIndex) {
        return new ReportDataProcessExecutor(system, report, pageIndex, true);
    }

    /**
     * The template executor takes only the system and the report.
     */
    public static IReportDataProcessExecutor getReportTemplateExecutor(FundPlanSystem system, Report report) {
        return new ReportTemplateProcessExecutor(system, report);
    }

    /**
     * Position analysis also takes the period start balance result alongside the report.
     */
    public static IReportDataProcessExecutor getAnalysisReportPositionExecutor(FundPlanSystem system, Report report, PeriodStartBalance balanceResult) {
        return new AnalysisReportPositionExecutor(system, report, balanceResult);
    }

    public static IReportDataProcessExecutor getAnalysisReportMuiExecutor(FundPlanSystem system, Report report) {
        return new AnalysisReportMuiExecutor(system, report);
    }

    public static IReportDataProcessExecutor getAnalysisReportPlanExecExecutor(FundPlanSystem system, Report report) {
        return new AnalysisReportPlanExecExecutor(system, report);
    }

    /**
     * The adjustment executor works on a PlanChangeReport rather than a Report, and this overload
     * passes no page dimensions.
     */
    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport changeReport) {
        return new AdjustReportPlanExecutor(system, changeReport);
    }

    /**
     * Same as the overload above, with a list of page dimension ids added.
     */
    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport changeReport, List<Long> pageDims) {
        return new AdjustReportPlanExecutor(system, changeReport, pageDims);
    }

    /**
     * This export variant takes no AnalysisHeader, unlike the three analysis export methods that
     * follow.
     */
    public static IReportDataProcessExecutor getReportPlanExecutorOfExport(FundPlanSystem system, Report report) {
        return new ReportPlanExecutorOfExport(system, report);
    }

    /**
     * The analysis header is passed to the export executor together with the system and the
     * report.
     */
    public static IReportDataProcessExecutor getAnalysisReportMuiExecutorOfExport(FundPlanSystem system, Report report, AnalysisHeader headerInfo) {
        return new AnalysisReportMuiExecutorOfExport(system, report, headerInfo);
    }

    /**
     * Position export takes both the balance result and the analysis header.
     */
    public static IReportDataProcessExecutor getAnalysisReportPositionExecutorOfExport(FundPlanSystem system, Report report, PeriodStartBalance balanceResult, AnalysisHeader headerInfo) {
        return new AnalysisReportPositionExecutorOfExport(system, report, balanceResult, headerInfo);
    }

    /**
     * Plan-execution export takes the header in the same way as the multi export method above.
     */
    public static IReportDataProcessExecutor getAnalysisReportPlanExecExecutorOfExport(FundPlanSystem system, Report report, AnalysisHeader headerInfo) {
        return new AnalysisReportPlanExecExecutorOfExport(system, report, headerInfo);
    }


}
