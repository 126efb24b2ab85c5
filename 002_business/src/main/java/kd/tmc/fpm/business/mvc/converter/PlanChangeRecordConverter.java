/*
 * Builds a PlanChangeRecord from a stored change-record bill held in a DynamicObjectData. convert
 * copies the header fields straight across. Only when the wrapper asks for entry conversion does
 * it also fill the change reports and the amount-adjustment list, from the DataSets carried in its
 * ReportChangeConvertParam. populateReportChangeData first creates one PlanChangeReport per
 * supplied Report, then converts each detail row and attaches it to the change report whose id
 * matches the row's original report id. Each DataSet that is present is read to the end and then
 * closed here.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeConvertParam;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;

public class PlanChangeRecordConverter implements IConverter<PlanChangeRecord, DynamicObjectData> {
    @Override
    public PlanChangeRecord convert(DynamicObjectData dynamicObjectData) {
        PlanChangeRecord planChangeRecord = new PlanChangeRecord();
        DynamicObject dynamicObject = dynamicObjectData.getDynamicObject();
        planChangeRecord.setId(dynamicObject.getLong("id"));
        planChangeRecord.setNumber(dynamicObject.getString("billno"));
        planChangeRecord.setCreatorId(dynamicObject.getString("creator"));
        planChangeRecord.setStatus((BillStatus) ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
        // The four reference fields are read as primary keys cast to Long, so each reference must
        // be set; a null reference makes the getPkValue call throw.
        planChangeRecord.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        planChangeRecord.setReportOrg((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());
        planChangeRecord.setReportType((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
        planChangeRecord.setReportPeriod((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());
        String reportIds = dynamicObject.getString("originalreportids");
        // Comma-separated ids such as "101,102" become [101, 102]. Null or empty text gives an
        // immutable empty list. Any non-numeric piece, including one with a space like " 102",
        // makes parseLong throw NumberFormatException.
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        planChangeRecord.setOriginalReportIdList(originalReportIdList);
        planChangeRecord.setAdjustType((AdjustType) ITypeEnum.getByNumber(dynamicObject.getString("adjusttype"), AdjustType.class));
        planChangeRecord.setApplyDate(dynamicObject.getDate("applydate"));

        planChangeRecord.setMainReportId(dynamicObject.getLong("mainreportid"));
        planChangeRecord.setPageDimensionType1(dynamicObject.getString("pagedimensiontype1"));
        planChangeRecord.setPageDimensionType2(dynamicObject.getString("pagedimensiontype2"));
        // Without this flag, the change report list and the adjust list keep whatever
        // PlanChangeRecord starts with; only header fields are converted.
        if (dynamicObjectData.isNeedConvertEntry()) {
            // 变更数据集
            populateReportChangeData(planChangeRecord, dynamicObjectData);
            // 金额调整信息
            populateReportAdjustAmtInfo(planChangeRecord, dynamicObjectData);
        }
        return planChangeRecord;
    }

    private void populateReportAdjustAmtInfo(PlanChangeRecord planChangeRecord, DynamicObjectData dynamicObjectData) {
        // The list is set before the null check, so the record gets a non-null, empty adjust list
        // even when no adjust DataSet was supplied.
        planChangeRecord.setAdjustAmtInfoList(new ArrayList<>(128));
        DataSet adjustAmtInfoDataSet = dynamicObjectData.getReportChangeConvertParam().getAdjustAmtInfoDataSet();
        if (Objects.isNull(adjustAmtInfoDataSet)) {
            return;
        }
        while (adjustAmtInfoDataSet.hasNext()) {
            Row row = adjustAmtInfoDataSet.next();
            // Rows for which ConverterUtils yields null are skipped rather than added.
            AdjustAmtInfo adjustAmtInfo = ConverterUtils.convert(AdjustAmtInfo.class, row);
            if (Objects.isNull(adjustAmtInfo)) {
                continue;
            }
            planChangeRecord.getAdjustAmtInfoList().add(adjustAmtInfo);
        }
        DataSetUtil.closeDataSet(adjustAmtInfoDataSet);
    }

    private void populateReportChangeData(PlanChangeRecord planChangeRecord, DynamicObjectData dynamicObjectData) {
        ReportChangeConvertParam reportChangeConvertParam = dynamicObjectData.getReportChangeConvertParam();
        DataSet mainJsonDetailDataSet = reportChangeConvertParam.getMainJsonDetailDataSet();
        // Returning here happens before initChangeReportForRecord, so with no detail DataSet no
        // change reports are created at all, unlike the adjust list above.
        if (Objects.isNull(mainJsonDetailDataSet)) {
            return;
        }
        List<Report> reports = reportChangeConvertParam.getReports();
        // 初始化好 ChangeReport
        initChangeReportForRecord(planChangeRecord, reports);
        Map<Long, List<Dimension>> detailDimensionMap = reportChangeConvertParam.getDetailDimensionMap();
        // Template lookup keyed by report id for the row converter; if two reports share an id,
        // the first one's template is kept.
        Map<Long, ReportTemplate> reportTemplateMap = reports.stream().collect(Collectors.toMap(report -> report.getId(), report -> report.getTemplate(), (a, b) -> a));
        // reportID -> PlanChangeReport
        Map<Long, PlanChangeReport> planChangeReportMap = planChangeRecord.getChangeReportList().stream()
                .collect(Collectors.toMap(PlanChangeReport::getReportId, Function.identity(), (a, b) -> a));
        // The change-report map built just above refers to the same objects as the record's list,
        // so rows added through it show up on the record.
        IConverter<ReportChangeData, ReportRowData> converter = ConverterFactory.getIConverter(ReportChangeData.class, ReportRowData.class);
        while (mainJsonDetailDataSet.hasNext()) {
            Row row = mainJsonDetailDataSet.next();
            // The row is wrapped with the template and dimension maps so the converter can resolve
            // the row's columns against the right report template.
            ReportRowData rowData = new ReportRowData(row, reportTemplateMap, detailDimensionMap);
            ReportChangeData changeData = converter.convert(rowData);
            Long originalReportId = changeData.getOriginalReportId();
            // Rows whose original report id is not among the supplied reports are dropped. For
            // example, with reports 101 and 102, a row for report 103 is skipped.
            PlanChangeReport changeReport = planChangeReportMap.get(originalReportId);
            if (Objects.isNull(changeReport)) {
                continue;
            }
            changeReport.getReportDataList().add(changeData);
        }
        DataSetUtil.closeDataSet(mainJsonDetailDataSet);
    }

    private void initChangeReportForRecord(PlanChangeRecord planChangeRecord, List<Report> reports) {
        // Appends one change report per Report, in list order, to the record's existing change
        // report list.
        reports.stream().forEach(report -> planChangeRecord.getChangeReportList().add(getNewPlanChangeReport(report, planChangeRecord)));
    }

    private PlanChangeReport getNewPlanChangeReport(Report report, PlanChangeRecord planChangeRecord) {
        PlanChangeReport planChangeReport = new PlanChangeReport();
        planChangeReport.setTemplate(report.getTemplate());
        planChangeReport.setRecordBillStatus(planChangeRecord.getStatus());
        planChangeReport.setReportId(report.getId());
        planChangeReport.setReportPeriodType(report.getReportPeriodType());
        // The period id comes from the record's header, not from the report, so all change reports
        // share the record's period.
        planChangeReport.setReportPeriodId(planChangeRecord.getReportPeriod());
        // A null period member list from the report is replaced by an immutable empty list.
        planChangeReport.setPeriodMemberList(Objects.isNull(report.getPeriodMemberList()) ? Collections.emptyList() : report.getPeriodMemberList());
        return planChangeReport;
    }

}
