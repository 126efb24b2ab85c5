/*
 * Operation that changes the submission time: getBizOppService returns null, so it adds no
 * business service, and its only contribution is ModifyDeclareTimeValidator checking the selected
 * records.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.ModifyDeclareTimeValidator;

/**
 * @Description 修改报送时间
 */
public class ModifyDeclareTimeOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ModifyDeclareTimeValidator();
    }
}
