/*
 * Binds the dimension layout confirm operation to its validator through the base class's two
 * factory overrides, leaving the business service empty.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.template.DimLayoutConfirmValidator;

public class DimLayoutConfirmOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A new validator instance is created on each call.
        return new DimLayoutConfirmValidator();
    }
}
