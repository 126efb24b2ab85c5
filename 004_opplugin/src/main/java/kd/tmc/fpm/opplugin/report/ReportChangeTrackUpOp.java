/*
 * Supplies ReportChangeTrackUpValidator for this operation's checks and returns null from
 * getBizOppService, so no business service object comes from here.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.report.ReportChangeTrackUpValidator;

public class ReportChangeTrackUpOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return null;
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new ReportChangeTrackUpValidator();
	}

}
