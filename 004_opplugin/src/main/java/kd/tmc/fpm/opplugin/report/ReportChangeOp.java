/*
 * Binds the operation that starts a report change to ReportPlanChangeValidator for checks and
 * ReportPlanChangeService for the business step, creating a new instance of each on every call.
 */
package kd.tmc.fpm.opplugin.report;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.report.ReportPlanChangeService;
import kd.tmc.fpm.business.validate.report.ReportPlanChangeValidator;

/**
 * 报表发起变更
 *
 */
public class ReportChangeOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ReportPlanChangeService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReportPlanChangeValidator();
    }
}
