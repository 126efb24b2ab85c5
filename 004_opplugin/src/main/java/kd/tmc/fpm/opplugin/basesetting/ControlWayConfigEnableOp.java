/*
 * Enable operation for control execution configuration. It overrides only getBizOppValidator,
 * supplying ControlWayConfigEnableValidator, and leaves the business service as the base class
 * provides it.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.ControlWayConfigEnableValidator;

/**
 * @Description 控制执行方式启用
 */
public class ControlWayConfigEnableOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ControlWayConfigEnableValidator();
    }
}
