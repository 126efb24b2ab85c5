/*
 * Checks that AmountUtil.convert moves amounts between units and gives results with twelve decimal
 * places, rounded half-even.
 */
package kd.tmc.fpm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额单位换算：计划控制按报表的金额单位折算单据金额。
 */
public class AmountUtilTest {

    @Test
    public void convertsThroughYuanWithTwelveDecimalsHalfEven() {
        assertEquals(new BigDecimal("1500000"),
                AmountUtil.convert(AmountUnitEnum.THOUSAND, AmountUnitEnum.ONE, new BigDecimal("1500")));
        // 3333.333333333333 yuan divided by ten thousand is 0.3333333333333333, cut to twelve
        // places.
        assertEquals(new BigDecimal("0.333333333333"),
                AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.TEN_THOUSAND, new BigDecimal("3333.333333333333")));
        // 0.00025 divided by one hundred million is 0.0000000000025; half-even rounding drops the
        // final 5 and keeps the even 2.
        assertEquals(new BigDecimal("0.000000000002"),
                AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.HUNDRED_MILLION, new BigDecimal("0.00025")));
    }
}
