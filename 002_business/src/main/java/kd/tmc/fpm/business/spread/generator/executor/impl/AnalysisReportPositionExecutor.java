/*
 * Builds and runs the seven-step chain for the position analysis linked report. It differs from
 * the analysis chains above in three ways. A subject-flow action comes right after the template
 * action. The position formula action runs before the data action. The period-start balance goes
 * to a cash analysis action that runs after the data step. The template action receives no
 * level-show list here. All actions act on the same ReportModel in list order.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.CashAnalysisBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.SubjectFlowBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动填报 库存分析链接表
 *
 */
public class AnalysisReportPositionExecutor implements IReportDataProcessExecutor {
    /**
     * Actions in run order; set once by initActions.
     */
    private List<IReportDataProcessAction> actionList;
    
    /**
     * balanceResult is used only by the cash analysis action; the other actions get the plan
     * system and data source.
     */
    public AnalysisReportPositionExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report, PeriodStartBalance balanceResult) {
        this.initActions(fundPlanSystem, report, balanceResult);
    }
    
    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, PeriodStartBalance balanceResult) {
        actionList = new ArrayList<>(7);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report));
        // Runs between the template step and the structure step.
        actionList.add(new SubjectFlowBuildAction(fundPlanSystem, report));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        // Here the formula step comes before the data step, the reverse of the other executors'
        // order.
        actionList.add(new PositionFormulaProcessAction(fundPlanSystem, report));
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        // Built from the plan system and the balance, without the data source; runs after the data
        // step and before the default-value step.
        actionList.add(new CashAnalysisBuildAction(fundPlanSystem, balanceResult));
        actionList.add(new ReportDataDefaultProcessAction());
    }
    
    @Override
    public void executeAction(ReportModel reportModel) {
        // The same model goes through every action in list order; an exception ends the loop.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
