/*
 * Answers budget-table data queries by turning a ReportDataQueryObject into fpm_report filters and
 * returning one ReportDataQueryResult per joined row of a main-dimension entry and a detail entry.
 * queryReportData first loads the matching reports to learn each one's template and body system,
 * and converts those templates and the detail plan fields into domain models. It then reads main
 * entries and detail entries as DataSets and joins them on the main entry id. convert walks the
 * joined rows and, through the two deal methods, fills index-aligned dimension, dimension id and
 * value lists from the static field-path maps. queryRelationData sends a report, its sub reports
 * and its parent through the same path.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
 * @Description 一般查询-预算表 之 预算,公共逻辑
 */

public class ControlDataQueryService implements IControlDataQueryService {

    /**
     * Maps a main dimension type number to the main-entry member field path that is read from each
     * joined row; for example, the org dimension maps to maindimentry.orgmem.
     */
    private static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Maps a detail dimension type number to its detail-entry field path; only the EXTRA_1 to
     * EXTRA_8 paths are ever converted from epoch milliseconds to dates.
     */
    private static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Union of both maps, filled in the static block after them; a key present in both would keep
     * the detail mapping, because that map is added last.
     */
    private static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();
    /**
     * Assigned in the static block, so it is set before any instance method can log.
     */
    private static Log logger;

    static {
        // 主维度
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), String.join(".", "maindimentry", "settletypemem"));
        // 明细维度
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), String.join(".", "detailentry", "opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), String.join(".", "detailentry", "opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(), String.join(".", "detailentry", "bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(), String.join(".", "detailentry", "contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(), String.join(".", "detailentry", "contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(), String.join(".", "detailentry", "plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(), String.join(".", "detailentry", "bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(), String.join(".", "detailentry", "businesspartner"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_1.getNumber(), String.join(".", "detailentry", "detailext1"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_2.getNumber(), String.join(".", "detailentry", "detailext2"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_3.getNumber(), String.join(".", "detailentry", "detailext3"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_4.getNumber(), String.join(".", "detailentry", "detailext4"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_5.getNumber(), String.join(".", "detailentry", "detailext5"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_6.getNumber(), String.join(".", "detailentry", "detailext6"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_7.getNumber(), String.join(".", "detailentry", "detailext7"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_8.getNumber(), String.join(".", "detailentry", "detailext8"));
        // 集合附上
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);

        logger = LogFactory.getLog(ReportDataQueryService.class);
    }

    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {

        // The whole query object is serialized with fastjson for this message, so every call pays
        // for one JSON conversion.
        logger.info(String.format("查询报表数据，%s", JSON.toJSONString(queryObject)));

        StopWatchWithSummary.createUnstarted();
        // 维度筛选
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();
        List<QFilter> qFilterList = new ArrayList<>(10);

        // dimList and dimValList are read by the same index: the i-th value list holds the allowed
        // members of the i-th dimension, so dimValList must be at least as long as dimList or
        // get(i) throws. Both lists must be non-empty for any dimension filter to be added.
        if (!CollectionUtils.isEmpty(dimList) && !CollectionUtils.isEmpty(dimValList)) {
            for (int i = 0; i < dimList.size(); i++) {
                Dimension templateDim = dimList.get(i);
                DimensionType dimType = templateDim.getDimType();
                if (DimensionType.DETAILDIM != dimType) { // 主维度
                    // A main dimension takes its property from ReportHelper's map and filters
                    // maindimentry.<property> against the given values.
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(dimType.getNumber());
                    qFilterList.add(new QFilter(String.join(".", "maindimentry", propName), "in", dimValList.get(i)));
                } else { // 明细维度
                    // A detail dimension is looked up by its DetailDimType number instead and
                    // filters detailentry.<property>.
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(detailDimType.getNumber());
                    qFilterList.add(new QFilter(String.join(".", "detailentry", propName), "in", dimValList.get(i)));
                }
            }
        }
        // ID 筛选
        List<Long> idList = queryObject.getIdList();
        // Each optional condition below adds a filter only when it is present, so a query object
        // with nothing set applies no filter at all.
        if (!CollectionUtils.isEmpty(idList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "id"), "in", idList));
        }
        // 版本号
        List<Integer> versionList = queryObject.getVersionList();
        if (!CollectionUtils.isEmpty(versionList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "version"), "in", versionList));
        }
        // 模板筛选
        Long templateId = queryObject.getTemplateId();
        // templateId filters on templatebak.id, while orgTemplateId below filters on template.id;
        // both can be set together.
        if (templateId != null) {
            qFilterList.add(new QFilter(String.join(".", "templatebak", "id"), "=", templateId));
        }
        // 源模版id
        Long orgTemplateId = queryObject.getOrgTemplateId();
        if (orgTemplateId != null) {
            qFilterList.add(new QFilter(String.join(".", "template", "id"), "=", orgTemplateId));
        }

        // 组织筛选
        Long reportOrgId = queryObject.getReportOrgId();
        // A single reportOrgId and a reportOrgIds list may both be set, and each adds its own
        // filter on reportorg.id.
        if (reportOrgId != null) {
            qFilterList.add(new QFilter(String.join(".", "reportorg", "id"), "=", reportOrgId));
        }
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if (!CollectionUtils.isEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter(String.join(".", "reportorg", "id"), "in", reportOrgIds));
        }
        // 报表期间筛选
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter(String.join(".", "reportperiod", "id"), "=", reportPeriodId));
        }
        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!CollectionUtils.isEmpty(reportPeriodIds)) {
            qFilterList.add(new QFilter(String.join(".", "reportperiod", "id"), "in", reportPeriodIds));
        }
        // 生效标志
        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            // The flag is compared as the text "1" or "0", not as a boolean.
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "effectflag"), "=", effectFlag ? "1" : "0"));
        }
        List<Long> reportIdS = queryObject.getReportIdS();
        if (!CollectionUtils.isEmpty(reportIdS)) {
            // Filters on the report header id itself; queryRelationData uses this as its only
            // condition.
            qFilterList.add(new QFilter("id", "in", reportIdS));
        }
        // 主表标志
        queryObject.getMainTable();
        Boolean mainTable1 = queryObject.getMainTable();
        if (mainTable1 != null) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "maintable"), "=", mainTable1 ? "1" : "0"));
        }

        // 查询报表数据
        DynamicObject[] simpleInfoArr =
                TmcDataServiceHelper.load(
                        "fpm_report",
                        String.join(",", "id", "template", "bodysys"),
                        qFilterList.toArray(new QFilter[0]));

        // Collectors.toMap throws IllegalStateException on a repeated key, so each loaded report
        // id must occur once; together the two maps give every report's template and body system.
        Map<Long, Long> reportIdAndTemplateMap = Arrays.stream(simpleInfoArr)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("template.id")));
        Map<Long, Long> reportIdAndBodySysMap = Arrays.stream(simpleInfoArr)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("bodysys.id")));
        // 报表模板
        DynamicObject[] templateArr = TmcDataServiceHelper.load(reportIdAndTemplateMap.values().toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        Map<Long, ReportTemplate> templateMap = new HashMap<>(templateArr.length);
        for (DynamicObject templateObj : templateArr) {
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(templateObj);
            templateMap.put(reportTemplate.getId(), reportTemplate);
        }
        // Detail plan field ids are first found by body system; the full records are loaded below
        // only when at least one exists.
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields", "id", new QFilter[]{new QFilter("bodysys", "in", reportIdAndBodySysMap.values().toArray())});
        // 明细锁定维度数据
        Map<Long, List<Dimension>> planDetailMap = new HashMap<>(detailDimColl.size());

        if (detailDimColl.size() > 0) {
            List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            // Grouping by body system id means each body system maps to the detail Dimensions
            // converted from all of its plan field records.
            Map<Long, List<DynamicObject>> planDetailDataMap = Arrays.stream(detailDimPO).collect(Collectors.groupingBy(item -> item.getLong("bodysys.id")));
            Iterator<Entry<Long, List<DynamicObject>>> iterator = planDetailDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, List<DynamicObject>> next = iterator.next();
                Long bodySysId = next.getKey();
                List<DynamicObject> detailDataList = next.getValue();
                planDetailMap.put(bodySysId, DimensionPOConverter.convertToDetailDimension(detailDataList.toArray(new DynamicObject[]{})));
            }
        }
        // 使用dataSet
        Set<String> entryPropertySet = getEntryPropertyS("fpm_report", "maindimentry");
        String idProp = String.join(".", "maindimentry", "id");
        String mainEntryBodySysProp = String.join(".", "maindimentry", "system");
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");

        // Reuses the filters of the report load, so these rows belong to the same reports whose
        // templates were loaded above.
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet), qFilterList.toArray(new QFilter[0]), "");
        DataSet copyData = null;
        DataSet mainEntryIdDS = null;
        DataSet detailEntryDataSet = null;
        DataSet reportDataDataSet = null;
        try {
            // The copy is read to build the lookup maps, so mainEntryDataSet itself is still
            // unread when it is joined below.
            copyData = mainEntryDataSet.copy();
            Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
            Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
            mainEntryIdDS = copyData.select(new String[]{idProp, "id", mainEntryBodySysProp});

            // Each main entry id is tied to its report's template and to the detail Dimensions of
            // its body system; either can be null when no template or detail plan fields were
            // found.
            while (mainEntryIdDS.hasNext()) {
                Row next = mainEntryIdDS.next();
                Long reportId = next.getLong("id");
                Long currTemplateId = reportIdAndTemplateMap.get(reportId);
                entryIdAndTemplateMap.put(next.getLong(idProp), templateMap.get(currTemplateId));
                entryIdAndDetailPlanMap.put(next.getLong(idProp), planDetailMap.get(next.getLong(mainEntryBodySysProp)));
            }
            Set<String> detailEntryPropertySet = getEntryPropertyS("fpm_report", "detailentry");
            String mainEntryId = String.join(".", "detailentry", "maindimdataid");
            // Detail rows are limited to those whose maindimdataid is one of the main entry ids
            // collected above.
            detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report", String.join(",", detailEntryPropertySet), new QFilter[]{new QFilter(mainEntryId, "in", entryIdAndTemplateMap.keySet())}, "");
            // The output columns are all main entry fields followed by all detail entry fields.
            List<Object> allFiledList = new ArrayList<>(entryPropertySet);
            allFiledList.addAll(detailEntryPropertySet);

            // Joins on maindimentry.id = detailentry.maindimdataid, so a main entry with several
            // detail rows gives several joined rows and, later, several results with the same id.
            reportDataDataSet = mainEntryDataSet.join(detailEntryDataSet)
                    .on(idProp, mainEntryId)
                    .select(allFiledList.toArray(new String[0]))
                    .finish();

            List<ReportDataQueryResult> convert = convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap);
            return convert;
        } finally {
            // Runs on success and on exception, closing derived DataSets before their sources; any
            // still null because an earlier step threw are skipped.
            closeDataSets(reportDataDataSet, detailEntryDataSet, mainEntryIdDS, copyData, mainEntryDataSet);
        }
    }

    private static void closeDataSets(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 查询预算表 之 预算
     * @param reportId 预算表
     * @return 预算
     */
    @Override
    public List<ReportDataQueryResult> queryRelationData(Long reportId) {
        ReportRepository reportRepository = new ReportRepository();

        // 查询所有子表
        List<Long> subReportIdS = reportRepository.querySubReportId(reportId);
        logger.info("查找关联数据-子表id，{}", subReportIdS);
        // The report itself is added to the list that querySubReportId returned, so it is queried
        // even when it has no sub reports.
        subReportIdS.add(reportId);

        // 查询父表
        Long parentId = reportRepository.queryParentReportId(reportId);
        logger.info("查找关联数据-父表id，{}", parentId);
        // A parent is added only when one exists. Example: report 10 with sub reports 11 and 12
        // and parent 5 queries the ids 11, 12, 10 and 5.
        if (parentId != null) {
            subReportIdS.add(parentId);
        }

        // 查询条件
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        // Only the report id filter is set, so every version and effect state of these reports is
        // returned.
        reportDataQueryObject.setReportIdS(subReportIdS);

        // 查询
        return queryReportData(reportDataQueryObject);
    }

    /**
     * Collects the first-level field paths of one entry of the named entity, each written as
     * entry.field. A field name that contains a dot, such as orgmem.name, is cut to its first
     * part, which gives maindimentry.orgmem, and the set merges orgmem.name and orgmem.number into
     * one column.
     */
    private Set<String> getEntryPropertyS(String entryName, String entry) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        Iterator transFieldIterator = transFields.iterator();

        while (transFieldIterator.hasNext()) {
            FilterField transField = (FilterField) transFieldIterator.next();
            // Only fields inside the entry, whose full name starts with "entry.", are included.
            if (transField.getFullFieldName().startsWith(entry + ".")) {
                String fieldName = transField.getFieldName();
                dateFields.add(String.format("%s.%s", entry, fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName));
            }
        }

        return dateFields;
    }

    /**
     * Builds one ReportDataQueryResult per joined row, taking amounts, version and cell position
     * from the main entry columns. The dimension lists are filled with main dimensions first and
     * detail dimensions after, and they stay index-aligned: the i-th dimension, id and value
     * describe the same dimension.
     */
    private List<ReportDataQueryResult> convert(
            DataSet reportDataDataSet,
            Map<Long, ReportTemplate> entryIdAndTemplateMap,
            Map<Long, List<Dimension>> entryIdAndDetailPlanMap
    ) {
        List<ReportDataQueryResult> resultList = new ArrayList<>(16);
        while (reportDataDataSet.hasNext()) {
            Row rowData = reportDataDataSet.next();
            // Both lookups use the main entry id, the key that both maps were built on.
            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
            // orgplanamt becomes the applied plan amount and realamt the actual amount.
            reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
            reportDataQueryResult.setPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planamt")));
            reportDataQueryResult.setActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "realamt")));
            reportDataQueryResult.setLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "lockamt")));
            reportDataQueryResult.setVersion(rowData.getInteger(String.join(".", "maindimentry", "version")));
            List<Long> dimIdList = new ArrayList<>(16);
            List<TemplateDim> dimList = new ArrayList<>(16);
            List<Object> dimValList = new ArrayList<>(16);
            dealDimMemberDataOfMainDim(rowData, dimList, dimIdList, dimValList, reportTemplate);
            dealDimMemberDataOfDetailDim(rowData, dimList, dimIdList, dimValList, reportTemplate, detailDimensions);
            reportDataQueryResult.setDimValList(dimValList);
            String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
            // A null or empty amount unit leaves the result's unit unset instead of looking it up.
            if (!StringUtils.isEmpty(amountUnitStr)) {
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
            }
            reportDataQueryResult.setDimIdList(dimIdList);
            reportDataQueryResult.setDimList(dimList);
            reportDataQueryResult.setId(rowData.getLong(String.join(".", "maindimentry", "id")));
            reportDataQueryResult.setReportId(rowData.getLong("id"));
            reportDataQueryResult.setReportPeriodId(rowData.getLong(String.join(".", "maindimentry", "entryreportperiod")));
            reportDataQueryResult.setMainTable(rowData.getBoolean(String.join(".", "maindimentry", "maintable")));
            // origindatarow and origindatacol give the entry's original cell position.
            reportDataQueryResult.setRow(rowData.getInteger(String.join(".", "maindimentry", "origindatarow")));
            reportDataQueryResult.setCol(rowData.getInteger(String.join(".", "maindimentry", "origindatacol")));
            resultList.add(reportDataQueryResult);
        }
        return resultList;
    }

    /**
     * Appends, for each main dimension in the static map, the first template dimension of that
     * type and the row's member value; iteration follows HashMap order, not the order the map was
     * filled in. In a FIXED template a null member is skipped, while other templates keep null as
     * the value whenever the template has that dimension.
     */
    private void dealDimMemberDataOfMainDim(
            Row rowData,
            List<TemplateDim> dimList,
            List<Long> dimIdList,
            List<Object> dimValList,
            ReportTemplate reportTemplate
    ) {
        Set<Entry<String, String>> mainDimEntrySet = MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Entry<String, String> mainDimEntry : mainDimEntrySet) {
            String key = mainDimEntry.getKey();
            String widgetSign = mainDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            if (value == null && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            }
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType().getNumber().equals(key))
                    .collect(Collectors.toList());
            // Only the first matching template dimension is used, and a dimension type the
            // template lacks adds nothing.
            TemplateDim templateDim = dims != null && dims.size() != 0 ? dims.get(0) : null;
            if (templateDim == null) {
                continue;
            }
            dimList.add(templateDim);
            dimIdList.add(templateDim.getDimensionId());
            dimValList.add(value);
        }
    }

    /**
     * Works like the main-dimension pass but for detail dimensions, matching template dimensions
     * of type DETAILDIM by their detail type number; null values are kept here for every template
     * type.
     */
    private void dealDimMemberDataOfDetailDim(
            Row rowData,
            List<TemplateDim> dimList,
            List<Long> dimIdList,
            List<Object> dimValList,
            ReportTemplate reportTemplate,
            List<Dimension> detailDimList
    ) {
        Set<Entry<String, String>> detailDimEntrySet = DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Entry<String, String> detailDimEntry : detailDimEntrySet) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key))
                    .collect(Collectors.toList());
            TemplateDim templateDim = dims != null && dims.size() != 0 ? dims.get(0) : null;
            if (templateDim == null) {
                continue;
            }

            // 明细成员为日期则需要转换
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(templateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();
            // Only the extra detail fields with a DATE member type and non-empty text are
            // converted. The text is parsed as epoch milliseconds, so "0" becomes the epoch
            // instant and non-numeric text throws NumberFormatException.
            if ((DetailDimType.EXTRA_1.getNumber().equals(key) || DetailDimType.EXTRA_2.getNumber().equals(key)
                    || DetailDimType.EXTRA_3.getNumber().equals(key) || DetailDimType.EXTRA_4.getNumber().equals(key)
                    || DetailDimType.EXTRA_5.getNumber().equals(key) || DetailDimType.EXTRA_6.getNumber().equals(key)
                    || DetailDimType.EXTRA_7.getNumber().equals(key) || DetailDimType.EXTRA_8.getNumber().equals(key))
                    && value != null && !StringUtils.isEmpty(value.toString()) && MemberType.DATE == memberType) {
                value = new Date(Long.parseLong(value.toString()));
            }
            dimList.add(templateDim);
            dimIdList.add(templateDim.getDimensionId());
            dimValList.add(value);
        }
    }
}
