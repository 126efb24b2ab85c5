/*
 * Stamps the current user's id into the informant field of every bill being saved, with no other
 * checks or writes.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 保存上报维度模型
 */
public class ReportPlanSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 保存时记录填报人
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("informant", RequestContext.get().getCurrUserId());
        }
    }
}
