/*
 * Serializable record of one organization a collection scheme applies to, kept in
 * IntelligentGatherScheme's applyOrgs list. Only the id can be read back; name and number are
 * write-only here.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * 采集方案的适用组织
 */
public class ApplyOrg implements Serializable {

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 组织名称
     */
    private String name;

    /**
     * 组织编码
     */
    private String number;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
