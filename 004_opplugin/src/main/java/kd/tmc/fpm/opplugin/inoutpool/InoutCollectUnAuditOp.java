/*
 * Binds the unaudit operation of the collection plan bill to InoutCollectUnAuditValidate; only the
 * validator is overridden, so the service getter keeps TmcOperationServicePlugIn's behavior.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.inoutpool.InoutCollectUnAuditValidate;

/**
* @Description 收支计划归集单--【反审核】操作
*/
public class InoutCollectUnAuditOp extends TmcOperationServicePlugIn {

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new InoutCollectUnAuditValidate();
	}
}
