/*
 * Static factory that hands out a new ReportSpreadDataGenerator on each call, typed as its
 * interface.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;

/**
 * <h3> SpreadDataGeneratorFactory </h3> 表格数据生成器工厂
 */
public class SpreadDataGeneratorFactory {

    /**
     * 报表表格数据生成器；生成器不保存状态，每次返回新的实例
     *
     * @return 报表表格数据生成器
     */
    public static IReportSpreadDataGenerator createReportDataGenerator() {
        return new ReportSpreadDataGenerator();
    }

}
