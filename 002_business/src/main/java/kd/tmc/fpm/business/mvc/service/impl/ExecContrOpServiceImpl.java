/*
 * Works out new amounts for report data cells when plan execution records are cancelled, deleted
 * or have pre-occupations released, and builds derived records by cloning a base record. Each
 * amount method walks the record's matched report data and converts the record amount from single
 * units to the cell's unit. It then combines that with the cell's current value and appends a (new
 * value, cell) tuple to updateParams. sumFlagMap carries the running value per cell id across
 * calls, so repeated hits on one cell in a batch build on the previous result rather than the
 * stored amount.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IExecContrOpService;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class ExecContrOpServiceImpl implements IExecContrOpService {
    @Override
    public PlanExecuteRecord cancelRealAmtRecord(PlanExecuteRecord baseRecord, List<Tuple<BigDecimal, ReportData>> updateParams, List<PlanExecuteRecord> updateRecords, Map<Long, BigDecimal> sumFlagMap) {
        // The clone leaves the base record unchanged. The CANCEL copy is queued in updateRecords
        // and its amount is taken off each cell's actual amount; for example, actual 100 less a
        // converted 30 gives 70.
        PlanExecuteRecord cancelRecord = baseRecord.clone();

        cancelRecord.setExecuteOpType(PlanExecuteOpType.CANCEL);
        updateRecords.add(cancelRecord);
        //更新实发金额
        for (ReportData reportData : baseRecord.getMatchedReportDataList()) {
            BigDecimal originValue = BigDecimal.ZERO;
            if (sumFlagMap.containsKey(reportData.getId())) {
                originValue = sumFlagMap.get(reportData.getId());
            } else {
                originValue = reportData.getActAmt();
            }
            BigDecimal cancelAmount = baseRecord.getActAmount();
            AmountUnit amountUnit = reportData.getAmountUnit();
            // Looking up AmountUnitEnum by the AmountUnit name requires both enums to share
            // constant names. A name missing from AmountUnitEnum throws IllegalArgumentException.
            cancelAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), cancelAmount);
            cancelAmount = originValue.subtract(cancelAmount);

            sumFlagMap.put(reportData.getId(), cancelAmount);
            updateParams.add(Tuple.create(cancelAmount, reportData));//更新实发
        }
        return cancelRecord;
    }

    @Override
    public void deleteRecordAndUpdateAmt(PlanExecuteRecord executeRecord, List<Tuple<BigDecimal, ReportData>> updateParams, Map<Long, BigDecimal> sumFlagMap) {
        // Only the flag is set; the record is not added to any list, so persisting it is up to the
        // caller.
        executeRecord.setDeleteStatus(true);

        //更新各项额度
        for (ReportData reportData : executeRecord.getMatchedReportDataList()) {
            BigDecimal originValue = BigDecimal.ZERO;
            if (sumFlagMap.containsKey(reportData.getId())) {
                originValue = sumFlagMap.get(reportData.getId());
            } else {
                //判断需更新的名称 lockAmt/actAmt
                switch (executeRecord.getExecuteOpType()) {
                    case WRITE:
                    case CANCEL:
                    case RELEASE:
                        originValue = reportData.getActAmt();
                        break;
                    case PRE_OCCUPY_WRITE:
                    case PRE_OCCUPY_RELEASE:
                        originValue = reportData.getLockAmt();
                        break;
                    default:
                        break;
                }
            }

            BigDecimal bizAmount = executeRecord.getActAmount();
            // Release records carry a negative amount, as genCancelPreOccupyRecord and
            // releasePreOccRecord store it, so negating it gives a positive sum.
            if(executeRecord.getExecuteOpType()==PlanExecuteOpType.PRE_OCCUPY_RELEASE){
                bizAmount = bizAmount.negate();
            }
            AmountUnit amountUnit = reportData.getAmountUnit();
            bizAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), bizAmount);

            // Write, release and pre-occupy write amounts are subtracted, for example lock 100
            // less 30 gives 70. Cancel and pre-occupy release amounts are added, so a release of
            // -40 becomes 40 and lock 60 goes to 100.
            switch (executeRecord.getExecuteOpType()) {
                case WRITE:
                case RELEASE:
                case PRE_OCCUPY_WRITE:
                    bizAmount = originValue.subtract(bizAmount);
                    break;
                case CANCEL:
                case PRE_OCCUPY_RELEASE:

                    bizAmount = originValue.add(bizAmount);
                    break;
                default:
                    break;
            }

            sumFlagMap.put(reportData.getId(), bizAmount);
            updateParams.add(Tuple.create(bizAmount, reportData));
        }
    }

    @Override
    public PlanExecuteRecord generateOccupyRecord(PlanExecuteRecord baseRecord) {
        // Copies the base record as a pre-occupy write dated now, in initial status and linked
        // back through the original record id. No cell amounts or lists are touched.
        PlanExecuteRecord occupyRecord = baseRecord.clone();
        occupyRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        occupyRecord.setExecuteDate(new Date());
        occupyRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
        occupyRecord.setOriginalRecordId(baseRecord.getId());
        return occupyRecord;
    }

    @Override
    public PlanExecuteRecord genCancelPreOccupyRecord(PlanExecuteRecord baseRecord) {
        PlanExecuteRecord occupyRecord = baseRecord.clone();
        occupyRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        occupyRecord.setExecuteDate(new Date());
        occupyRecord.setExecuteStatus(PlanExecuteStatus.INITIALIZE);
        occupyRecord.setOriginalRecordId(baseRecord.getId());
        // The copy holds the negated base amount, so 50 becomes -50.
        occupyRecord.setActAmount(baseRecord.getActAmount().negate());
        return occupyRecord;
    }

    @Override
    public PlanExecuteRecord releasePreOccRecord(PlanExecuteRecord baseRecord, List<Tuple<BigDecimal, ReportData>> updateParams, List<PlanExecuteRecord> updateRecords, Long relationId, BigDecimal realseAmt, Map<Long, BigDecimal> sumFlagMap) {
        PlanExecuteRecord releaseRecord = baseRecord.clone();

        releaseRecord.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        // With no release amount given, the whole base amount is released as its negative; a given
        // amount is stored as passed.
        releaseRecord.setActAmount(realseAmt==null? baseRecord.getActAmount().negate():realseAmt);
        releaseRecord.setOriginalRecordId(baseRecord.getId());
        releaseRecord.setRelateRecordId(relationId);
        updateRecords.add(releaseRecord);

        //更新预占金额
        if (!CollectionUtils.isEmpty(baseRecord.getMatchedReportDataList())) {
            for (ReportData reportData : baseRecord.getMatchedReportDataList()) {
                BigDecimal originValue = BigDecimal.ZERO;
                if (sumFlagMap.containsKey(reportData.getId())) {
                    originValue = sumFlagMap.get(reportData.getId());
                } else {
                    originValue = reportData.getLockAmt();
                }
                BigDecimal releaseAmount = realseAmt==null? baseRecord.getActAmount().negate():realseAmt;
                BigDecimal realAmt = releaseAmount.negate();
                AmountUnit amountUnit = reportData.getAmountUnit();
                realAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), realAmt);
                // The release amount is negated back before it is subtracted from the lock amount.
                // For example, base 50 with no release amount gives -50, then 50, so lock 80
                // becomes 30, while a given -20 leaves lock 60.
                realAmt = originValue.subtract(realAmt);

                sumFlagMap.put(reportData.getId(), realAmt);
                updateParams.add(Tuple.create(realAmt, reportData));//更新预占
            }
        }
        return releaseRecord;
    }
}
