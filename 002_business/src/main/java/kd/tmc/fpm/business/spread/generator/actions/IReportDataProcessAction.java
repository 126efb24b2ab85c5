package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * <h3> IReportDataProcessAction </h3> 报表数据处理步骤
 * <p>
 * 执行器按顺序把同一个报表结构交给各步骤处理（模板、结构、数据、公式等），
 * 后面的步骤看得到前面步骤对报表结构的修改。
 */
public interface IReportDataProcessAction {

    /**
     * 处理报表结构
     *
     * @param reportModel 报表结构
     */
    void execute(ReportModel reportModel);

}
