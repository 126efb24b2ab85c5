/*
 * An operation service for the 体系管理删除 operation; the framework passes the operated records to
 * process, which walks each of them in turn.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 体系管理删除
 */
public class BodySysMangeDeleteService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for(DynamicObject bodyObj : dynamicObjects){
        }
    }
}
