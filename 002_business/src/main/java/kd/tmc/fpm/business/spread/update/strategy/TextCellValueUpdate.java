/*
 * Validates and stores edits to text cells: check rejects text longer than 125 characters with a
 * localized message, dealValue writes the value with numbers turned into plain digit strings, and
 * custom gives the cell the text format "@".
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.update.AbsCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public class TextCellValueUpdate extends AbsCellValueUpdate {

    public TextCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }

    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellType) {
        Tuple<Boolean, String> resTuple = CHECK_NOTCLEAR_MSG;
        if (!EmptyUtil.isEmpty(event.getNewValue())) {
            String newValue = event.getNewValue().toString();
            // Length is counted in UTF-16 chars; exactly 125 still passes.
            if (newValue.length() > 125) {
                return Tuple.create(Boolean.TRUE, ResManager.loadKDString("文本长度请控制在125以内", "TextCellValueUpdate_01", "tmc-fpm-business"));
            }
        }
        return resTuple;
    }

    @Override
    protected void dealValue(Cell cell, Object value) {
        // A null value leaves the cell's existing values untouched rather than clearing them.
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            // Going through BigDecimal avoids exponent forms: a Double 1.0E10 becomes
            // "10000000000".
            BigDecimal bd = new BigDecimal(value.toString());
            value = String.format("%s", bd.toPlainString());
        }
        cell.setValue(value);
        cell.setNewValue(value);
        cell.setDisplayValue(value);
    }

    @Override
    public void custom(CellStyleInfo cellStyle) {
        super.custom(cellStyle);
        cellStyle.setFm("@");
    }
}
