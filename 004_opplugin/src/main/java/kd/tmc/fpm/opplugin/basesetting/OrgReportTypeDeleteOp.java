/*
 * Delete operation that adds no business service: getBizOppService returns null.
 * OrgReportTypeDeleteValidator is its only hook and checks the records before they are deleted.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.OrgReportTypeDeleteValidator;

public class OrgReportTypeDeleteOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new OrgReportTypeDeleteValidator();
    }
}
