/*
 * Runs a fixed chain of seven report actions over one ReportModel when a plan is adjusted. A
 * constructor builds the chain once from the plan system and the data source. executeAction then
 * passes the same model through each action in the order added, so each later action sees whatever
 * the earlier ones left in the model. The two plan-change actions come last, after the general
 * formula action. The chain is not rebuilt per call, so one executor can run several models in
 * turn.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeFormulaAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeSpecialAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTplVimDimBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动调整方案使用的填报执行器
 *
 */
public class AdjustReportPlanExecutor implements IReportDataProcessExecutor {

    /**
     * Actions in run order; filled only by initActions and read in that order by executeAction.
     */
    private List<IReportDataProcessAction> actionList;

    /**
     * report 为方案报表，或方案的对比报表
     *
     * @param fundPlanSystem
     * @param report
     */
    public AdjustReportPlanExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        // A null page dimension list makes initActions pick the structure action built without
        // page dimensions.
        this.initActions(fundPlanSystem, report, null);
    }

    public AdjustReportPlanExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report, List<Long> pageDimS) {
        this.initActions(fundPlanSystem, report, pageDimS);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, List<Long> pageDimS) {
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report));
        actionList.add(new ReportTplVimDimBuildAction(fundPlanSystem, report));
        // Only the structure step differs between the two constructors: null gives the plain
        // build, and a list, even an empty one, is handed to the page-aware constructor.
        if (pageDimS == null) {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        } else if (pageDimS != null) {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report, pageDimS));
        }
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        actionList.add(new FormulaProcessAction(fundPlanSystem, report));
        // The plan-change formula step is placed after FormulaProcessAction, and the special step
        // after it, so both run on a model the general formula step has already handled.
        actionList.add(new PlanChangeFormulaAction(fundPlanSystem, report));
        actionList.add(new PlanChangeSpecialAction(fundPlanSystem, report));
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Nothing is caught here, so an exception from one action stops the loop and the remaining
        // actions do not run.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
