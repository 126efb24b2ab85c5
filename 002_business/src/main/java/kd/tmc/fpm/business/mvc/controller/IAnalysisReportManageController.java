package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * description: 分析报表管理控制器接口定义
 */
public interface IAnalysisReportManageController {

    /**
     * description: 加载分析报表
     *
     * @param reportType
     * @param headerinfo
     * @return void
     */
    void loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader headerinfo);

}
