/*
 * 平台实体类型接口 IDataEntityType 的替身：字段集合与主键。
 * Stand-in for the platform's entity type: its properties and primary key.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    /**
     * 物理表名。
     */
    String getAlias();

    /**
     * 本类型的直接字段（不含分录里的字段）。
     */
    DataEntityPropertyCollection getProperties();

    /**
     * 主键字段。
     */
    IDataEntityProperty getPrimaryKey();

    /**
     * 新建本类型的空数据包。
     */
    Object createInstance();
}
