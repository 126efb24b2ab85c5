/*
 * 平台数据模型 IDataModel 的替身：模型持有表单的数据包，按字段标识取值、赋值。
 * Stand-in for the platform's data model: holds the form's data object and reads and writes its fields.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    /**
     * 表单的数据包。
     */
    DynamicObject getDataEntity();

    /**
     * 取字段值。
     */
    Object getValue(String key);

    /**
     * 给字段赋值。
     */
    void setValue(String key, Object value);
}
