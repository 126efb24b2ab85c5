package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;

/**
 * @Description 报告仓储
 */
public interface IReportRepository {

    /**
     * 获取指定条件报表是否存在, 并且是否有父组织
     * @return Key 源单号+主体+策略+时间范围， Value 是否含有父组织
     */
    Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditions);

    ReportPrepare loadReportPrepare(Long planReportId);

    /**
     * 根据id获取报告
     * @param reportId report id
     * @return report
     */
    Report loadReport(long reportId);

    /**
     * Batch form of loadReport(long). Taking a Set means each id is requested at most once.
     */
    List<Report> loadReport(Set<Long> reportIds);

    /**
     * Like loadReport(Set), but also takes a ReportNeedPropDTO that names the properties to load.
     */
    List<Report> loadSimpleReport(Set<Long> reportIds, ReportNeedPropDTO needProps);

    /**
     * 保存报告
     *
     * @param report report
     * @return 保存后的report
     */
    Report saveReport(Report report);

    /**
     * 保存报告
     */
    void updateReport(List<Report> report);

    /**
     * 提交报告
     *
     * @param reportId report id
     */
    void submit(long reportId);

    /**
     * 审核报告
     *
     * @param reportId report id
     */
    void audit(long reportId);

    /**
     * 反审核报告
     *
     * @param reportId report id
     */
    void unAudit(long reportId);

    /**
     * 撤销报告
     *
     * @param reportId report id
     */
    void unSubmit(long reportId);

    /**
     * 保存报告头数据
     * @param reports 报告
     */
    List<Long> saveReportWithoutData(List<Report> reports);

    /**
     * 通过主体+期间获取父报告
     * @param orgId 主体
     * @param periodId 期间
     * @return parent report
     */
    Report queryParentReport(Long orgId, Long periodId, Long schemeId);

    /**
     * 查询父报告id
     * @param currOrgId 包含子级的主体
     * @return parent report id
     */
    Long queryParentReportId(Long currOrgId);

    /**
     * 查询子报告
     * @param parentId 父报告id
     * @return sub report
     */
    List<Report> querySubReport(Long parentId);

    /**
     * 查询子报告id
     * @param parentId 父报告id
     * @return sub report id
     */
    List<Long> querySubReportId(Long parentId);

    /**
     * 只更新报告基础信息
     * @param dtos 基础信息
     */
    void updateBaseInfo(List<ReportUpdateDTO> dtos);
}
