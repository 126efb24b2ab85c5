/*
 * Binds deletion of plan change reports to ReportChangeDeleteService, created new on each call;
 * getBizOppValidator returns null, so this plugin supplies no validator.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.report.ReportChangeDeleteService;

/**
* @Description 收支计划变更报表删除功能
*/
public class ReportChangeDeleteOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new ReportChangeDeleteService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return null;
	}

}
