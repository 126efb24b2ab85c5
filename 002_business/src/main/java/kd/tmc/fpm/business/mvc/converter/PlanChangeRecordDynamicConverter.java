/*
 * Produces a fpm_reportplan_adjust dynamic object from a PlanChangeRecord in two steps. First,
 * convert wraps the record id, change reports and amount-adjust infos in a ListPlanChangeReport
 * and hands it to ConverterUtils, which returns the dynamic object. Then fillHead writes header
 * fields onto that object. This order is required because the header step needs the object the
 * delegated conversion returns. Each header field is written only when the record has a usable
 * value, so the record can update a header field but never clear it.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 计划调整记录转换器：把 PlanChangeRecord 写成计划调整单（fpm_reportplan_adjust）的动态对象。
 * 分录（主维度、明细、额度调整信息）由 PlanChangeReportDynamicCollectionConverter 写入已存单据或新单据，
 * 本转换器再写表头；记录中为空的表头字段保留单据上原有的值
 */
public class PlanChangeRecordDynamicConverter implements IConverter<DynamicObject, PlanChangeRecord> {

    @Override
    public DynamicObject convert(PlanChangeRecord planChangeRecord) {
        // 调整报表及额度调整信息
        ListPlanChangeReport listPlanChangeReport = new ListPlanChangeReport();
        // The record id travels with the lists so the delegated conversion can target the bill
        // belonging to this record.
        listPlanChangeReport.setRecordId(planChangeRecord.getId());
        listPlanChangeReport.setReportList(planChangeRecord.getChangeReportList());
        listPlanChangeReport.setAdjustAmtInfoList(planChangeRecord.getAdjustAmtInfoList());
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, listPlanChangeReport);

        fillHead(dynamicObject, planChangeRecord);
        return dynamicObject;
    }

    private void fillHead(DynamicObject dynamicObject, PlanChangeRecord planChangeRecord) {
        // isNotEmpty skips both null and "", so a blank number leaves billno unchanged.
        if (StringUtils.isNotEmpty(planChangeRecord.getNumber())) {
            dynamicObject.set("billno", planChangeRecord.getNumber());
        }
        if (Objects.nonNull(planChangeRecord.getStatus())) {
            dynamicObject.set("billstatus", planChangeRecord.getStatus().getNumber());
        }
        // 创建人以用户id的文本形式保存在记录中
        if (StringUtils.isNumeric(planChangeRecord.getCreatorId())) {
            dynamicObject.set("creator", Long.valueOf(planChangeRecord.getCreatorId()));
        }
        setIfNotNull(dynamicObject, "bodysys", planChangeRecord.getSystemId());
        setIfNotNull(dynamicObject, "reportorg", planChangeRecord.getReportOrg());
        setIfNotNull(dynamicObject, "reporttype", planChangeRecord.getReportType());
        setIfNotNull(dynamicObject, "reportperiod", planChangeRecord.getReportPeriod());
        if (Objects.nonNull(planChangeRecord.getAdjustType())) {
            dynamicObject.set("adjusttype", planChangeRecord.getAdjustType().getNumber());
        }
        setIfNotNull(dynamicObject, "applydate", planChangeRecord.getApplyDate());
        // 原始报表id以逗号分隔保存，如 [101, 102] 保存为 "101,102"
        List<Long> originalReportIdList = planChangeRecord.getOriginalReportIdList();
        if (Objects.nonNull(originalReportIdList)) {
            // Null ids are dropped before joining, so [101, null, 102] gives "101,102". An empty
            // list writes "", which clears the field; a null list leaves it untouched.
            dynamicObject.set("originalreportids", originalReportIdList.stream()
                    .filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(",")));
        }
        setIfNotNull(dynamicObject, "adjustreason", planChangeRecord.getAdjustReason());
        setIfNotNull(dynamicObject, "mainreportid", planChangeRecord.getMainReportId());
        if (Objects.nonNull(planChangeRecord.getAmountUnit())) {
            dynamicObject.set("amountunit", planChangeRecord.getAmountUnit().getNumber());
        }
        setIfNotNull(dynamicObject, "pagedimensiontype1", planChangeRecord.getPageDimensionType1());
        setIfNotNull(dynamicObject, "pagedimensiontype2", planChangeRecord.getPageDimensionType2());
    }

    /**
     * Only non-null values are written; this helper cannot blank out a field.
     */
    private void setIfNotNull(DynamicObject dynamicObject, String name, Object value) {
        if (Objects.nonNull(value)) {
            dynamicObject.set(name, value);
        }
    }
}
