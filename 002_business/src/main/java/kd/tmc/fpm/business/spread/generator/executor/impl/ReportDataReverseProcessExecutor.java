/*
 * Runs the reverse-calculation chain, which holds a single ReportDataReverseProcessAction built
 * from the plan system and a ReportModel. The roles are swapped compared with the fill-in
 * executors. Here the model is bound at construction, and executeAction takes a Report to process.
 * The class does not implement IReportDataProcessExecutor.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataReverseProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataReverseProcessAction;

/**
 * 反算
 */
public class ReportDataReverseProcessExecutor {

    /**
     * Reverse actions in run order; holds the one action added by initActions.
     */
    private List<IReportDataReverseProcessAction> actionList;

    public ReportDataReverseProcessExecutor(FundPlanSystem fundPlanSystem, ReportModel reportModel) {
        this.initActions(fundPlanSystem, reportModel);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportModel reportModel) {
        actionList = new ArrayList<>(1);
        actionList.add(new ReportDataReverseProcessAction(fundPlanSystem, reportModel));
    }

    /**
     * Passes the given report to each action in list order; exceptions propagate to the caller.
     */
    public void executeAction(Report reportSource) {
        for (IReportDataReverseProcessAction reportAction: actionList) {
            reportAction.execute(reportSource);
        }
    }
}
