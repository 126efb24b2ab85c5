/*
 * Delete operation for dimension members that adds no business service: getBizOppService returns
 * null. It uses DimensionMemberDisableValidator, the same validator as the disable operation, so
 * both are checked by one rule set.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.DimensionMemberDisableValidator;

/**
 * @Description 删除
 */
public class DimensionMemberDeleteOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new DimensionMemberDisableValidator();
    }
}
