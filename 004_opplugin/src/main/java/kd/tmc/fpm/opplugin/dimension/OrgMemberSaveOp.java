/*
 * Operation plugin that runs OrgMemberSaveService for saves of organisation members in a
 * dimension. It supplies that service and no validator.
 */
package kd.tmc.fpm.opplugin.dimension;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.dimension.OrgMemberSaveService;

/**
 * 
 * <h3>维度的机构成员表单保存自定义</h3>
 * @see kd.tmc.fpm.business.opservice.dimension.OrgMemberSaveService
 *
 */
public class OrgMemberSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        // A new service object is built on each call.
        return new OrgMemberSaveService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }
}
