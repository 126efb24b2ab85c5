/*
 * Save operation for control execution configuration. It overrides only getBizOppValidator,
 * supplying ControlWayConfigSaveValidator, and leaves the business service as the base class
 * provides it.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.ControlWayConfigSaveValidator;

/**
 * @Description 保存
 */
public class ControlWayConfigSaveOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ControlWayConfigSaveValidator();
    }
}
