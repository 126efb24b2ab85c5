package kd.tmc.fpm.business.domain.formula;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 报表公式接口
 *
 */
public interface IReportFormulaManager {
    /**
     * 更新单个报表数据项的值
     *
     * @param updateVal
     */
    List<ReportData> updateData(ReportData updateVal);

    /**
     * 更新多个项
     *
     * @param updateVal
     */
    List<ReportData> updateData(List<ReportData> updateVal);
}
