/*
 * Runs a fixed chain of five report actions against one report model for export. The constructor
 * builds every action up front from the same plan system and data source. executeAction then
 * passes the caller's model to each action in list order, so each later stage sees whatever the
 * earlier ones left on the model.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanReportFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * @Description 用于导出的计划方案Task Action执行器
 */
public class ReportPlanExecutorOfExport implements IReportDataProcessExecutor {

	private List<IReportDataProcessAction> actionList;

	public ReportPlanExecutorOfExport(FundPlanSystem planSystem, ReportDataSource report) {
		initActions(planSystem, report);
	}

	/**
	 * 初始化ACTION
	 * 根据报表的构建过程 分阶段加入ACTION
	 */
	private void initActions(FundPlanSystem planSystem, ReportDataSource report) {
		actionList = new ArrayList<>(5);
		// Order matters: template, then structure, then data, then the export action, with formula
		// processing last. Moving an entry changes which stage sees which state on the model.
		actionList.add(new ReportTemplateBuildAction(planSystem, report));
		actionList.add(new ReportStructBuildAction(planSystem, report));
		actionList.add(new ReportDataProcessAction(planSystem, report));
		actionList.add(new PlanReportFormsExportAction(planSystem, report));
		actionList.add(new FormulaProcessAction(planSystem, report));
	}

	/**
	 * 根据先定的ACTION顺序进行执行 
	 * @param reportModel 报表DTO
	 */
	@Override
	public void executeAction(ReportModel reportModel) {
		// An exception thrown by one action is not caught here, so it stops the loop and the
		// remaining actions do not run.
		for (IReportDataProcessAction iReportDataProcessAction : actionList) {
			iReportDataProcessAction.execute(reportModel);
		}
	}

}
