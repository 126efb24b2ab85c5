/*
 * Connects template disabling to its validator and supplies no business service, so the plugin
 * contributes only a check.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.template.TemplateInfoDisableValidator;

/**
 * 模板禁用
 *
 *
 */
public class TemplateInfoDisableOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A new disable validator is created on each call.
        return new TemplateInfoDisableValidator();
    }

}
