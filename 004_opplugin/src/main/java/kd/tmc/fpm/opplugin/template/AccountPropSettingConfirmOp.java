/*
 * Plugs the account property setting confirm operation into the shared operation base class by
 * supplying its validator and no business service.
 */
package kd.tmc.fpm.opplugin.template;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.template.AccountPropSettingConfirmValidator;

/**
 * 科目属性设置确认
 */
public class AccountPropSettingConfirmOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        // No service object is given here, so this confirm step contributes only validation.
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new AccountPropSettingConfirmValidator();
    }

}
