/*
 * Binds report submission to ReportPlanSubmitValidator for checks and ReportPlanSubmitService for
 * the business step. Both getters create a new instance every time they are called.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.report.ReportPlanSubmitService;
import kd.tmc.fpm.business.validate.report.ReportPlanSubmitValidator;

/**
 * @Description 报表提交
 */
public class ReportPlanSubmitOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new ReportPlanSubmitService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new ReportPlanSubmitValidator();
	}

}
