/*
 * Rejects track-up when more than one record is selected by throwing KDBizException; a selection
 * of zero or one record passes.
 */
package kd.tmc.fpm.business.validate.report;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 联查校验器，仅支持选择一条记录联查
 */
public class ReportChangeTrackUpValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Throwing rejects the whole batch rather than marking single entities.
        if (extendedDataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持多笔联查，请选择一条记录。", "ReportChangeTrackUpValidator_0", "tmc-fpm-bussines", new Object[0]));
        }
    }
}
