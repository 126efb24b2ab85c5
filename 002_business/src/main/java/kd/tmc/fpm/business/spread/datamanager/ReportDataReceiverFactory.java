/*
 * Wraps a plain report or a plan change report in the matching ISpreadDataReceiver, creating a new
 * receiver on every call.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadPlanChangeDataReceiver;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadReportDataReceiver;

public class ReportDataReceiverFactory {

    /**
     * There is no null check; the report goes straight to the constructor.
     */
    public static ISpreadDataReceiver createReportDataReceiver(Report report) {
        return new SpreadReportDataReceiver(report);
    }

    public static ISpreadDataReceiver createPlanChangeDataReceiver(PlanChangeReport report) {
        return new  SpreadPlanChangeDataReceiver(report);
    }
}
