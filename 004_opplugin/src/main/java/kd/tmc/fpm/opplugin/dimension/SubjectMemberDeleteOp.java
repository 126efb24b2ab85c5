/*
 * Operation plugin that attaches SubjectMemberDeleteValidator to the shared TMC operation flow. It
 * supplies a validator and no business service object, so its only logic is the choice of that
 * validator.
 */
package kd.tmc.fpm.opplugin.dimension;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.dimension.SubjectMemberDeleteValidator;

/**
 * <h3>删除科目成员数据自定义</h3>
 * @see kd.tmc.fpm.business.validate.dimension.SubjectMemberDeleteValidator 
 *
 */
public class SubjectMemberDeleteOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A fresh validator instance is built on each call.
        return new SubjectMemberDeleteValidator();
    }
}
