/*
 * Submits fpm_approvaldispose bills with validation supplied by ApprovalDisposeSubmitValidate.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.inoutpool.ApprovalDisposeSubmitValidate;

/**
 * description: 审规单提交
 */
public class ApprovalDisposeSubmitOp extends TmcOperationServicePlugIn {
    /**
     * Supplies the validator for the submit operation; no other behaviour is added.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ApprovalDisposeSubmitValidate();
    }
}
