/*
 * 平台基础资料类型 BasedataEntityType 的替身：元数据 type 为 basedata 的实体（有编码、名称、状态、启用）。
 * Stand-in for the platform's base data type: an entity of type "basedata".
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
