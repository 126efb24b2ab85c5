/*
 * Wires the stop operation: getBizOppService returns null, so this plugin adds no business
 * service, and its only contribution is BodySysMangeDisableValidator checking the selected
 * records.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.BodySysMangeDisableValidator;

/**
 * @Description 停用
 */
public class BodySysMangeDisableOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new BodySysMangeDisableValidator();
    }
}
