/*
 * Holds a report id and the adjustment status to apply to that report. Both are fixed at
 * construction and exposed only through getters, so an instance is not changed after creation.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;

/**
 * 报表基本信息更新参数：按报表id更新其调整状态
 */
public class ReportUpdateDTO implements Serializable {

    /**
     * 报表id
     */
    private Long id;
    /**
     * 调整状态，为空时不更新
     */
    private ReportPlanChangeStatus changeStatus;

    public ReportUpdateDTO(Long id, ReportPlanChangeStatus changeStatus) {
        this.id = id;
        this.changeStatus = changeStatus;
    }

    public Long getId() {
        return id;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }
}
