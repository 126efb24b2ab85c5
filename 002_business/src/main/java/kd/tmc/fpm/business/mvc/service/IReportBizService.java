package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 报表业务相关接口
 *
 */
public interface IReportBizService {

	/**
	 * 重新生成报表(在方案发生更改后需要调用该接口进行重建)
	 *
	 * @param preparePlanId 预算准备id
	 * @return 重新生成后的计划报表内容
	 */
	FpmOperateResult<List<Long>> generateReportByPrepareId(Long preparePlanId);

	/**
	 * 根据报表id获取报表（所有单据）
	 *
	 * @param reportId
	 * @return
	 */
	FpmOperateResult<Report> loadReport(Long reportId);

	/**
	 * 审核控制报错错误的审核，其他功能按常理处理
	 *
	 * @param report
	 * @return
	 */
	FpmOperateResult auditReport(Report report, ReportOpType reportOpType);

	/**
	 * 反审核控制报错错误的反审核，其他功能按常理处理
	 *
	 * @param report
	 * @return
	 */
	FpmOperateResult unAuditReport(Report report, ReportOpType reportOpType);

	/**
	 * 提交：控制报错账号登账标记为预占提交状态，其他功能按常理处理
	 *
	 * @param report 预算报表
	 * @return
	 */
	FpmOperateResult submitReport(Report report, ReportOpType reportOpType);

	/**
	 * 撤回：将登账标记未占用登账的执行记录回写为可细分控制，其他功能直接手动处理
	 *
	 * @param report 预算报表
	 * @return
	 */
	FpmOperateResult unSubmitReport(Report report, ReportOpType reportOpType);

	/**
	 * 保存单据
	 *
	 * @param report 预算报表
	 * @return
	 */
	FpmOperateResult<Report> saveReport(Report report);

	/**
	 * 特殊取数，适用于手工分摊和导入数据
	 *
	 * @param billMatchRule
	 * @param report
	 * @param planSystem
	 * @param changeBillDimList
	 * @param isImportData
	 */
	FpmOperateResult<Report> smartGetVal(BillMatchRule billMatchRule,
										 Report report, FundPlanSystem planSystem, List<TemplateDim> changeBillDimList, boolean isImportData);


}
