/*
 * 平台字段属性 GroupProp 的替身：分组字段（元数据 group），引用分组基础资料；主键为长整数（java.sql.Types.BIGINT）。
 * Stand-in for the platform's GroupProp: a "group" field referring to a group base data, whose
 * primary key is a long (java.sql.Types.BIGINT).
 */
package kd.bos.entity.property;

import java.sql.Types;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /**
     * 引用主键的数据库类型。
     */
    public int getDbType() {
        return Types.BIGINT;
    }
}
