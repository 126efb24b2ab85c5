/*
 * Supplies a report template, a period type, period members and the report data rows, and filters
 * those rows by dimension values. Filtering keeps a row when it has every target dimension and its
 * value for each one equals the target value at the same position in the parallel value list.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public interface ReportDataSource {

    /**
     * 获取模板对象
     * @return 模板对象
     */
    ReportTemplate getTemplate();

    /**
     * 获取报表期间
     * @return 报表期间
     */
    ReportPeriodType getReportPeriodType();
    /**
     * 获取报表列表
     * @return 预算表列表
     */
    List<ReportData> getReportDataList();

    List<PeriodMember> getPeriodMemberList();

    /**
     * 获取符合参数中维度信息的报表数据
     * @param targetDimIdList 维度id列表
     * @param targetDimValList 维度值列表
     * @return 报表数据列表
     */
    default List<ReportData> getReportDataByDimInfo(List<Long> targetDimIdList, List<Object> targetDimValList) {
        // Filters the source's own full row list.
        return getReportDataByDimInfo(targetDimIdList, targetDimValList, getReportDataList());
    }

    /**
     * 根据维度信息，从dataList中过滤数据
     * @param targetDimIdList 维度id列表
     * @param targetDimValList 维度值列表
     * @param reportDataList 报表数据列表
     * @return 报表数据列表
     */
    default List<ReportData> getReportDataByDimInfo(List<Long> targetDimIdList, List<Object> targetDimValList, List<ReportData> reportDataList) {
        List<ReportData> matchedDataList = new ArrayList<>();
        // The set is used only to test that a row has all target dimensions. An empty target list
        // matches every row, because containsAll of an empty set is true and the value loop does
        // not run.
        Set<Long> targetDimIdSet = new HashSet<>(targetDimIdList);
        for (ReportData reportData : reportDataList) {
            List<Long> dimIdList = reportData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            Set<Long> dimIdSet = new HashSet<>(dimIdList);
            boolean dimensionMatch = dimIdSet.containsAll(targetDimIdSet);
            if (!dimensionMatch) {
                continue;
            }
            List<Object> dimValList = reportData.getDimValList();
            boolean dimValMatch = true;
            for (int i = 0; i < targetDimIdList.size(); i++) {
                Long targetDimId = targetDimIdList.get(i);
                // Row dimensions may be in any order, and the containsAll check guarantees that
                // indexOf finds each id. For example, targets [A, B] with values [1, 2] match a
                // row with dimensions [B, C, A] and values [2, x, 1].
                int dimIndex = dimIdList.indexOf(targetDimId);
                Object dimVal = dimValList.get(dimIndex);
                Object targetVal = targetDimValList.get(i);
                // Objects.equals handles null, so a null target matches only a null row value.
                if(!Objects.equals(dimVal, targetVal)){
                    dimValMatch = false;
                    break;
                }
            }
            if (dimValMatch) {
                matchedDataList.add(reportData);
            }
        }
        return matchedDataList;
    }
}
