/*
 * Binds the approval operation of the collection bill to InoutCollectApprovalValidate;
 * getBizOppService returns null, so this plugin supplies no business service object of its own.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.inoutpool.InoutCollectApprovalValidate;

/**
* @Description  收支归集单--【审批】操作
*/
public class InoutCollectApprovalOp extends TmcOperationServicePlugIn {

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new InoutCollectApprovalValidate();
	}

	@Override
	public ITmcBizOppService getBizOppService() {
		return null;
	}

}
