/*
 * Loads plan change records by id, singly or in batches with flags, or by business model and bill,
 * and saves a record.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;

/**
 * @Description 计划变更仓储
 */
public interface IPlanChangeRepository {

    PlanChangeRecord load(Long recordId);

    List<PlanChangeRecord> load(Collection<Long> recordIds);

    List<PlanChangeRecord> load(Collection<Long> recordIds, boolean includeDetail);

    /**
     * The fullest batch overload, adding the includeDetail and onlyBill flags to the id list.
     */
    List<PlanChangeRecord> load(Collection<Long> recordIds, boolean includeDetail, boolean onlyBill);

    /**
     * Looks up by business model id and bill id rather than by record id.
     */
    PlanChangeRecord load(Long businessModelId, Long billId);

    /**
     * Returns the saved record's id.
     */
    Long save(PlanChangeRecord planChangeRecord);
}
