/*
 * Accumulates inflow, outflow and balance adjustment totals for one key made of a currency and up
 * to two page dimension members. The key and amount unit are fixed at construction. The three
 * totals start at zero and grow through addAdjustAmtInfo, which treats missing values as zero.
 * CombinationKey defines value equality, so equal keys match each other in hash-based collections.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 额度调整信息：按 币别+页面维度成员 组合汇总的流入、流出、余额调整总额
 */
public class AdjustAmtInfo implements Serializable {

    /**
     * 组合键
     */
    private final CombinationKey combinationKey;
    /**
     * 金额单位
     */
    private final AmountUnit amountUnit;
    /**
     * 流入调整总额
     */
    private BigDecimal adjustSumAmtIn = BigDecimal.ZERO;
    /**
     * 流出调整总额
     */
    private BigDecimal adjustSumAmtOut = BigDecimal.ZERO;
    /**
     * 余额调整总额
     */
    private BigDecimal adjustSumAmtBal = BigDecimal.ZERO;

    /**
     * The totals start at BigDecimal.ZERO, not null.
     */
    public AdjustAmtInfo(CombinationKey combinationKey, AmountUnit amountUnit) {
        this.combinationKey = combinationKey;
        this.amountUnit = amountUnit;
    }

    /**
     * 累加另一条调整信息的流入、流出、余额调整总额，空值按0处理
     */
    public void addAdjustAmtInfo(AdjustAmtInfo adjustAmtInfo) {
        // A null argument leaves all totals unchanged.
        if (adjustAmtInfo == null) {
            return;
        }
        // The other info's key and unit are not compared, so the caller must merge only infos with
        // the same key and unit. For example, totals 100/50/0 plus 20/null/5 give 120/50/5.
        this.adjustSumAmtIn = add(this.adjustSumAmtIn, adjustAmtInfo.getAdjustSumAmtIn());
        this.adjustSumAmtOut = add(this.adjustSumAmtOut, adjustAmtInfo.getAdjustSumAmtOut());
        this.adjustSumAmtBal = add(this.adjustSumAmtBal, adjustAmtInfo.getAdjustSumAmtBal());
    }

    /**
     * Null-safe sum: a null left side becomes zero, and a null right side adds nothing. The result
     * is never null, and two nulls give ZERO.
     */
    private static BigDecimal add(BigDecimal left, BigDecimal right) {
        BigDecimal result = left == null ? BigDecimal.ZERO : left;
        return right == null ? result : result.add(right);
    }

    public CombinationKey getCombinationKey() {
        return combinationKey;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public BigDecimal getAdjustSumAmtIn() {
        return adjustSumAmtIn;
    }

    /**
     * Can store null, which a later add treats as zero.
     */
    public void setAdjustSumAmtIn(BigDecimal adjustSumAmtIn) {
        this.adjustSumAmtIn = adjustSumAmtIn;
    }

    public BigDecimal getAdjustSumAmtOut() {
        return adjustSumAmtOut;
    }

    public void setAdjustSumAmtOut(BigDecimal adjustSumAmtOut) {
        this.adjustSumAmtOut = adjustSumAmtOut;
    }

    public BigDecimal getAdjustSumAmtBal() {
        return adjustSumAmtBal;
    }

    public void setAdjustSumAmtBal(BigDecimal adjustSumAmtBal) {
        this.adjustSumAmtBal = adjustSumAmtBal;
    }

    /**
     * 组合键：币别及至多两个自定义页面维度成员，未使用的页面维度成员为0；按三者判断相等
     */
    public static class CombinationKey implements Serializable {

        /**
         * 币别成员id
         */
        private final Long currencyId;
        /**
         * 第一个页面维度成员id
         */
        private final Long customPageDimensionMember1;
        /**
         * 第二个页面维度成员id
         */
        private final Long customPageDimensionMember2;

        public CombinationKey(Long currencyId, Long customPageDimensionMember1) {
            // Fills the second member with 0L, so (1, 2) equals (1, 2, 0L).
            this(currencyId, customPageDimensionMember1, 0L);
        }

        public CombinationKey(Long currencyId, Long customPageDimensionMember1, Long customPageDimensionMember2) {
            this.currencyId = currencyId;
            this.customPageDimensionMember1 = customPageDimensionMember1;
            this.customPageDimensionMember2 = customPageDimensionMember2;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public Long getCustomPageDimensionMember1() {
            return customPageDimensionMember1;
        }

        public Long getCustomPageDimensionMember2() {
            return customPageDimensionMember2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // getClass is used instead of instanceof, so an instance of a subclass never equals a
            // plain key.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CombinationKey that = (CombinationKey) o;
            // Objects.equals compares the Longs by value, and null matches only null.
            return Objects.equals(currencyId, that.currencyId)
                    && Objects.equals(customPageDimensionMember1, that.customPageDimensionMember1)
                    && Objects.equals(customPageDimensionMember2, that.customPageDimensionMember2);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal keys always give equal
            // hashes.
            return Objects.hash(currencyId, customPageDimensionMember1, customPageDimensionMember2);
        }
    }
}
