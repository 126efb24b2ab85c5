package kd.tmc.fpm.business.domain.service;

import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 计划调整领域服务
 */
public interface IPlanChangeService {

    /**
     * 将预算报表转换为调整单报表（模板增加参考指标维度，补充最新业务数据）
     * @param report 原预算报表
     * @param changeReport 调整单报表
     * @param system 资金计划体系
     * @param changeHeader 调整单表头
     */
    void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader changeHeader);

    /**
     * 调整单保存前处理：过滤未调整数据、子表调整金额汇总到主表
     * @param changeData 调整单
     * @param subjectFlowMap 流向及其科目
     * @param fundPlanSystem 资金计划体系
     */
    void beforeSave(PlanChangeRecord changeData, Map<FlowType, Set<Long>> subjectFlowMap, FundPlanSystem fundPlanSystem);

    /**
     * 当调整单当前不是已审核: 加入最新的业务数据
     * @param changeReport 报表变更单
     * @param report 原预算报表
     */
    void changeDataBuildByRD(PlanChangeReport changeReport, Report report);
}
