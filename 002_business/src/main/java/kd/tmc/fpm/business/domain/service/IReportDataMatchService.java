/*
 * Contract for matching a triggering report data item against related report data, either by
 * filtering the related list on control bases or by picking the parent item for a given scheme
 * entry and dimension type.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IReportDataMatchService {

    /**
     *  根据出发方和相关方、管控依据，获取匹配条件的相关方必要维度报表数据列表
     */
    List<ReportData> getMustDimensionReportData(ReportData reportData, List<ReportData> accordingReportData, Set<ControlStrategyDetail.DetailControlBasis> detailControlBasisSet);

    /**
     *  根据出发方报表数据获取相关方的父节点报表数据
     */
    ReportData getParentReportData(ReportData reportData, List<ReportData> accordingReportData, Long agrSchemeEntryId, DimensionType dimensionType);
}
