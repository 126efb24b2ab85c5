package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * @description 专题分析报表管理接口
 */
public interface IAnalysisReportManageService {

    /**
     * 加载专题分析报表
     *
     * @param reportType     报表类型
     * @param analysisHeader 报表头信息
     */
    FpmOperateResult<ReportModel> loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader analysisHeader);

}
