/*
 * 平台扩展数据包 ExtendedDataEntity 的替身：校验器拿到的一个数据包及其在本批中的序号。
 * Stand-in for the platform's extended data entity: one object handed to validators, with its
 * index in the batch.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final int dataEntityIndex;

    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * 数据包的字段值。
     */
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    /**
     * 数据包的主键。
     */
    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /**
     * 单据编号（单据取单据编号字段，其余取 number），没有时为空串。
     */
    public String getBillNo() {
        String field = dataEntity.getDataEntityType() instanceof BillEntityType
                ? ((BillEntityType) dataEntity.getDataEntityType()).getBillNo() : "number";
        return dataEntity.containsProperty(field) ? dataEntity.getString(field) : "";
    }
}
