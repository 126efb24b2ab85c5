/*
 * Binds report unaudit to ReportPlanUnAuditValidator for checks and ReportPlanUnAuditService for
 * the business step. Both getters create a new instance every time they are called.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.report.ReportPlanUnAuditService;
import kd.tmc.fpm.business.validate.report.ReportPlanUnAuditValidator;

/**
 * @Description 报表反审核
 */
public class ReportPlanUnAuditOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new ReportPlanUnAuditService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new ReportPlanUnAuditValidator();
	}

}
