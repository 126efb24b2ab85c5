/*
 * Save operation that adds no business service: getBizOppService returns null. Its only
 * contribution is DetailPlanFieldSaveValidator checking the records before they are saved.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.DetailPlanFieldSaveValidator;

/**
 * @Description 保存
 */
public class DetailPlanFieldBDSaveOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new DetailPlanFieldSaveValidator();
    }
}
