/*
 * Enable operation for dimension members: getBizOppService returns null, so this plugin adds no
 * business service, and its only contribution is DimensionMemberEnableValidator checking the
 * selected members.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.DimensionMemberEnableValidator;

/**
 * @Description 启用
 */
public class DimensionMemberEnableOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new DimensionMemberEnableValidator();
    }
}
