/*
 * Connects the report change audit operation to ReportChangeAuditValidator for its checks and
 * ReportChangeAuditService for its business step. Each getter returns a new instance on every
 * call.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.report.ReportChangeAuditService;
import kd.tmc.fpm.business.validate.report.ReportChangeAuditValidator;

public class ReportChangeAuditOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new ReportChangeAuditService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new ReportChangeAuditValidator();
	}

}
