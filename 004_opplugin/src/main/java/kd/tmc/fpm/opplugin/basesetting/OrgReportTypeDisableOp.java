/*
 * Operation plugin that attaches OrgReportTypeDisableValidator to the shared TMC operation flow.
 * It supplies a validator and no business service object, so its only logic is the choice of that
 * validator.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.OrgReportTypeDisableValidator;

/**
 * 
 * <h3>机构分类自定义禁用表单</h3>
 * @see kd.tmc.fpm.business.validate.basesetting.OrgReportTypeDisableValidator
 */
public class OrgReportTypeDisableOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A fresh validator instance is built on each call.
        return new OrgReportTypeDisableValidator();
    }
}
