/*
 * Resets the change status of reports when plan adjustment bills are deleted. process takes report
 * ids from the bills being deleted that are not audited, using splitIds, and loads those reports
 * still marked as changing. Each such report becomes changed if another audited adjustment bill
 * lists it, and unchanged otherwise. getSelector makes sure the two fields process reads are
 * loaded on the data entities.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;

/**
 * 计划调整单删除服务
 * <p>发起调整时所调整的报表置为“调整中”；删除未审核的调整单即放弃这次调整，
 * 仍为“调整中”的报表恢复调整前的状态：曾有已审核的调整单调整过的为“已调整”，否则为“未调整”。</p>
 */
public class ReportChangeDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // process reads billstatus and originalreportids from the data entities, so both are added
        // to the loaded fields.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Ids of the whole batch, audited bills included, are later kept out of the audited query,
        // so a bill deleted in this batch no longer counts as having changed a report.
        Set<Object> deleteIds = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        // 已审核的调整单已把报表置为“已调整”，删除它不改报表
        Set<Long> reportIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            if (!BillStatusEnum.AUDIT.getValue().equals(dataEntity.getString("billstatus"))) {
                reportIds.addAll(splitIds(dataEntity.getString("originalreportids")));
            }
        }
        if (reportIds.isEmpty()) {
            return;
        }
        // Only reports still in the changing status are reset; any other status is left as it is.
        DynamicObject[] reports = TmcDataServiceHelper.load("fpm_report", "id,changestatus", new QFilter[]{
                new QFilter("id", "in", reportIds),
                new QFilter("changestatus", "=", ReportPlanChangeStatusEnum.CHANGING.getValue())});
        if (reports.length == 0) {
            return;
        }
        // 其余已审核的调整单调整过的报表
        DynamicObjectCollection auditedColl = QueryServiceHelper.query("fpm_reportplan_adjust", "id,originalreportids", new QFilter[]{
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("id", "not in", deleteIds)});
        Set<Long> changedReportIds = new HashSet<>(16);
        for (DynamicObject audited : auditedColl) {
            changedReportIds.addAll(splitIds(audited.getString("originalreportids")));
        }
        for (DynamicObject report : reports) {
            // For example, report 101 listed by some remaining audited bill becomes changed, while
            // report 102 listed by none becomes unchanged.
            ReportPlanChangeStatusEnum status = changedReportIds.contains(report.getLong("id"))
                    ? ReportPlanChangeStatusEnum.CHANGED : ReportPlanChangeStatusEnum.UNCHANGE;
            report.set("changestatus", status.getValue());
        }
        TmcDataServiceHelper.save(reports);
    }

    /**
     * 逗号分隔的报表 id，如 "101,102"；空串时为空集合
     */
    private static Set<Long> splitIds(String ids) {
        // A null string gives an empty set, and a repeated id collapses to one entry.
        Set<Long> result = new HashSet<>(8);
        if (ids == null) {
            return result;
        }
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                // Each non-empty piece must parse as a Long.
                result.add(Long.valueOf(id.trim()));
            }
        }
        return result;
    }
}
