/*
 * Serializable value holding the id of one reporting organisation that a control strategy applies
 * to; toString prints only that id.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 控制策略适用的编报主体
 */
public class ApplyReportOrg implements Serializable {

    /**
     * 编报主体id
     */
    private Long reportOrgId;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    @Override
    public String toString() {
        return "ApplyReportOrg{" +
                "reportOrgId=" + reportOrgId +
                '}';
    }
}
