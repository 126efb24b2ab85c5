/*
 * 平台数据模型 IDataModel 的替身：模型持有表单的数据包，按字段标识取值、赋值（单据头字段或分录字段），
 * 管分录行（新建、删除、当前行），并记下数据是否改过。赋值在值真的变了时向插件发值改变事件，
 * 初始化状态（beginInit 到 endInit）下不发。
 * Stand-in for the platform's data model: holds the form's data object, reads and writes head and
 * entry fields, manages entry rows and the current row, and tracks whether the data changed. A real
 * change fires the property-changed event to the plug-ins, except between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /**
     * 表单的数据包。
     */
    DynamicObject getDataEntity();

    /**
     * 表单的数据包；参数为是否含分录，这里数据包总是含分录。
     */
    DynamicObject getDataEntity(boolean includeEntry);

    /**
     * 表单的实体类型。
     */
    MainEntityType getDataEntityType();

    /**
     * 取字段值；分录字段取其分录当前行的值，分录标识取整个分录。
     */
    Object getValue(String key);

    /**
     * 取分录字段第 row 行的值。
     */
    Object getValue(String key, int row);

    /**
     * 给字段赋值；分录字段赋给其分录的当前行。
     */
    void setValue(String key, Object value);

    /**
     * 给分录字段第 row 行赋值。
     */
    void setValue(String key, Object value, int row);

    /**
     * 在分录末尾新建一行，返回行号；新行成为当前行。
     */
    int createNewEntryRow(String entryKey);

    /**
     * 在分录末尾新建 count 行，返回各行行号。
     */
    int[] batchCreateNewEntryRow(String entryKey, int count);

    /**
     * 分录的全部行。
     */
    DynamicObjectCollection getEntryEntity(String entryKey);

    /**
     * 分录第 row 行。
     */
    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    /**
     * 分录当前行号；分录没有行时为 -1。
     */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /**
     * 删除分录第 row 行。
     */
    void deleteEntryRow(String entryKey, int row);

    /**
     * 清空分录。
     */
    void deleteEntryData(String entryKey);

    /**
     * 数据是否改过。
     */
    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /**
     * 进入初始化状态：其间赋值不发值改变事件。
     */
    void beginInit();

    /**
     * 退出初始化状态。
     */
    void endInit();
}
