/*
 * Template release gets both a release service and a release validator, mirroring the
 * cancel-release operation's pair.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.template.TemplateReleaseService;
import kd.tmc.fpm.business.validate.template.TemplateReleaseValidator;

/**
 * 模板下发
 *
 *
 */
public class TemplateReleaseOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        // A new release service is created on each call.
        return new TemplateReleaseService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TemplateReleaseValidator();
    }

}
