/*
 * Wraps one plan execution record for control checks, caching the bill id, entity type, operation
 * type, actual amount and a dimension combination built from the record. The constructor does all
 * the work, and nothing changes the fields afterwards. isMatch compares two wrappers only by their
 * dimension combinations.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

public class PlanRecordInfo {
    /**
     * 源单billid
     */
    private Long billId;
    /**
     * 实体
     */
    private String entityName;
    /**
     * 下达组织
     */
    private Long reportOrgId;
    /**
     * 实际执行值
     */
    private BigDecimal actAmt;

    private DimensionCombination dimensionCombination;

    private PlanExecuteRecord planExecuteRecord;

    private PlanExecuteOpType planExecuteOpType;
    private static Log logger = LogFactory.getLog(PlanRecordInfo.class);

    public PlanRecordInfo(PlanExecuteRecord planExecuteRecord) {
        // The log line reads the execute status first, so a null record or a null status fails
        // here with NullPointerException before any field is set.
        logger.info("执行记录:{},状态:{}",planExecuteRecord, planExecuteRecord.getExecuteStatus().getValue());
        this.planExecuteRecord = planExecuteRecord;
        this.billId = planExecuteRecord.getBillBizInfo().getBillId();
        this.dimensionCombination = new DimensionCombination(planExecuteRecord);
        // The report org comes from the combination just built, so the combination must be created
        // before this line.
        this.reportOrgId = dimensionCombination.getReportOrgId();
        this.planExecuteOpType = planExecuteRecord.getExecuteOpType();
        this.entityName = planExecuteRecord.getBillBizInfo().getEntityType();
        this.actAmt = planExecuteRecord.getActAmount();
    }

    public Long getBillId() {
        return billId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public DimensionCombination getDimensionCombination() {
        return dimensionCombination;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public String getEntityName() {
        return entityName;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public boolean isMatch(PlanRecordInfo planRecordInfo) {
        // Bill, amount and operation type play no part in the match, and a null argument throws
        // NullPointerException.
        return dimensionCombination.isMatch(planRecordInfo.getDimensionCombination());
    }


}
