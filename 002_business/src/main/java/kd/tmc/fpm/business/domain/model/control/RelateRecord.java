/*
 * Pairs an original execution record with the records that refer to it and totals their amounts as
 * a positive released figure. The constructor takes the first related record, more are appended
 * with addRelateRecord, and the original reference cannot be replaced.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 原执行记录（如预占记录）与关联到它的执行记录（如释放预占记录）
 */
public class RelateRecord implements Serializable {

    /**
     * 原执行记录
     */
    private final PlanExecuteRecord originalRecord;
    /**
     * 关联的执行记录
     */
    private final List<PlanExecuteRecord> relateRecordList = new ArrayList<>(4);

    /**
     * Mind the argument order: the related record comes first, the original second.
     */
    public RelateRecord(PlanExecuteRecord relateRecord, PlanExecuteRecord originalRecord) {
        this.originalRecord = originalRecord;
        this.relateRecordList.add(relateRecord);
    }

    public void addRelateRecord(PlanExecuteRecord relateRecord) {
        this.relateRecordList.add(relateRecord);
    }

    /**
     * 关联执行记录已释放的金额（释放记录为负数，取其合计的相反数，为正数），金额为空的记录不计
     */
    public BigDecimal getRealAmount() {
        BigDecimal realAmount = BigDecimal.ZERO;
        for (PlanExecuteRecord relateRecord : relateRecordList) {
            if (relateRecord != null && relateRecord.getActAmount() != null) {
                // Subtracting flips the sign; e.g. related amounts -30 and -20 give 0 - (-30) -
                // (-20) = 50. A positive related amount lowers the total instead.
                realAmount = realAmount.subtract(relateRecord.getActAmount());
            }
        }
        return realAmount;
    }

    public PlanExecuteRecord getOriginalRecord() {
        return originalRecord;
    }

    public List<PlanExecuteRecord> getRelateRecordList() {
        return relateRecordList;
    }

    @Override
    public String toString() {
        return "RelateRecord{" +
                "originalRecord=" + originalRecord +
                ", relateRecordList=" + relateRecordList +
                '}';
    }
}
