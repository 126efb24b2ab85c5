/*
 * Answers fund plan report data queries by turning a query object into ORM filters and reading the
 * report's main entries and detail entries. It joins them on the main entry id and converts each
 * joined row into a result whose dimension id list and value list run in parallel. Each main entry
 * id is mapped ahead of time to its report's template and to the detail dimensions of its system,
 * so the row converter can resolve dimensions. queryMaxVersionReportData keeps one result per
 * identical dimension id list and value list. The ReportDataQParam overload first checks each
 * requested dimension against the system, then delegates.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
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
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * 报表数据查询服务
 */
public class ReportDataQueryService implements IReportDataQueryService {

    /**
     * Maps each main dimension type number to its "maindimentry.<field>" path;
     * dealDimMemberDataOfMainDim walks this map to read one value per dimension from a joined row.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Maps each detail dimension type number, including the eight extension types, to its
     * "detailentry.<field>" path; read by dealDimMemberDataOfDetailDim.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Union of both maps, filled after them in the static block; if a detail number equalled a
     * main number, putAll would let the detail path win.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();
    private static Log logger;

    static {
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), String.join(".", "maindimentry", "settletypemem"));

        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), String.join(".", "detailentry", "opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), String.join(".", "detailentry", "opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(), String.join(".", "detailentry", "bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(), String.join(".", "detailentry", "contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(), String.join(".", "detailentry", "contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(), String.join(".", "detailentry", "plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(), String.join(".", "detailentry", "bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(), String.join(".", "detailentry", "businesspartner"));

        //拓展字段1-8
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_1.getNumber(), String.join(".", "detailentry", "detailext1"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_2.getNumber(), String.join(".", "detailentry", "detailext2"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_3.getNumber(), String.join(".", "detailentry", "detailext3"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_4.getNumber(), String.join(".", "detailentry", "detailext4"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_5.getNumber(), String.join(".", "detailentry", "detailext5"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_6.getNumber(), String.join(".", "detailentry", "detailext6"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_7.getNumber(), String.join(".", "detailentry", "detailext7"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_8.getNumber(), String.join(".", "detailentry", "detailext8"));

        // Must run after both maps are filled, since putAll copies only the entries present at
        // this moment.
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);

        logger = LogFactory.getLog(ReportDataQueryService.class);
    }

    /**
     * Builds the shared filter list, loads the templates and detail dimension definitions the
     * matched rows need, and then joins main-entry and detail-entry data sets. It converts the
     * joined rows and closes every data set it opened, even when conversion throws.
     */
    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {
        logger.info(String.format("查询报表数据，%s", JSON.toJSONString(queryObject)));
        // 根据维度信息查询
        List<Dimension> dimList = queryObject.getDimIdList();
        // dimValList is read by index alongside dimList, so the i-th value list filters the i-th
        // dimension; it needs at least as many entries as dimList.
        List<List<Object>> dimValList = queryObject.getDimValList();

        //封装查询条件
        List<QFilter> qFilterList = new ArrayList<>(10);

        //维度及维度值
        if (!CollectionUtils.isEmpty(dimList) && !CollectionUtils.isEmpty(dimValList)) {
            for (int i = 0; i < dimList.size(); i++) {
                Dimension templateDim = dimList.get(i);
                DimensionType dimType = templateDim.getDimType();
                if (DimensionType.DETAILDIM != dimType) {
                    // Main dimensions are filtered on the main entry and detail dimensions on the
                    // detail entry, each by the field that ReportHelper's mapping gives for the
                    // type number.
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(dimType.getNumber());
                    qFilterList.add(new QFilter(String.join(".",  "maindimentry", propName), "in", dimValList.get(i)));
                } else {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(detailDimType.getNumber());
                    qFilterList.add(new QFilter(String.join(".", "detailentry", propName), "in", dimValList.get(i)));
                }
            }
        }
        //Id
        Long id = queryObject.getId();
        // Each optional criterion below adds a filter only when set, so a null or empty value
        // leaves that criterion unrestricted.
        if (null != id) {
            qFilterList.add(new QFilter(String.join(".",  "maindimentry", "id"), "=", id));
        }
        //版本号
        List<Integer> versionList = queryObject.getVersionList();
        if (!CollectionUtils.isEmpty(versionList)) {
            qFilterList.add(new QFilter( String.join(".",  "maindimentry", "version"), "in", versionList));
        }

        //模板id
        Long templateId = queryObject.getTemplateId();
        if (templateId != null) {
            qFilterList.add(new QFilter(String.join(".", "templatebak", "id"), "=", templateId));
        }
        //原始模板id
        Long orgTemplateId = queryObject.getOrgTemplateId();
        if (orgTemplateId != null) {
            qFilterList.add(new QFilter(String.join(".", "template", "id"), "=", orgTemplateId));
        }
        //编报主体
        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            qFilterList.add(new QFilter(String.join(".",  "reportorg", "id"), "=", reportOrgId));
        }
        //编报主体列表
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if (!CollectionUtils.isEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter(String.join(".",  "reportorg", "id"), "in", reportOrgIds));
        }
        //编报期间
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter(String.join(".",  "reportperiod", "id"), "=", reportPeriodId));
        }
        //编报期间列表
        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!CollectionUtils.isEmpty(reportPeriodIds)) {
            qFilterList.add(new QFilter(String.join(".",  "reportperiod", "id"), "in", reportPeriodIds));
        }
        //是否有效
        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            // The flag is compared as the text "1" or "0", not as a Boolean.
            qFilterList.add(new QFilter(String.join(".",  "maindimentry", "effectflag"), "=", effectFlag ? "1" : "0"));
        }
        //是否主表
        queryObject.getMainTable();
        Boolean mainTable = queryObject.getMainTable();
        // Same "1"/"0" encoding as the effect flag.
        if (mainTable != null) {
            qFilterList.add(new QFilter(String.join(".",  "maindimentry", "maintable"), "=", mainTable ? "1" : "0"));
        }
        //先查出报表的模板及体系
        DynamicObject[] simpleInfoArr = TmcDataServiceHelper.load("fpm_report", String.join(",",
                "id", "template", "bodysys"), qFilterList.toArray(new QFilter[0]));
        //reportId-> templateId
        Map<Long, Long> reportIdAndTemplateMap = Arrays.stream(simpleInfoArr)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("template.id")));
        // Collectors.toMap throws IllegalStateException on a repeated report id, so these two maps
        // rely on each loaded report appearing once.
        Map<Long, Long> reportIdAndBodySysMap = Arrays.stream(simpleInfoArr)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("bodysys.id")));

        //查出报表所有模板
        DynamicObject[] templateArr = TmcDataServiceHelper.load(reportIdAndTemplateMap.values().toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template"));
        //templateId entity
        Map<Long, ReportTemplate> templateMap = new HashMap<>(templateArr.length);
        // Keyed by the template's own id so that reportIdAndTemplateMap values can look templates
        // up directly.
        for (DynamicObject templateObj : templateArr) {
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(templateObj);
            templateMap.put(reportTemplate.getId(), reportTemplate);
        }

        //查出所有明细维度，按体系id分组 <bodysysid, details>
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields",
                "id", new QFilter[]{new QFilter("bodysys", "in", reportIdAndBodySysMap.values().toArray())});
        // Detail dimension definitions are first found by id with a light query and then loaded in
        // full, so the converter receives complete objects.
        Map<Long, List<Dimension>> planDetailMap = new HashMap<>(detailDimColl.size());
        if (detailDimColl.size() > 0) {
            List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            // Grouping by body system lets each main entry find the detail dimensions of its own
            // system in one map lookup.
            Map<Long, List<DynamicObject>> planDetailDataMap = Arrays.stream(detailDimPO)
                    .collect(Collectors.groupingBy(item -> item.getLong("bodysys.id")));
            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = planDetailDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> next = iterator.next();
                Long bodySysId = next.getKey();
                List<DynamicObject> detailDataList = next.getValue();
                planDetailMap.put(bodySysId, DimensionPOConverter.convertToDetailDimension(detailDataList.toArray(new DynamicObject[0])));
            }
        }
        //主分录的所有字段
        Set<String> entryPropertySet = getEntryPropertyS("fpm_report", "maindimentry");
        //两个entry 需要关联的字段是主分录id和从录主分录id
        String idProp = String.join(".", "maindimentry", "id");
        String mainEntryBodySysProp = String.join(".", "maindimentry", "system");
        // The main entry id and the report id are added to the field set because the id maps and
        // the join below read them from every row.
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        //先查到主分录所有数据
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet),
                qFilterList.toArray(new QFilter[0]), "");
        // Reading a DataSet consumes it, so the copy is iterated for the id maps while
        // mainEntryDataSet stays unread for the join.
        DataSet copyData = mainEntryDataSet.copy();
        //id-》模板
        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        // Only the ids and the entry's system are needed to build the per-entry lookup maps.
        DataSet mainEntryIdDS = copyData.select(new String[] {idProp, "id", mainEntryBodySysProp});
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long reportId = next.getLong("id");
            //通过reportId获取模板
            Long currTemplateId = reportIdAndTemplateMap.get(reportId);
            // An entry whose report has no loaded template maps to null here, and convert would
            // then fail on that entry's rows.
            entryIdAndTemplateMap.put(next.getLong(idProp), templateMap.get(currTemplateId));
            // Detail dimensions are chosen by the entry's own system field, not by the report's
            // body system, and are null when that system has no detail plan fields.
            entryIdAndDetailPlanMap.put(next.getLong(idProp), planDetailMap.get(next.getLong(mainEntryBodySysProp)));
        }
        //从分录查询的范围是数据id
        Set<String> detailEntryPropertySet = getEntryPropertyS("fpm_report", "detailentry");
        String mainEntryId = String.join(".", "detailentry", "maindimdataid");
        // Detail rows are limited to those whose maindimdataid belongs to a main entry found
        // above.
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report", String.join(",", detailEntryPropertySet),
                new QFilter[]{new QFilter(mainEntryId, "in", entryIdAndTemplateMap.keySet())}, "");

        //查询的所有字段要进行合并
        List<Object> allFiledList = new ArrayList<>(entryPropertySet);
        // The selected columns are the union of both entries' fields, so each joined row carries
        // every main and detail value the converter reads.
        allFiledList.addAll(detailEntryPropertySet);

        // Each main entry row is matched with its detail rows, so one main entry can yield several
        // result rows.
        DataSet reportDataDataSet = mainEntryDataSet.join(detailEntryDataSet)
                .on(idProp, mainEntryId)
                .select(allFiledList.toArray(new String[0]))
                .finish();

        // 返回转换结果
        try {
            // The data sets are closed in the finally block after conversion, because convert
            // still reads reportDataDataSet.
            return this.convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap);
        } finally {
            // 关闭数据流，释放资源
            reportDataDataSet.close();
            detailEntryDataSet.close();
            mainEntryIdDS.close();
            copyData.close();
            mainEntryDataSet.close();
        }
    }

    /**
     * Copies amounts, version, values and amount unit from domain report data and replaces each
     * template dimension with its dimension id; report, period and row ids are not filled in.
     */
    private List<ReportDataQueryResult> convert(List<ReportData> reportDataList) {
        List<ReportDataQueryResult> resultList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
            reportDataQueryResult.setPlanAmt(reportData.getPlanAmt());
            reportDataQueryResult.setActAmt(reportData.getActAmt());
            reportDataQueryResult.setLockAmt(reportData.getLockAmt());
            reportDataQueryResult.setVersion(reportData.getVersion());
            reportDataQueryResult.setDimValList(reportData.getDimValList());
            reportDataQueryResult.setAmountUnit(reportData.getAmountUnit());
            List<Long> dimIdList = reportData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            reportDataQueryResult.setDimIdList(dimIdList);
            resultList.add(reportDataQueryResult);
        }
        return resultList;
    }

    /**
     * Runs the normal query and, among results with equal dimension id lists and equal value
     * lists, keeps the one whose report period starts latest.
     */
    @Override
    public List<ReportDataQueryResult> queryMaxVersionReportData(ReportDataQueryObject queryObject) {
        List<ReportDataQueryResult> resultList = this.queryReportData(queryObject);
        Set<ReportDataQueryResult> result = new HashSet<>(10);
        Set<Long> reportPeriodIdS = resultList.stream().map(ReportDataQueryResult::getReportPeriodId).collect(Collectors.toSet());
        // Period start dates come from the member records of the result's report periods;
        // duplicate member ids keep the first record.
        DynamicObjectCollection reportPeriodColl = QueryServiceHelper.query("fpm_member",
                "id,startdate,enddate", new QFilter[] {new QFilter("id", "in", reportPeriodIdS)});
        Map<Long, DynamicObject> reportPeriodMap = reportPeriodColl.stream().
                collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        //map <维度列表， <维度值列表，<ReportDataQueryResult>>>
        Map<List<Long>, Map<List<Object>, List<ReportDataQueryResult>>> resultListMap =
                resultList.stream().collect(Collectors.groupingBy(ReportDataQueryResult::getDimIdList, Collectors.groupingBy(ReportDataQueryResult::getDimValList)));
        // Each result looks up its own group; since the sort is stable, every member of a group
        // picks the same winner, and the set keeps it once.
        for (ReportDataQueryResult reportDataQueryResult : resultList) {
            List<Long> dimIdList = reportDataQueryResult.getDimIdList();
            List<Object> dimValList = reportDataQueryResult.getDimValList();
            Map<List<Object>, List<ReportDataQueryResult>> dimValResultMap = resultListMap.get(dimIdList);
            List<ReportDataQueryResult> currDimResultList = dimValResultMap.get(dimValList);
            // Descending by start date: if period A starts before period B, the B result is first
            // and is kept. A result whose period is missing from reportPeriodMap fails here.
            result.add(currDimResultList.stream().sorted((o1, o2) -> {
                DynamicObject currPeriod = reportPeriodMap.get(o1.getReportPeriodId());
                Date o1StartDate = currPeriod.getDate("startdate");
                currPeriod = reportPeriodMap.get(o2.getReportPeriodId());
                Date o2StartDate = currPeriod.getDate("startdate");
                return o2StartDate.compareTo(o1StartDate);
            }).findFirst().get());
        }
        // The returned order follows the HashSet, not the order of the query results.
        return new ArrayList<>(result);
    }

    /**
     * Maps the parameter object onto a query object, swaps each requested dimension for the
     * matching system dimension, and copies the query results into the lighter result type.
     */
    @Override
    public FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam qParam) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimValList(qParam.getDimValList());
        queryObject.setReportOrgIds(qParam.getReportOrgIds());
        queryObject.setReportPeriodId(qParam.getReportPeriodId());
        //校验维度信息是不是在体系中存在
        DimensionRepository dimRep = new DimensionRepository();
        // The system is loaded to check that every requested dimension exists in it before any
        // report data is read.
        FundPlanSystem system = dimRep.loadSystem(qParam.getSystemId());
        List<Dimension> systemDimList = system.getDimList();
        List<ReportDataQParam.DimBaseInfo> dimIdList = qParam.getDimIdList();
        List<Dimension> queryDimList = new ArrayList<>(dimIdList.size());
        //传入的维度需要判断体系中是否存在
        for (ReportDataQParam.DimBaseInfo dimension : dimIdList) {
            // A dimension matches only when both its type and its id equal the requested ones.
            Optional<Dimension> first = systemDimList.stream()
                    .filter(item -> item.getDimType() == dimension.getDimType() && item.getId().equals(dimension.getId()))
                    .findFirst();
            if (!first.isPresent()) {
                // The first unmatched dimension stops the call with an error, so no partial query
                // runs.
                return FpmOperateResult.error("维度信息异常，体系中找不到对应的维度");
            }
            queryDimList.add(first.get());
        }
        // The system's dimensions found above go with their values, so each value list filters its
        // dimension.
        queryObject.setDimIdList(queryDimList);
        List<ReportDataQueryResult> reportDataQueryResults = this.queryReportData(queryObject);
        List<ReportDataQResult> resultList = new ArrayList<>(reportDataQueryResults.size());
        // Only ids, dimensions, the four amounts and the main table flag are carried over;
        // version, period and amount unit are dropped.
        for (ReportDataQueryResult reportDataQueryResult : reportDataQueryResults) {
            ReportDataQResult reportDataQResult = new ReportDataQResult();
            reportDataQResult.setId(reportDataQueryResult.getId());
            reportDataQResult.setReportId(reportDataQueryResult.getReportId());
            reportDataQResult.setDimIdList(reportDataQueryResult.getDimIdList());
            reportDataQResult.setDimValList(reportDataQueryResult.getDimValList());
            reportDataQResult.setApplyPlanAmt(reportDataQueryResult.getApplyPlanAmt());
            reportDataQResult.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportDataQResult.setLockAmt(reportDataQueryResult.getLockAmt());
            reportDataQResult.setActAmt(reportDataQueryResult.getActAmt());
            reportDataQResult.setMainTable(reportDataQueryResult.isMainTable());
            resultList.add(reportDataQResult);
        }
        return FpmOperateResult.success(resultList);
    }

    /**
     * 查询分录下的所有字段
     * @param entryName     单据标识
     * @param entry         分录
     * @return 分录字段集合
     */
    private Set<String> getEntryPropertyS(String entryName, String entry) {
        // Collects every field of one entry of an entity from its filter field metadata. Each name
        // is cut at its first dot and prefixed with the entry, so "orgmem.number" becomes
        // "maindimentry.orgmem", and the set removes the repeats this creates.
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            // The trailing dot keeps an entry whose name merely starts with the same text from
            // matching.
            if (transField.getFullFieldName().startsWith(entry + ".")) {
                String fieldName = transField.getFieldName();
                dateFields.add(String.format("%s.%s", entry, fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName));
            }
        }
        return dateFields;
    }

    /**
     * Turns each joined row into a result. The row's main entry id selects its template and detail
     * dimensions from the maps built in queryReportData.
     */
    private List<ReportDataQueryResult> convert(DataSet reportDataDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap,
                                                Map<Long, List<Dimension>> entryIdAndDetailPlanMap) {
        List<ReportDataQueryResult> resultList = new ArrayList<>(16);
        int count = 1;
        while (reportDataDataSet.hasNext()) {
            // Logs a running row counter that starts at 1.
            logger.info(String.format("reportDataDataSet-forI,%s", count++));
            Row rowData = reportDataDataSet.next();
            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();

            //报表数据
            reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
            reportDataQueryResult.setPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planamt")));
            reportDataQueryResult.setActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "realamt")));
            reportDataQueryResult.setLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "lockamt")));
            reportDataQueryResult.setVersion(rowData.getInteger(String.join(".", "maindimentry", "version")));
            
            // 报表和报表数据id
            reportDataQueryResult.setReportId(rowData.getLong("id"));
            // The period comes from the entry's own report period field, which
            // queryMaxVersionReportData later uses to compare start dates.
            reportDataQueryResult.setReportPeriodId(rowData.getLong(String.join(".", "maindimentry", "entryreportperiod")));
            reportDataQueryResult.setMainTable(rowData.getBoolean(String.join(".", "maindimentry", "maintable")));
            reportDataQueryResult.setRow(rowData.getInteger(String.join(".", "maindimentry", "origindatarow")));
            reportDataQueryResult.setCol(rowData.getInteger(String.join(".", "maindimentry", "origindatacol")));
            reportDataQueryResult.setId(rowData.getLong(String.join(".", "maindimentry", "id")));

            //查询维度
            List<Long> dimIdList = new ArrayList<>(16);
            List<Object> dimValList = new ArrayList<>(16);
            //取出主录入中的维度及从录入中的维度
            dealDimMemberDataOfMainDim(rowData, dimIdList, dimValList, reportTemplate);
            dealDimMemberDataOfDetailDim(rowData, dimIdList, dimValList, reportTemplate, detailDimensions);
            reportDataQueryResult.setDimValList(dimValList);

            String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
            // The amount unit stays unset when the stored text is null or empty.
            if (!StringUtils.isEmpty(amountUnitStr)) {
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
            }

            //这里解析出来维度,不是数据库实体中的维度
            List<TemplateDim> dimList = new ArrayList<>(dimIdList.size());
            // Every id in dimIdList was taken from this same template's dimensions, so the lookup
            // always finds a match and get() cannot fail here.
            for (Long dimId : dimIdList) {
                TemplateDim templateDim = reportTemplate.getAllTemplateDim().stream()
                        .filter(item -> dimId.equals(item.getDimensionId()))
                        .findFirst()
                        .get();
                dimList.add(templateDim);
            }
            reportDataQueryResult.setDimList(dimList);
            reportDataQueryResult.setDimIdList(dimIdList);
            resultList.add(reportDataQueryResult);

        }
        return resultList;
    }

    /**
     * 处理主录入维度成员数据(当匹配到多个模板维度，取第一个)
     *
     * @param rowData       行数据
     * @param dimList       维度信息
     * @param dimValList    维度值信息
     * @param reportTemplate 报表模板
     */
    private void dealDimMemberDataOfMainDim(Row rowData, List<Long> dimList, List<Object> dimValList,
            ReportTemplate reportTemplate) {
        // Reads one value per main dimension type and appends it with the first template dimension
        // of that type, keeping dimList and dimValList index-aligned.
        Set<Map.Entry<String, String>> mainDimEntrySet = MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            String key = mainDimEntry.getKey();
            String widgetSign = mainDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            //固定模板跳过空值的维度
            if (value == null && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            }
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType().getNumber().equals(key))
                    .collect(Collectors.toList());

            // Only the first template dimension of a type is used when a template holds several.
            TemplateDim templateDim = (dims == null || dims.size() == 0) ? null : dims.get(0);
            //模板中无该维度,继续下一个维度数据处理
            if (templateDim == null) {
                continue;
            }
            dimList.add(templateDim.getDimensionId());
            dimValList.add(value);
        }
    }

    /**
     * 处理从录入维度成员数据(当匹配到多个模板维度，取第一个)
     *
     * @param rowData       行数据
     * @param dimList       维度信息
     * @param dimValList    维度值信息
     * @param reportTemplate 报表模板
     * @param detailDimList        明细维度信息
     */
    private void dealDimMemberDataOfDetailDim(Row rowData, List<Long> dimList, List<Object> dimValList,
            ReportTemplate reportTemplate, List<Dimension> detailDimList) {
        // Same walk for detail dimension types, matching only template dimensions of detail type,
        // and null values are never skipped here.
        Set<Map.Entry<String, String>> detailDimEntrySet = DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.DETAILDIM 
                            && o.getDetailDimType().getNumber().equals(key))
                    .collect(Collectors.toList());

            TemplateDim templateDim = (dims == null || dims.size() == 0) ? null : dims.get(0);
            // 模板中无该维度,继续下一个维度数据处理
            if (templateDim == null) {
                continue;
            }
            //取出来详细的维度信息
            Dimension dimension = detailDimList.stream()
                    .filter(item -> item.getId().equals(templateDim.getDimensionId()))
                    .findFirst().get();
            MemberType memberType = dimension.getMemberType();
            //根据成员类型取值
            //拓展维度都是long类型存储的
            if ((DetailDimType.EXTRA_1.getNumber().equals(key)
                    || DetailDimType.EXTRA_2.getNumber().equals(key)
                    || DetailDimType.EXTRA_3.getNumber().equals(key)
                    || DetailDimType.EXTRA_4.getNumber().equals(key)
                    || DetailDimType.EXTRA_5.getNumber().equals(key)
                    || DetailDimType.EXTRA_6.getNumber().equals(key)
                    || DetailDimType.EXTRA_7.getNumber().equals(key)
                    || DetailDimType.EXTRA_8.getNumber().equals(key))
                     && value != null && !StringUtils.isEmpty(value.toString()) && MemberType.DATE == memberType) {
                // For an extension field whose member type is date, the stored text is parsed as
                // epoch milliseconds, e.g. a stored value of 1000 becomes a Date one second after
                // the epoch; non-numeric text throws NumberFormatException.
                value = new Date(Long.parseLong(value.toString()));
            }

            // Appended last, after any date conversion, so dimValList holds the converted value at
            // the same index as its dimension id.
            dimList.add(templateDim.getDimensionId());
            dimValList.add(value);
        }
    }
}
