/*
 * Reads and writes plan change records of the "fpm_reportplan_adjust" entity. A load fetches the
 * header row, then getDynamicObjectData gathers what the converter needs: the reports involved,
 * cut down to one period member and one period scope value each, the detail dimensions of each
 * report's system, and optionally the adjust-amount and joined main/detail entry data sets. These
 * are wrapped in a DynamicObjectData that ConverterUtils turns into a PlanChangeRecord. Report ids
 * come from the caller or, if none are given, from the comma-separated originalreportids field.
 * Saving converts back to a DynamicObject and returns the first successful primary key, or 0.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeConvertParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.property.ReportPlanAdjustProp;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>方案更改记录仓库实现</p>
 */
public class PlanChangeRepository implements IPlanChangeRepository {

    /**
     * Shared by every load through getReportList to fetch the simple report models.
     */
    private ReportRepository reportRepository = new ReportRepository();

    @Override
    public PlanChangeRecord load(Long id) {
        // Single-record load always converts the entry data and uses every report listed in
        // originalreportids.
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust", ReportPlanAdjustProp.HEAD_SELECT_FIELDS);
        return ConverterUtils.convert(PlanChangeRecord.class, getDynamicObjectData(dynamicObject, true));
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids) {
        // Defaults to all original reports (onlyQueryMain false); the next overload adds entry
        // conversion (needConvertEntry true).
        return load(ids, false);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean onlyQueryMain) {
        return load(ids, onlyQueryMain, true);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean onlyQueryMain, boolean needConvertEntry) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_reportplan_adjust",
                ReportPlanAdjustProp.HEAD_SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
        // With onlyQueryMain true, only the record's mainreportid is passed on; otherwise a null
        // array is passed, which getDynamicObjectData treats as "use originalreportids".
        return Arrays.stream(dynamicObjects)
                .map(dynamicObject -> getDynamicObjectData(dynamicObject, needConvertEntry,
                        onlyQueryMain ? new Long[]{dynamicObject.getLong("mainreportid")} : null))
                .map(dynamicObjectData -> ConverterUtils.convert(PlanChangeRecord.class, dynamicObjectData))
                .collect(Collectors.toList());
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId) {
        // Like the single-id load, but limits the reports and the main entry rows to the one given
        // report id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust", ReportPlanAdjustProp.HEAD_SELECT_FIELDS);
        return ConverterUtils.convert(PlanChangeRecord.class, getDynamicObjectData(dynamicObject, true, reportId));
    }

    @Override
    public Long save(PlanChangeRecord changeRecord) {
        // 创建未激活的停表对象
        StopWatchWithSummary.createUnstarted();
        // The whole record becomes one DynamicObject and is saved through the platform "save"
        // operation.
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, changeRecord);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save",
                "fpm_reportplan_adjust", new DynamicObject[]{dynamicObject}, OperateOption.create());
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Returns 0L when the operation reports no successful key, for example when the save is
        // rejected; otherwise the first success key cast to Long.
        Long id = CollectionUtils.isEmpty(successPkIds) ? 0L : (Long) successPkIds.get(0);
        return id;
    }

    private List<Report> getReportList(Long... reportIdArr) {
        // A HashSet drops duplicate ids before the reports are loaded.
        Set<Long> reportIds = new HashSet<>(Arrays.asList(reportIdArr));
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        reportNeedPropDTO.setNeedReportPeriodType(true);
        reportNeedPropDTO.setNeedPeriodMember(true);
        reportNeedPropDTO.setNeedCompanyMember(true);
        // Requests the template, report period type, period members and company members, because
        // the converter reads them from each report.
        List<Report> reportList = reportRepository.loadSimpleReport(reportIds, reportNeedPropDTO);

        for (Report report : reportList) {
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            // Keeps only the first period member when there are several, e.g. [p1, p2, p3] becomes
            // [p1]; a list of zero or one is left unchanged.
            if (CollectionUtils.isNotEmpty(periodMemberList) && periodMemberList.size() > 1) {
                report.setPeriodMemberList(Collections.singletonList(periodMemberList.get(0)));
            }

            ReportTemplate template = report.getTemplate();

            // Relies on the template being present, which setNeedTemplate(true) requests; only the
            // first PERIOD dimension is trimmed, in the same way as the period members.
            Optional<TemplateDim> first = template.getAllTemplateDim().stream()
                    .filter(e -> e.getDimType() == DimensionType.PERIOD)
                    .findFirst();
            if (first.isPresent()) {
                TemplateDim templateDim = first.get();
                List<Long> memberScope = templateDim.getMemberScope();
                if (CollectionUtils.isNotEmpty(memberScope) && memberScope.size() > 1) {
                    templateDim.setMemberScope(Collections.singletonList(memberScope.get(0)));
                }
            }

        }
        return reportList;
    }

    private DynamicObjectData getDynamicObjectData(DynamicObject dynamicObject, boolean needConvertEntry, Long... reportIds) {
        ReportChangeConvertParam.ReportChangeQueryParamBuilder builder = ReportChangeConvertParam.builder();

        // A null or empty array falls back to the stored ids, e.g. "101,102" becomes [101L, 102L];
        // each part must parse as a long or Long.valueOf throws NumberFormatException.
        if (Objects.isNull(reportIds) || reportIds.length == 0) {
            List<Long> reportIdList = Arrays.stream(dynamicObject.getString("originalreportids").split(","))
                    .map(Long::valueOf).collect(Collectors.toList());
            reportIds = reportIdList.toArray(new Long[0]);
        }
        List<Report> reportList = getReportList(reportIds);

        Map<Long, List<Dimension>> detailDimensionMap = getDetailDimensionMap(reportList);

        Long recordId = (Long) dynamicObject.getPkValue();
        // The two data set queries run only when entries must be converted; otherwise the builder
        // carries just the reports and the dimension map.
        if (needConvertEntry) {
            builder.adjustAmtInfoDataSet(getAdjustAmtInfoDataSet(recordId))
                    .mainJsonDetailDataSet(getMainJsonDetailDataSet(recordId, Arrays.asList(reportIds)));
        }
        builder.reports(reportList).detailDimensionMap(detailDimensionMap);

        // needConvertEntry is also handed to DynamicObjectData so the conversion matches what the
        // builder holds.
        return new DynamicObjectData(dynamicObject, builder.build(), needConvertEntry);
    }

    /**
     * 获取明细维度集合
     *
     * @param reports 查询维度集合的报表列表
     * @return 维度跟报表的映射集合
     */
    private Map<Long, List<Dimension>> getDetailDimensionMap(List<Report> reports) {
        // Reports are grouped by system id because detail plan fields are defined per system;
        // groupingBy throws NullPointerException if a report has a null system id.
        Map<Long, List<Report>> systemReportListMap = reports.stream().collect(Collectors.groupingBy(Report::getSystemId));
        // First query fetches only the ids of the detail field rows for these systems; the full
        // objects are loaded afterwards.
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query(
                "fpm_detailplanfields",
                "id", new QFilter[]{new QFilter("bodysys", "in", systemReportListMap.keySet())}
        );

        // No detail fields for any system means no report gets detail dimensions.
        if (CollectionUtils.isEmpty(detailDimColl)) {
            return Collections.emptyMap();
        }

        List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
        // Loads the complete detail field objects, converts them to Dimension models and regroups
        // them by their own system id.
        DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
        List<Dimension> dimensionList = DimensionPOConverter.convertToDetailDimension(detailDimPO);
        Map<Long, List<Dimension>> systemDetailFieldListMap = dimensionList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));

        // Each report is mapped to its system's dimension list, e.g. reports R1 and R2 in system
        // S1 with fields D1 and D2 both map to the same [D1, D2] list; reports whose system has no
        // fields get no entry, and computeIfAbsent keeps the first list for a repeated report id.
        Map<Long, List<Dimension>> map = new HashMap<>(reports.size());
        for (Map.Entry<Long, List<Dimension>> entry : systemDetailFieldListMap.entrySet()) {
            Long systemId = entry.getKey();
            List<Report> reportList = systemReportListMap.getOrDefault(systemId, Collections.emptyList());
            for (Report report : reportList) {
                map.computeIfAbsent(report.getId(), k -> entry.getValue());
            }
        }
        return map;
    }

    /**
     * 获取json详细多行主表与明细表关联数据集.
     *
     * @param recordId  方案更改记录id
     * @param reportIds 报表id
     * @return 主表与明细表关联数据集
     */
    private DataSet getMainJsonDetailDataSet(Long recordId, List<Long> reportIds) {
        // Restricts to this record and to main entry rows whose original report id is one of the
        // requested reports.
        QFilter qFilter = new QFilter("id", "=", recordId)
                .and(new QFilter(
                        String.join(".", "main_entryentity", "main_originalreportid"), "in", reportIds));

        // Copies the configured field set and adds "id" so the main entry id is selected for the
        // join; every field is prefixed with main_entryentity.
        Set<String> fieldSet = new HashSet<>(ReportPlanAdjustProp.SELECT_MAIN_ENTRY_FIELDS);
        fieldSet.add("id");
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryMainData",
                "fpm_reportplan_adjust",
                fieldSet.stream().map(field -> String.join(".", "main_entryentity", field)).collect(Collectors.joining(",")),
                new QFilter[]{qFilter}, "");
        String mainIdProp = String.join(".", "main_entryentity", "id");
        // Reads ids from a copy so that iterating does not use up mainEntryDataSet, which is still
        // needed for the join below.
        DataSet mainEntryIdDS = mainEntryDataSet.copy().select(mainIdProp);
        Set<Long> mainEntryIds = new HashSet<>(128);
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long mainId = next.getLong(mainIdProp);
            mainEntryIds.add(mainId);
        }
        // Closes only the id copy; the original stays open until after the join.
        mainEntryIdDS.close();

        String mainDataEntryId = String.join(".", "detail_entryentity", "detail_maindimdataid");
        // Detail rows are linked to main rows through detail_maindimdataid, so only details of the
        // collected main entry ids are fetched.
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryDetailData",
                "fpm_reportplan_adjust",
                ReportPlanAdjustProp.SELECT_DETAIL_ENTRY_FIELDS.stream()
                        .map(name -> String.join(".", "detail_entryentity", name))
                        .collect(Collectors.joining(",")),
                new QFilter[]{new QFilter(mainDataEntryId, "in", mainEntryIds)}, "");

        // Joins main and detail rows on main entry id equal to detail_maindimdataid and keeps
        // every selected column from both sides.
        DataSet dataSet = mainEntryDataSet.join(detailEntryDataSet)
                .on(mainIdProp, mainDataEntryId)
                .select(DataSetUtil.getSelectFields(mainEntryDataSet).split(","),
                        DataSetUtil.getSelectFields(detailEntryDataSet).split(","))
                .finish();
        // The source data sets are closed once the joined set is finished; the caller owns and
        // must close the returned one.
        DataSetUtil.closeDataSet(mainEntryDataSet, detailEntryDataSet);

        return dataSet;
    }

    /**
     * 获取调整金额信息数据集.
     *
     * @param recordId 方案更改记录id
     * @return 调整金额信息数据集
     */
    private DataSet getAdjustAmtInfoDataSet(Long recordId) {
        QFilter qFilter = new QFilter("id", "=", recordId);

        // Selects the record id plus every adjust entry field, one row per adjust entry of this
        // record; the caller owns and must close the data set.
        DataSet adjustAmtInfoDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryAdjustAmtInfoData",
                "fpm_reportplan_adjust", "id," + ReportPlanAdjustProp.SELECT_ADJUST_ENTRY_FIELDS.stream()
                        .map(field -> String.join(".", "adjust_entryentity", field))
                        .collect(Collectors.joining(",")), new QFilter[]{qFilter}, "");
        return adjustAmtInfoDataSet;
    }
}
