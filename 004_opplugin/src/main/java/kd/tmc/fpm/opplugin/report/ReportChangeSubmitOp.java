/*
 * Binds report change submission to ReportChangeSubmitValidator; getBizOppService is not
 * overridden and keeps the parent's behavior.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.report.ReportChangeSubmitValidator;

public class ReportChangeSubmitOp extends TmcOperationServicePlugIn {

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new ReportChangeSubmitValidator();
	}

}
