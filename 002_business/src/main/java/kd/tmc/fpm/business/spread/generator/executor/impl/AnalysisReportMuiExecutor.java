/*
 * Builds and runs the six-step action chain for the summary analysis report. initActions fixes the
 * order once: template, structure, data, formula, the MUI-specific action, then the default-value
 * action. executeAction applies them in that order to the same ReportModel. Only the template
 * action receives the level-show list of SUBJECTS and ORG. The last two actions are built without
 * the data source, unlike the first four.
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
import kd.tmc.fpm.business.spread.generator.actions.impl.MuiReportSpecialProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动填报 - 汇总表分析 执行器
 *
 */
public class AnalysisReportMuiExecutor implements IReportDataProcessExecutor {

    /**
     * Actions in run order; set once by the constructor and never changed.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportMuiExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        this.initActions(fundPlanSystem, report);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        actionList = new ArrayList<>(4);
        // Dimension types given only to the template build action, in the order SUBJECTS, then
        // ORG.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        actionList.add(new FormulaProcessAction(fundPlanSystem, report));
        // Runs after the formula step and before the default-value step; it is built from the plan
        // system alone.
        actionList.add(new MuiReportSpecialProcessAction(fundPlanSystem));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Every action gets the same model instance in list order; a thrown exception ends the
        // loop early.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
