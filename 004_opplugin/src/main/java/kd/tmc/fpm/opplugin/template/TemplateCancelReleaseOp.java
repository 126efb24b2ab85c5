/*
 * Pairs the template cancel-release validator with its service, so this operation provides both
 * halves, as the release operation also does.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.template.TemplateCancelReleaseService;
import kd.tmc.fpm.business.validate.template.TemplateCancelReleaseValidator;

public class TemplateCancelReleaseOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TemplateCancelReleaseValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        // Each call builds a fresh service instance, the same way the validator hook does.
        return new TemplateCancelReleaseService();
    }
}
