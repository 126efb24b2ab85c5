/*
 * Converts a monetary amount between AmountUnitEnum units in two steps. It first multiplies the
 * amount up to the base unit ONE, then divides down to the target unit. A source or target unit
 * outside the five handled ones, including null, raises KDBizException.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.common.enums.AmountUnitEnum;

public class AmountUtil {
	/**
	 * 1、计算精度为：小数点后12位
	 * 2、银行家舍入（HALF_EVEN）
	 */
	public static BigDecimal convert(AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit, BigDecimal amount) {
		BigDecimal oneAmount = null;
		//先转成“元”
		if (sourceUnit == AmountUnitEnum.ONE) {
			oneAmount = amount;
		} else if (sourceUnit == AmountUnitEnum.THOUSAND) {
			oneAmount = amount.multiply(new BigDecimal(1000));
		} else if (sourceUnit == AmountUnitEnum.TEN_THOUSAND) {
			oneAmount = amount.multiply(new BigDecimal(10000));
		} else if (sourceUnit == AmountUnitEnum.MILLION) {
			oneAmount = amount.multiply(new BigDecimal(1000000));
		} else if (sourceUnit == AmountUnitEnum.HUNDRED_MILLION) {
			oneAmount = amount.multiply(new BigDecimal(100000000));
		} else {
			throw new KDBizException("金额单位错误");
		}
		//再从“元”转到目标单位
		BigDecimal result = null;
		// When the target is ONE no division happens, so the result keeps the scale the
		// multiplication produced rather than 12 decimals.
		if (targetUnit == AmountUnitEnum.ONE) {
			result = oneAmount;
		} else if (targetUnit == AmountUnitEnum.THOUSAND) {
			// Example: 1.5 TEN_THOUSAND to THOUSAND gives 15000.0, and 15000.0 / 1000 is
			// 15.000000000000 at 12 places; a tie at the 12th place rounds to the even digit.
			result = oneAmount.divide(new BigDecimal(1000), 12, BigDecimal.ROUND_HALF_EVEN);
		} else if (targetUnit == AmountUnitEnum.TEN_THOUSAND) {
			result = oneAmount.divide(new BigDecimal(10000), 12, BigDecimal.ROUND_HALF_EVEN);
		} else if (targetUnit == AmountUnitEnum.MILLION) {
			result = oneAmount.divide(new BigDecimal(1000000), 12, BigDecimal.ROUND_HALF_EVEN);
		} else if (targetUnit == AmountUnitEnum.HUNDRED_MILLION) {
            result = oneAmount.divide(new BigDecimal(100000000), 12, BigDecimal.ROUND_HALF_EVEN);
        } else {
			throw new KDBizException("金额单位错误");
		}
		return result;
	}
}
