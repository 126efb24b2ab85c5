/*
 * Builds the report template for a report model using the same executor shape as the export chain.
 * The constructor fills the action list once, and executeAction runs each listed action on the
 * given model in order.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * @Description 报表模板生成
 */
public class ReportTemplateProcessExecutor implements IReportDataProcessExecutor {

	private List<IReportDataProcessAction> actionList;
	
	public ReportTemplateProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
		initActions(fundPlanSystem, report);
	}

	private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report) {
		actionList = new ArrayList<>(3);
		// Only the template build action is registered, so executeAction runs exactly one step.
		// The capacity of three is only an initial list size.
		actionList.add(new ReportTemplateBuildAction(fundPlanSystem,report));
		
	}

	@Override
	public void executeAction(ReportModel reportModel) {
		for (IReportDataProcessAction iReportDataProcessAction : actionList) {
			iReportDataProcessAction.execute(reportModel);
		}
	}
}
