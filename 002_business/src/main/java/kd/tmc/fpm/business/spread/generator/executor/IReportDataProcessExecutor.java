/*
 * Contract for report data executors: one void method that processes a ReportModel.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 *
 * <h3> IReportDataProcessExecutor </h3> excel 类报表数据处理接口
 */
public interface IReportDataProcessExecutor {

    public void executeAction(ReportModel reportModel);

}
