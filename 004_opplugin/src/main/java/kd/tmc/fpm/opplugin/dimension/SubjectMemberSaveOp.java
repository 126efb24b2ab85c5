/*
 * Operation plugin that attaches SubjectMemberSaveValidator to the shared TMC operation flow. It
 * supplies a validator and no business service object, so its only logic is the choice of that
 * validator.
 */
package kd.tmc.fpm.opplugin.dimension;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.dimension.SubjectMemberSaveValidator;

/**
 * <h3>保存科目表单自定义</h3>
 * @see kd.tmc.fpm.business.validate.dimension.SubjectMemberSaveValidator 
 *
 *
 */
public class SubjectMemberSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A fresh validator instance is built on each call.
        return new SubjectMemberSaveValidator();
    }
}
