/*
 * Final receiver of a rebuilt report model, given together with its fund plan system.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * @Description 数据最终去处
 */
public interface ISpreadDataReceiver {
    void receiveReportData(FundPlanSystem system, ReportModel reportModel);
}
