/*
 * Builds a comparable key from a reporting organisation and the non-detail dimension values of one
 * plan data row, taken either from an execution record or from a fetch-rule match result. Both
 * constructors take the directly set data row, fall back to the first row of a list, and share
 * buildDimValMap, so keys from records and from match results can be compared with isMatch.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;

/**
 * 维度组合：执行所在的编报主体及编制数据的体系维度取值（不含明细维度），
 * 用于判断两次执行是否落在同一组维度上
 */
public class DimensionCombination {

    /**
     * 编报主体id
     */
    private final Long reportOrgId;
    /**
     * 体系维度取值，key：维度id，value：维值
     */
    private final Map<Long, Object> dimValMap;

    /**
     * 由执行记录构建：编报主体取执行记录的编报主体，维值取执行记录对应的编制数据
     */
    public DimensionCombination(PlanExecuteRecord planExecuteRecord) {
        this.reportOrgId = planExecuteRecord.getReportOrgId();
        ReportData reportData = planExecuteRecord.getReportData();
        // The directly set row is used first; only when it is null does the first matched row take
        // its place, and with neither the map stays empty.
        if (reportData == null && planExecuteRecord.getMatchedReportDataList() != null
                && !planExecuteRecord.getMatchedReportDataList().isEmpty()) {
            reportData = planExecuteRecord.getMatchedReportDataList().get(0);
        }
        this.dimValMap = buildDimValMap(reportData);
    }

    /**
     * 由取数规则匹配结果构建：编报主体取匹配结果的编报主体，维值取匹配到的编制数据
     */
    public DimensionCombination(MatchDataResultDTO matchDataResultDTO) {
        this.reportOrgId = matchDataResultDTO.getReportOrgId();
        ReportData reportData = matchDataResultDTO.getReportData();
        // Same fallback as the record constructor: single row first, then the first row of the
        // list.
        if (reportData == null && matchDataResultDTO.getReportDataList() != null
                && !matchDataResultDTO.getReportDataList().isEmpty()) {
            reportData = matchDataResultDTO.getReportDataList().get(0);
        }
        this.dimValMap = buildDimValMap(reportData);
    }

    /**
     * Pairs dimensions and values by position; a null row or a null list gives an empty map.
     */
    private static Map<Long, Object> buildDimValMap(ReportData reportData) {
        Map<Long, Object> dimValMap = new HashMap<>(8);
        if (reportData == null || reportData.getDimList() == null || reportData.getDimValList() == null) {
            return dimValMap;
        }
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // Stops at the shorter list, so extra dimensions or values are ignored; e.g. three
        // dimensions and two values map only the first two.
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // Detail dimensions never enter the map, so two rows that differ only in detail values
            // yield equal maps; null dimension entries are skipped too.
            if (templateDim == null || templateDim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            // A repeated dimension id keeps the later value.
            dimValMap.put(templateDim.getDimensionId(), dimValList.get(i));
        }
        return dimValMap;
    }

    /**
     * 编报主体相同且各体系维度取值都相同时为同一维度组合
     */
    public boolean isMatch(DimensionCombination other) {
        if (other == null) {
            return false;
        }
        // Map equality compares each value with equals, so both sides need the same dimension ids
        // with equal values; two empty maps under the same organisation match.
        return Objects.equals(reportOrgId, other.reportOrgId) && dimValMap.equals(other.dimValMap);
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    @Override
    public String toString() {
        return "DimensionCombination{" +
                "reportOrgId=" + reportOrgId +
                ", dimValMap=" + dimValMap +
                '}';
    }
}
