/*
 * Builds and runs the six-step chain for the plan execution analysis report. The chain matches the
 * summary analysis chain except that a plan-execution summary action replaces the MUI-specific
 * step. Unlike that step, it is built with both the plan system and the data source. Actions share
 * the one ReportModel passed to executeAction and run in list order. The summary step therefore
 * comes after formulas and before the default-value step.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanExecSummaryProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动填报 - 方案执行 执行器
 *
 */
public class AnalysisReportPlanExecExecutor implements IReportDataProcessExecutor {

    /**
     * Actions in run order; assigned once by the constructor.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportPlanExecExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        this.initActions(fundPlanSystem, report);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        actionList = new ArrayList<>(4);
        // Level-show list for the template action: SUBJECTS first, then ORG.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        actionList.add(new FormulaProcessAction(fundPlanSystem, report));
        // Placed after the formula step, so it runs on a model whose formula step has already run.
        actionList.add(new PlanExecSummaryProcessAction(fundPlanSystem, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // One pass over the list with the same model; the first exception ends the pass.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
