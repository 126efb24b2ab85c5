/*
 * 平台字段属性 OrgProp 的替身：组织字段（元数据 org），引用 bos_org。
 * Stand-in for the platform's OrgProp: an "org" field referring to bos_org.
 */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
