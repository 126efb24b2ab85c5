/*
 * 平台字段属性 UserProp 的替身：用户字段（元数据 user），引用 bos_user。
 * Stand-in for the platform's UserProp: a "user" field referring to bos_user.
 */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    public UserProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
