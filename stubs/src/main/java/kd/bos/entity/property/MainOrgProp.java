/*
 * 平台字段属性 MainOrgProp 的替身：主组织字段（元数据 mainorg，引用 bos_org），记着组织职能（元数据 orgfunc）。
 * Stand-in for the platform's MainOrgProp: a "mainorg" field referring to bos_org, with its org
 * function ("orgfunc" in the metadata).
 */
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {

    private String orgFunc;

    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
