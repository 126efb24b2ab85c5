/*
 * Template deletion is handled by a service object with no validator, unlike the enable, disable
 * and save operations, which return only a validator.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.template.TemplateInfoDeleteService;

/**
 * 模板删除
 *
 */
public class TemplateInfoDeleteOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TemplateInfoDeleteService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // Null here means this plugin supplies no validator for deletion.
        return null;
    }

}
