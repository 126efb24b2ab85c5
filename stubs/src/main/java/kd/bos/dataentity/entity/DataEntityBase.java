/*
 * 平台数据包基类 DataEntityBase 的替身：有主键值和实体类型的数据包。
 * Stand-in for the platform's data entity base: an object with a primary key value and a type.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    /**
     * 主键值。
     */
    public abstract Object getPkValue();

    /**
     * 实体类型。
     */
    public abstract IDataEntityType getDataEntityType();
}
