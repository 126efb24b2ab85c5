/*
 * Serializable holder for opening balances, as returned by the analysis report queries. It keeps
 * one total in the unified accounting currency and a map from currency id to that currency's
 * total.
 */
package kd.tmc.fpm.business.domain.service.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * @描述 期初余额
 */
public class PeriodStartBalance implements Serializable {

    //统一核算币期初汇总金额
    private BigDecimal allBalance;
    //各币别期初汇总金额
    private Map<Long, BigDecimal> currencyBalance;

    public BigDecimal getAllBalance() {
        return allBalance;
    }

    public void setAllBalance(BigDecimal allBalance) {
        this.allBalance = allBalance;
    }

    /**
     * Not initialised, so this is null until setCurrencyBalance is called.
     */
    public Map<Long, BigDecimal> getCurrencyBalance() {
        return currencyBalance;
    }

    public void setCurrencyBalance(Map<Long, BigDecimal> currencyBalance) {
        this.currencyBalance = currencyBalance;
    }
}
