/*
 * Operation plugin that pairs ReportPreparationGenReportValidator with
 * ReportPreparationGenReportService in the shared TMC operation flow. Its only logic is the choice
 * of these two objects.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.basesetting.ReportPreparationGenReportService;
import kd.tmc.fpm.business.validate.basesetting.ReportPreparationGenReportValidator;

/**
 * 
 * <h3>报告编制自定义生成报表操作</h3>
 * @see kd.tmc.fpm.business.opservice.basesetting.ReportPreparationGenReportService
 * @see kd.tmc.fpm.business.validate.basesetting.ReportPreparationGenReportValidator
 */
public class ReportPreparationGenReportOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        // A new service object is built on each call and keeps no state carried over from earlier
        // calls of this plugin.
        return new ReportPreparationGenReportService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A fresh validator instance is built on each call, independent of the service above.
        return new ReportPreparationGenReportValidator();
    }
}
