/*
 * Validates and stores edits to amount cells as one AbsCellValueUpdate strategy. check passes only
 * plain decimal text and pairs TRUE with a localized message for non-numeric text or scientific
 * notation. dealValue turns the value into a BigDecimal and writes it to the cell's value, new
 * value and display value. custom right-aligns the cell and sets a thousands-grouped two-decimal
 * format.
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.update.AbsCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

public class AmountCellValueUpdate extends AbsCellValueUpdate {
    /**
     * 是否是数字——判断是否包含字母
     */
    private final static String REGEXP_ISDIGITAL = "^-?[0-9]+(\\.[0-9]+)?$";
    /**
     * 是否是科学技术法
     */
    private final static String REGEXP_SCIENTIFICCOUNT = "^-?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?$";
    /**
     * 数字范围
     */
    private final static String REGEXP_DIGITALRANGE = "^-?[0-9]{1,13}(\\.[0-9]{1,10})?$";

    private final static Integer DEFAULT_AMTPRECISION = 4;

    public AmountCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }

    /**
     * Returns CHECK_NOTCLEAR_MSG for a null or blank value. A value whose text fails REGEXP_SCIENTIFICCOUNT
     * returns (TRUE, message); a number written in scientific notation returns (TRUE, message) too.
     */
    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellType) {
        Tuple<Boolean, String> resTuple = CHECK_NOTCLEAR_MSG;
        Object newValue = event.getNewValue();
        // 校验金额
        if (null != newValue && !Objects.isNull(newValue) && !EmptyUtil.isEmpty(newValue.toString().trim())) {
            // Despite its name, this flag is true only for plain decimals such as "-3.25"; "5."
            // and ".5" fail because digits must follow the point. The regex tests use the
            // untrimmed text, so " 12" fails the format check even though the blank test above
            // trims.
            boolean scientificCheck = newValue.toString().matches(REGEXP_ISDIGITAL);
            boolean fmResult = newValue.toString().matches(REGEXP_SCIENTIFICCOUNT);
            if (!fmResult) {
                String errMsg = ResManager.loadKDString("单元格%s为%s类型单元格，请填写正确的值。",
                        "AmountCellValueUpdate_1", "tmc-fpm-business", ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow()), cellType.getName());
                resTuple = Tuple.create(Boolean.TRUE, errMsg);

            } else if (!scientificCheck) {
                String errMsg = ResManager.loadKDString("暂不支持科学计数法的数字（存在精度损失），请填写正确的值。",
                        "AmountCellValueUpdate_4", "tmc-fpm-business");
                resTuple = Tuple.create(Boolean.TRUE, errMsg);
            }
        }
        return resTuple;
    }

    @Override
    protected void dealValue(Cell cell, Object value) {
        value = value == null || EmptyUtil.isEmpty(value.toString().trim()) ? BigDecimal.ZERO : value;
        // new BigDecimal throws NumberFormatException for text that does not parse.
        // stripTrailingZeros turns "12.500" into 12.5 and "100" into 1E+2, and that one BigDecimal
        // is stored in all three cell fields.
        value = new BigDecimal(value.toString()).stripTrailingZeros();
        cell.setValue(value);
        cell.setNewValue(value);
        cell.setDisplayValue(value);
    }

    @Override
    public void custom(CellStyleInfo cellStyle) {
        super.custom(cellStyle);
        cellStyle.setHa(HorizontalAlignEnum.RIGHT);
        // Excel-style pattern: 1234.5 shows as 1,234.50.
        cellStyle.setFm("#,##0.00");
    }
}
