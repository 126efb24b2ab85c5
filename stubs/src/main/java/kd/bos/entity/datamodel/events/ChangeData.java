/*
 * 平台字段值改变数据 ChangeData 的替身：一次改值涉及的数据行、行号、旧值和新值。
 * Stand-in for the platform's change data: the row, row index, old value and new value of one change.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final DynamicObject dataEntity;

    private final int rowIndex;

    private final Object oldValue;

    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * 被改的数据行（单据头字段为表单的数据包）。
     */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * 分录行号，从 0 开始；单据头字段为 0。
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
