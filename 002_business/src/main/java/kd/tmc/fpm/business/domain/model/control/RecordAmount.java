/*
 * Keeps running totals for one execution record: actual-occupation and pre-occupation amounts
 * start at zero and grow only through the add methods.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 执行记录的金额汇总：实占（实占、返还）和预占（预占、释放预占）分别累加
 */
public class RecordAmount implements Serializable {

    /**
     * 执行记录id
     */
    private final Long id;
    /**
     * 实占金额
     */
    private BigDecimal actRealAmount = BigDecimal.ZERO;
    /**
     * 预占金额
     */
    private BigDecimal preRealAmount = BigDecimal.ZERO;

    /**
     * The id is final and set only here.
     */
    public RecordAmount(Long id) {
        this.id = id;
    }

    /**
     * 累加实占金额，空值不累加
     */
    public void addActRealAmount(BigDecimal amount) {
        if (amount != null) {
            // BigDecimal is immutable, so the sum is reassigned; e.g. 0 plus 100 then plus -30
            // leaves 70.
            this.actRealAmount = this.actRealAmount.add(amount);
        }
    }

    /**
     * 累加预占金额，空值不累加
     */
    public void addPreRealAmount(BigDecimal amount) {
        if (amount != null) {
            this.preRealAmount = this.preRealAmount.add(amount);
        }
    }

    public Long getId() {
        return id;
    }

    public BigDecimal getActRealAmount() {
        return actRealAmount;
    }

    public BigDecimal getPreRealAmount() {
        return preRealAmount;
    }
}
