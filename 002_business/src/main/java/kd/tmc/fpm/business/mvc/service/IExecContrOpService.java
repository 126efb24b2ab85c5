package kd.tmc.fpm.business.mvc.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 执行控制操作服务：生成执行记录并计算报表数据需要更新的金额
 * <p>
 * sumFlagMap 记录同一批次内每个报表数据（id）的累计金额，updateParams 收集待更新的（金额，报表数据）
 */
public interface IExecContrOpService {

    /**
     * 取消实占：生成取消记录，并扣减报表数据的实际金额
     */
    PlanExecuteRecord cancelRealAmtRecord(PlanExecuteRecord baseRecord, List<Tuple<BigDecimal, ReportData>> updateParams, List<PlanExecuteRecord> updateRecords, Map<Long, BigDecimal> sumFlagMap);

    /**
     * 删除执行记录，并回退其对报表数据金额的影响
     */
    void deleteRecordAndUpdateAmt(PlanExecuteRecord executeRecord, List<Tuple<BigDecimal, ReportData>> updateParams, Map<Long, BigDecimal> sumFlagMap);

    /**
     * 根据基础记录生成预占记录
     */
    PlanExecuteRecord generateOccupyRecord(PlanExecuteRecord baseRecord);

    /**
     * 根据预占记录生成取消预占记录
     */
    PlanExecuteRecord genCancelPreOccupyRecord(PlanExecuteRecord baseRecord);

    /**
     * 释放预占：生成释放记录，并扣减报表数据的锁定金额
     *
     * @param realseAmt 释放金额，为空时释放全部预占金额
     */
    PlanExecuteRecord releasePreOccRecord(PlanExecuteRecord baseRecord, List<Tuple<BigDecimal, ReportData>> updateParams, List<PlanExecuteRecord> updateRecords, Long relationId, BigDecimal realseAmt, Map<Long, BigDecimal> sumFlagMap);
}
