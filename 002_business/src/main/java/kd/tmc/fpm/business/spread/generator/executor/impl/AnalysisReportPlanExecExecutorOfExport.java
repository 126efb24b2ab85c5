/*
 * Runs the plan execution analysis chain for export. It is the on-screen chain plus an export
 * action built from the header info and the plan system. The export action runs after the
 * structure and data steps and before the formula step. The formula, plan-execution summary and
 * default-value steps all follow it. Seven actions in all act on the single ReportModel passed to
 * executeAction, in list order.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanExecFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanExecSummaryProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动填报,方案执行-导出
 *
 **/
public class AnalysisReportPlanExecExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Ordered actions; built once in the constructor.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportPlanExecExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource report, AnalysisHeader headerInfo) {
        this.initActions(fundPlanSystem, report, headerInfo);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, AnalysisHeader headerInfo) {
        actionList = new ArrayList<>(4);
        // Dimension types handed to the template action, SUBJECTS before ORG.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        // Export step placed between data processing and formulas, as in the summary export chain;
        // reordering it changes which model state it runs against.
        actionList.add(new PlanExecFormsExportAction(headerInfo, fundPlanSystem));
        actionList.add(new FormulaProcessAction(fundPlanSystem, report));
        // Runs after the formula step, as in the on-screen plan execution chain.
        actionList.add(new PlanExecSummaryProcessAction(fundPlanSystem, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Runs every action in order on the same model; an exception stops the chain.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
