package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * <h3> IReportDataReverseProcessAction </h3> 报表数据反向处理步骤
 * <p>
 * 与 {@link IReportDataProcessAction} 方向相反：报表结构在构造时给定，执行时把其中的单元格数据回写到报表数据。
 */
public interface IReportDataReverseProcessAction {

    /**
     * 把报表结构中的数据回写到报表
     *
     * @param report 回写的报表
     */
    void execute(Report report);

}
