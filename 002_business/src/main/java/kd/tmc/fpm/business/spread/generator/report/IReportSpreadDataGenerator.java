package kd.tmc.fpm.business.spread.generator.report;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <h3> IReportSpreadDataGenerator </h3> 报表表格数据生成器：把报表计算结果转换为表格控件使用的工作簿、单元格
 */
public interface IReportSpreadDataGenerator {

    /**
     * 由一页报表的计算模型生成工作簿
     *
     * @param reportCalcModel 报表计算模型（列维、行维、数据、扩展区域）
     * @return 工作簿，计算模型为空或没有任何单元格时为空
     */
    Book generate(ReportCalcModel reportCalcModel);

    /**
     * 由数据区域的计算值生成待更新的单元格（单元格编辑、复制、删除行之后重新计算过的数据）
     *
     * @param reportCalcValList 数据区域的计算值，可为空
     * @return 单元格，与计算值一一对应
     */
    List<Cell> generate(List<ReportCalcVal> reportCalcValList);

}
