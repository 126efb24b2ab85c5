/*
 * Storage contract for execution control: bill and plan match rules, plan execution records,
 * control strategies and control time settings. Each kind is loaded by report id, rule number,
 * model id, system ids or record ids. Several operations come as single and batch pairs, and the
 * strategy and control time loaders take an all flag. Execution records can be saved, with their
 * ids returned, and deleted in batches, with an int array returned.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * @Description 执行控制仓储
 */
public interface IControlRepository {

    /** 单据匹配规则加载 */
    BillMatchRule loadBillMatchRule(long reportId);

    /** 根据规则编码获取匹配规则 */
    List<BillMatchRule> loadControlMatchRule(String number);

    /** 加载计划匹配规则 */
    BillMatchRule loadPlanMatchRule(String source, Long reportId);

    /** 批量加载单据匹配规则 */
    List<BillMatchRule> loadBillMatchRule(List<Long> billRuleIds);

    /** 加载单条计划执行记录 */
    PlanExecuteRecord loadPlanExecuteRecord(Long planId);

    /** 加载计划执行记录 */
    List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> ids, String sourceName, String billNo);
    /** 根据体系、来源和单据加载计划执行记录 */
    List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(List<Long> systemId, String sourceName, Set<Long> billIds);

    /** 批量删除计划执行记录 */
    int[] deletePlanExecuteRecord(List<Long> recordIds);

    /** 保存计划执行记录 */
    List<Long> savePlanExecuteRecord(List<PlanExecuteRecord> recordId);

    /** 批量保存执行控制规则 */
    List<Long> writeControlExecTimeService(List<ControlExecTimeRule> controlExecTimeRules);


    /** 配置策略加载 */
    List<ControlStrategy> loadStrategy(Long modelId, boolean all);

    /** 执行控制加载 */
    ControlStrategy loadStrategy(Long modelId,Long fdimensionId,Long memberId, boolean all);
    /** 执行时间控制加载 */
    List<ControlTime> loadControlTime(Long modelId, boolean all);

    /**
     * Batch form of loadControlTime, keyed by a collection of system ids instead of one model id.
     */
    List<ControlTime> loadControlTimes(Collection<Long> systemIds, boolean all);

     /**
      * Takes only a list of ids, with no source name or bill number filter, unlike
      * loadPlanExecuteRecord.
      */
     List<PlanExecuteRecord> loadRelatePlanExecuteRecord(List<Long> ids);

    /**
     * Loads execution records directly by their record ids.
     */
    List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> planRecordIds);
}
