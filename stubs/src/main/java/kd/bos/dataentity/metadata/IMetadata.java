/*
 * 平台元数据接口 IMetadata 的替身：有名字的元数据（实体类型、属性）。
 * Stand-in for the platform's metadata interface: a named piece of metadata.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    /**
     * 标识（实体编码或字段标识）。
     */
    String getName();
}
