/*
 * Parameter object gathering the query results for a change record's entries, together with the
 * reports and detail dimensions needed to convert them. It can only be built through its builder.
 * Any field the builder does not set stays null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 计划调整单转换参数：调整单分录的查询结果，及转换时所需的报表和明细维度
 */
public class ReportChangeConvertParam {

    /**
     * 额度调整信息数据集
     */
    private DataSet adjustAmtInfoDataSet;
    /**
     * 调整主数据及明细数据的数据集
     */
    private DataSet mainJsonDetailDataSet;
    /**
     * 调整的报表
     */
    private List<Report> reports;
    /**
     * 明细维度，key：报表id
     */
    private Map<Long, List<Dimension>> detailDimensionMap;

    /**
     * Private, so instances come only from builder().
     */
    private ReportChangeConvertParam() {
    }

    /**
     * Each call returns a new builder, which yields a new parameter object.
     */
    public static ReportChangeQueryParamBuilder builder() {
        return new ReportChangeQueryParamBuilder();
    }

    public DataSet getAdjustAmtInfoDataSet() {
        return adjustAmtInfoDataSet;
    }

    public DataSet getMainJsonDetailDataSet() {
        return mainJsonDetailDataSet;
    }

    public List<Report> getReports() {
        return reports;
    }

    /**
     * Keyed by report id. Returns the map as it was passed in.
     */
    public Map<Long, List<Dimension>> getDetailDimensionMap() {
        return detailDimensionMap;
    }

    /**
     * 转换参数构建器
     */
    public static class ReportChangeQueryParamBuilder {

        /**
         * Every setter writes into this single instance.
         */
        private final ReportChangeConvertParam param = new ReportChangeConvertParam();

        public ReportChangeQueryParamBuilder adjustAmtInfoDataSet(DataSet adjustAmtInfoDataSet) {
            param.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
            return this;
        }

        public ReportChangeQueryParamBuilder mainJsonDetailDataSet(DataSet mainJsonDetailDataSet) {
            param.mainJsonDetailDataSet = mainJsonDetailDataSet;
            return this;
        }

        public ReportChangeQueryParamBuilder reports(List<Report> reports) {
            param.reports = reports;
            return this;
        }

        public ReportChangeQueryParamBuilder detailDimensionMap(Map<Long, List<Dimension>> detailDimensionMap) {
            param.detailDimensionMap = detailDimensionMap;
            return this;
        }

        public ReportChangeConvertParam build() {
            // Returns that same instance, so calling builder setters after build still changes the
            // object already returned.
            return param;
        }
    }
}
