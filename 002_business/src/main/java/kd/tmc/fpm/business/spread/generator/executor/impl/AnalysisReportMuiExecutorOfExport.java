/*
 * Runs the summary analysis chain for export, which is the on-screen chain plus one export step
 * built from the analysis header. The export action sits after the data action and before the
 * formula action. It therefore runs once data processing is done, but before the formula,
 * MUI-specific and default-value actions act on the model. Moving it elsewhere in the list changes
 * which model state it runs against. All seven actions share the one ReportModel given to
 * executeAction.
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
import kd.tmc.fpm.business.spread.generator.actions.impl.MuiReportSpecialProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.SummaryFormsExportAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 主动填报 - 明细返回数据，汇总表导出
 */
public class AnalysisReportMuiExecutorOfExport implements IReportDataProcessExecutor {
    /**
     * Ordered actions; built once per executor by initActions.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportMuiExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource report, AnalysisHeader headInfo) {
        this.initActions(fundPlanSystem, report, headInfo);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, AnalysisHeader headInfo) {
        actionList = new ArrayList<>(4);
        // Same level-show list as the on-screen summary executor: SUBJECTS, then ORG, passed only
        // to the template action.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        actionList.add(new ReportDataProcessAction(fundPlanSystem, report));
        // The header goes only to this action. Its place in the list means it runs between the
        // data step and the formula step.
        actionList.add(new SummaryFormsExportAction(headInfo, fundPlanSystem));
        actionList.add(new FormulaProcessAction(fundPlanSystem, report));
        actionList.add(new MuiReportSpecialProcessAction(fundPlanSystem));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // Actions run in list order on the same model; an exception stops the remaining ones.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
