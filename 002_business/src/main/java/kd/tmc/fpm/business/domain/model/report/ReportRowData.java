/*
 * Bundles one adjustment data row with two maps keyed by report id, one of report templates and
 * one of detail dimensions, so code converting that row takes everything it needs from one object.
 * The fields are final and set only by the constructor, but the maps are kept as passed, so their
 * contents can still change from outside.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 调整单的一行调整数据，连同转换这一行所需的报表模板和明细维度
 */
public class ReportRowData {

    /**
     * 调整数据行
     */
    private final Row row;
    /**
     * 报表模板，key：报表id
     */
    private final Map<Long, ReportTemplate> reportTemplateMap;
    /**
     * 明细维度，key：报表id
     */
    private final Map<Long, List<Dimension>> detailDimMap;

    public ReportRowData(Row row, Map<Long, ReportTemplate> reportTemplateMap, Map<Long, List<Dimension>> detailDimMap) {
        this.row = row;
        this.reportTemplateMap = reportTemplateMap;
        this.detailDimMap = detailDimMap;
    }

    public Row getRow() {
        return row;
    }

    public Map<Long, ReportTemplate> getReportTemplateMap() {
        return reportTemplateMap;
    }

    public Map<Long, List<Dimension>> getDetailDimMap() {
        return detailDimMap;
    }
}
