/*
 * Turns one row of a plan-adjustment query into an AdjustAmtInfo keyed by currency and two
 * page-dimension members, or returns null when the row holds no adjustment entry. Field names are
 * prefixed with the entry name before lookup, and the three amounts are copied as read, so a null
 * amount stays null.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * 额度调整信息转换器：把计划调整单（fpm_reportplan_adjust）adjust_entryentity 查询结果的一行转换成 AdjustAmtInfo，
 * 列名形如 "adjust_entryentity.adjust_currency"
 */
public class AdjustAmtInfoConverter implements IConverter<AdjustAmtInfo, Row> {

    private static final String ENTRY_NAME = "adjust_entryentity";

    @Override
    public AdjustAmtInfo convert(Row row) {
        Long currencyId = row.getLong(getEntryFieldName("adjust_currency"));
        String amountUnitNumber = row.getString(getEntryFieldName("adjust_amtunit"));
        // 调整单没有额度调整分录时，查询仍会返回一行空的分录字段，这样的行不是调整信息
        if (isEmptyId(currencyId) || StringUtils.isEmpty(amountUnitNumber)) {
            return null;
        }
        // 未使用的页面维度成员按0存储，与生成调整信息时的组合键一致
        AdjustAmtInfo.CombinationKey combinationKey = new AdjustAmtInfo.CombinationKey(currencyId,
                zeroIfNull(row.getLong(getEntryFieldName("adjust_custompage1"))),
                zeroIfNull(row.getLong(getEntryFieldName("adjust_custompage2"))));
        // The unit number read from the row is already known to be non-empty when it reaches
        // AmountUnit.getByNumber here.
        AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(combinationKey, AmountUnit.getByNumber(amountUnitNumber));
        adjustAmtInfo.setAdjustSumAmtIn(row.getBigDecimal(getEntryFieldName("adjust_adjustsumamtin")));
        adjustAmtInfo.setAdjustSumAmtOut(row.getBigDecimal(getEntryFieldName("adjust_adjustsumamtout")));
        adjustAmtInfo.setAdjustSumAmtBal(row.getBigDecimal(getEntryFieldName("adjust_adjustsumamtbal")));
        return adjustAmtInfo;
    }

    /**
     * 例如 "adjust_currency" 得到 "adjust_entryentity.adjust_currency"
     */
    private String getEntryFieldName(String fieldName) {
        return String.join(".", ENTRY_NAME, fieldName);
    }

    /**
     * Null and 0 both count as no id, so a currency of 0 drops the row just as a missing one does.
     */
    private boolean isEmptyId(Long id) {
        return Objects.isNull(id) || id == 0L;
    }

    /**
     * A null page member becomes 0, while a member id of 42 passes through unchanged.
     */
    private Long zeroIfNull(Long id) {
        return Objects.isNull(id) ? Long.valueOf(0L) : id;
    }
}
