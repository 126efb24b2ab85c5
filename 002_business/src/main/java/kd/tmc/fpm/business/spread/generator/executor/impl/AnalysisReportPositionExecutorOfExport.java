/*
 * Runs the position analysis chain for export. It is the on-screen position chain with a
 * fund-position export action built from the header info and the plan system. The export action
 * runs right after the structure step. It therefore comes before the position formula, data and
 * cash analysis steps, which is earlier than in the other export chains. Eight actions in all act
 * on the one ReportModel given to executeAction, in list order. The period-start balance reaches
 * only the cash analysis action.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.CashAnalysisBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FundPosFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.SubjectFlowBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动填报 - 库存分析链接表-导出
 *
 **/
public class AnalysisReportPositionExecutorOfExport implements IReportDataProcessExecutor {
    /**
     * Ordered actions; built once per executor.
     */
    private List<IReportDataProcessAction> actionList;

    /**
     * Takes both the period-start balance and the header info; each is handed to a single action
     * in the chain.
     */
    public AnalysisReportPositionExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource report,
                                                  PeriodStartBalance balanceResult, AnalysisHeader headInfo) {
        this.initActions(fundPlanSystem, report, balanceResult, headInfo);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, PeriodStartBalance balanceResult, AnalysisHeader headInfo) {
        actionList = new ArrayList<>(7);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report));
        actionList.add(new SubjectFlowBuildAction(fundPlanSystem, report));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        // Placed after the structure step and before any formula or data step; moving it changes
        // which model state it runs against.
        actionList.add(new FundPosFormsExportAction(headInfo, fundPlanSystem));
        // As in the on-screen position chain, the formula step comes before the data step.
        actionList.add(new PositionFormulaProcessAction(fundPlanSystem, report));
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        // Uses the period-start balance; runs after the data step.
        actionList.add(new CashAnalysisBuildAction(fundPlanSystem, balanceResult));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Runs the actions in list order on the same model; an exception stops the rest.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
