/*
 * Save operation for detail plan fields that supplies both hooks. DetailPlanFieldsSaveValidator
 * checks the records, and DetailPlanFieldSaveService provides the business step the base plugin
 * runs for the operation.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.basesetting.DetailPlanFieldSaveService;
import kd.tmc.fpm.business.validate.basesetting.DetailPlanFieldsSaveValidator;

/**
 * @Description 保存
 */
public class DetailPlanFieldSaveOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new DetailPlanFieldSaveService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new DetailPlanFieldsSaveValidator();
    }
}
