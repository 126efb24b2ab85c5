/*
 * Connects template enabling to its validator and supplies no business service, mirroring the
 * disable operation.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.template.TemplateInfoEnableValidator;

/**
 * 模板启用
 *
 *
 */
public class TemplateInfoEnableOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A new enable validator is created on each call.
        return new TemplateInfoEnableValidator();
    }

}
