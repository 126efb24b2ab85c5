/*
 * Builds and runs the basic four-step fill-in chain: template, structure, data, formula. The three
 * constructors differ only in how the structure step is paged: not at all, by a list of page
 * dimension ids, or by a page index. A flag picks which value service the data action receives.
 * The chain is fixed at construction. executeAction passes one ReportModel through the four
 * actions in order.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataGetValService;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataSmartValVerService;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 填报
 * 
 **/
public class ReportDataProcessExecutor implements IReportDataProcessExecutor {

    /**
     * Four actions in run order; assigned once by initActions.
     */
    private List<IReportDataProcessAction> actionList;
    
    /**
     * report 为方案报表，或方案的对比报表
     * 
     * @param fundPlanSystem
     * @param report
     * @param isSmartVersion 为true时使用智能版本的取值服务
     */
    public ReportDataProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report, boolean isSmartVersion) {
        // Passes null for both paging arguments, so the plain structure build is chosen.
        this.initActions(fundPlanSystem, report, null, null, isSmartVersion);
    }

    public ReportDataProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report, List<Long> pageDimS, boolean isSmartVersion) {
        // A null list passed here also leaves both paging arguments null, which selects the plain
        // structure build.
        this.initActions(fundPlanSystem, report, pageDimS, null, isSmartVersion);
    }

    public ReportDataProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report, Integer pageIndex, boolean isSmartVersion) {
        // A null Integer passed here likewise falls back to the plain structure build.
        this.initActions(fundPlanSystem, report, null, pageIndex, isSmartVersion);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, List<Long> pageDimS, Integer pageIndex, boolean isSmartVersion) {
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildAction(fundPlanSystem, report));
        // Branch choice: both null gives the plain build. A non-null pageDimS wins next. Otherwise
        // the page index is used. Example: the third constructor with pageIndex 2 passes pageDimS
        // null and pageIndex 2, so the last branch builds the structure for index 2.
        if (pageDimS == null && pageIndex == null) {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        } else if (pageDimS != null) {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report, pageDimS));
        } else {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report, pageIndex));
        }

        // true gives the data action ReportDataSmartValVerService, and false gives
        // ReportDataGetValService; the other three actions are the same either way.
        if (isSmartVersion) {
            actionList.add(new ReportDataProcessAction(fundPlanSystem, report, new ReportDataSmartValVerService()));
        } else {
            actionList.add(new ReportDataProcessAction(fundPlanSystem, report, new ReportDataGetValService()));
        }
        actionList.add(new FormulaProcessAction(fundPlanSystem, report));
    }
    
    @Override
    public void executeAction(ReportModel reportModel) {
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
        int i = 0;
        // Each action gets the same model in list order; an exception from one stops the remaining
        // ones.
        for (IReportDataProcessAction reportAction : actionList) {
            reportAction.execute(reportModel);
        }
    }
}
