/*
 * Converts stored budget-execution rows of the fpm_executeplan entity into PlanExecuteRecord
 * domain objects, and converts those records back into rows. On the read side, the single-object
 * and list forms of converterToExecuteRecord gather the ids in matchedreportdataids and fetch that
 * report data in one query. They pass the resulting id map to the two-argument overload, which
 * copies the fields of one row at a time. On the write side, the list form of converterToDO
 * batch-loads existing rows, control systems, report orgs, period members and match rules, and
 * builds a per-rule map from business bill field to dimension type. It then fills either the
 * loaded row or a new numbered row through the single-record converterToDO. The two static tables
 * route dimension values to member columns, and two caller-owned maps cache currency lookups
 * across records.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;

/**
 * @Description: 预算实例换成单据数据
 */


public class PlanExecuteRecordConverter {

    private static Log logger = LogFactory.getLog(PlanExecuteRecordConverter.class);

    /**
     * Maps a main dimension number to the fpm_executeplan column that holds that dimension's
     * member value. converterToDO writes every non-detail dimension of the primary report data
     * through this table, whatever the match rule maps.
     */
    private static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(DimensionType.ORG.getNumber(), "orgmem");
            put(DimensionType.CURRENCY.getNumber(), "currencymem");
            put(DimensionType.PERIOD.getNumber(), "periodmem");
            put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
            put(DimensionType.COMPANY.getNumber(), "companymem");
            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        }
    };
    /**
     * Maps a detail dimension number to its column. converterToDO uses it only for detail
     * dimensions whose type name appears among the dimension types mapped by the record's match
     * rule.
     */
    private static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
            put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
            put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
            put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
            put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
            put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
            put(DetailDimType.BUSINESS_PARTNER.getNumber(), "businesspartner");
            put(DetailDimType.EXTRA_1.getNumber(), "detailext1");
            put(DetailDimType.EXTRA_2.getNumber(), "detailext2");
            put(DetailDimType.EXTRA_3.getNumber(), "detailext3");
            put(DetailDimType.EXTRA_4.getNumber(), "detailext4");
            put(DetailDimType.EXTRA_5.getNumber(), "detailext5");
            put(DetailDimType.EXTRA_6.getNumber(), "detailext6");
            put(DetailDimType.EXTRA_7.getNumber(), "detailext7");
            put(DetailDimType.EXTRA_8.getNumber(), "detailext8");
        }
    };

    /**
     * 将单个动态对象转换为预算实例
     *
     * @param dynamicObject
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject) {
        // 查询关联的报表数据
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        // With no matched ids there is nothing to fetch, so the record is built with a null map
        // and its report data fields stay unset.
        if (StringUtils.isEmpty(matchedIds)) {
            return converterToExecuteRecord(dynamicObject, null);
        }
        // A non-empty matchedreportdataids must hold comma-separated numeric ids, because each
        // piece goes through Long.valueOf.
        String[] split = matchedIds.split(",");
        List<Long> reportIdS = Arrays.stream(split).map(item -> Long.valueOf(item)).collect(Collectors.toList());
        IControlDataQueryService reportDataQueryService = new ControlDataQueryService();
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(reportIdS);
        // Fetches all listed ids in a single query, and ReportHelper turns the raw results into
        // ReportData models.
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
        List<kd.tmc.fpm.business.domain.model.report.ReportData> convert = ReportHelper.convert(resultList);
        Map<Long, kd.tmc.fpm.business.domain.model.report.ReportData> reportDataMap = null;
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(convert)) {
            // Keys the models by id for the lookups in the two-argument overload, keeping the
            // first model when an id comes back twice. If nothing comes back the map stays null,
            // and the overload then sets neither the matched list nor the primary report data.
            reportDataMap = convert.stream().collect(Collectors.toMap(kd.tmc.fpm.business.domain.model.report.ReportData::getId, Function.identity(), (k1, k2) -> k1));
        }
        return converterToExecuteRecord(dynamicObject, reportDataMap);
    }

    /**
     * 将单个动态对象转换为预算实例
     *
     * @param dynamicObject
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject, Map<Long, kd.tmc.fpm.business.domain.model.report.ReportData> reportDataMap) {
        // Copies scalar fields straight from the row. Reference fields such as bodysys, reportorg
        // and billmatchrule are read through their id sub-property, so only ids land on the
        // record.
        PlanExecuteRecord record = new PlanExecuteRecord();
        // 预算执行记录id
        record.setId(dynamicObject.getLong("id"));
        // 预占或者释放源单id（返回上次预占操作单据id或者释放操作上的关联的预占操作id）
        record.setRelateRecordId(dynamicObject.getLong("relaterecordid"));
        // 源预算执行记录id
        record.setOriginalRecordId(dynamicObject.getLong("originalrecordid"));
        // 记录编号（预算执行记录编号）
        record.setRecordNumber(dynamicObject.getString("billno"));
        // 精确匹配
        record.setAccurateMatch(dynamicObject.getBoolean("accuratematch"));
        // 匹配维度，多个维度逗号分隔
        String matchedDimensions = dynamicObject.getString("matcheddimensions");
        if (StringUtils.isNotBlank(matchedDimensions)) {
            // Drops empty pieces before parsing, so "11,,12" yields [11, 12]. Any other
            // non-numeric piece makes Long.parseLong throw.
            record.setFloatMatchedDimIdS(Arrays.stream(matchedDimensions.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        // 匹配明细类型，多个明细维度逗号分隔
        String matchedDetailFields = dynamicObject.getString("matchdetailfields");
        if (StringUtils.isNotBlank(matchedDetailFields)) {
            // Parses the detail dimension ids the same way as the matched dimension ids.
            record.setDetailMatchedDimIdS(Arrays.stream(matchedDetailFields.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        // 控制体系
        record.setSystemId(dynamicObject.getLong(String.join(".", "bodysys", "id")));
        // 执行状态
        record.setExecuteStatus(PlanExecuteStatus.getByNumber(dynamicObject.getString("executeoperatorstatus")));
        // 发生时间
        record.setExecuteDate(dynamicObject.getDate("executedate"));
        // 单据原币金额
        record.setBizBillAmount(dynamicObject.getBigDecimal("bizbillamount"));
        // 普通控制版本
        record.setVersion(dynamicObject.getString("version"));
        // 触发控制对应的报表单位，关联的预算管理单元对应的报表体系得业务组织
        record.setReportOrgId(dynamicObject.getLong(String.join(".", "reportorg", "id")));
        // 匹配方案
        record.setMatchRuleId(dynamicObject.getLong(String.join(".", "billmatchrule", "id")));
        // 汇率日期
        record.setRateDate(dynamicObject.getDate("ratedate"));
        // 汇率
        record.setRate(dynamicObject.getBigDecimal("rate"));
        // 本位币预算实例金额
        record.setActAmount(dynamicObject.getBigDecimal("realamt"));
        // 预算执行操作
        record.setExecuteOpType(PlanExecuteOpType.get(dynamicObject.getString("planexecuteop")));
        // 预算执行日志
        record.setBizOpName(dynamicObject.getString("executeinfo"));
        // 删除标记
        record.setDeleteStatus(dynamicObject.getBoolean("deleteflag"));
        // Rebuilds matched report data only when the row lists ids and the caller supplied a map.
        // The ids are re-parsed here rather than taken from the map, so the list keeps the row's
        // own order.
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        Long reportDataId = dynamicObject.getLong("reportdataid");
        if (StringUtils.isNotEmpty(matchedIds) && reportDataMap != null) {
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(item -> Long.valueOf(item)).collect(Collectors.toList());
            List<kd.tmc.fpm.business.domain.model.report.ReportData> result = new ArrayList<>(reportIdS.size());
            for (Long reportId : reportIdS) {
                kd.tmc.fpm.business.domain.model.report.ReportData reportData = reportDataMap.get(reportId);
                // Listed ids missing from reportDataMap are skipped.
                if (reportData == null) {
                    continue;
                }
                // The entry whose id equals reportdataid becomes the primary report data, and
                // every found entry goes into the matched list. For ids "5,7" with reportdataid 7,
                // both go into the list and 7 becomes primary.
                if (reportData.getId().equals(reportDataId)) {
                    record.setReportData(reportData);
                }
                result.add(reportData);

            }
            // 一条预算实例，匹配多条报表数据
            record.setMatchedReportDataList(result);
        }

        // 业务单据信息
        BillBizInfo billBizInfo = new BillBizInfo();
        // 业务单据id
        billBizInfo.setBillId(dynamicObject.getLong("bizbillid"));
        // 业务单据实体
        billBizInfo.setEntityType(dynamicObject.getDynamicObject("billbizetype").getPkValue().toString());
        // 业务单据编号
        billBizInfo.setBillNo(dynamicObject.getString("bizbillcode"));
        // 业务单据分录id
        Object entryIdObj = dynamicObject.get("entryid");
        // entryid may be absent or empty. It is parsed into a Long only when its text is
        // non-empty; otherwise the bill info keeps no entry id.
        if (null != entryIdObj && StringUtils.isNotEmpty(entryIdObj.toString())) {
            billBizInfo.setEntryId(Long.valueOf(entryIdObj.toString()));
        }

        // Turns each bizinfoentry row into one BizProps pair of property path and value, in row
        // order. converterToDO later rebuilds this entry from the same pairs.
        DynamicObjectCollection bizInfoColl = dynamicObject.getDynamicObjectCollection("bizinfoentry");
        List<BizProps> bizPropsList = new ArrayList<>(bizInfoColl.size());
        for (DynamicObject bizInfoObj : bizInfoColl) {
            BizProps bizProps = new BizProps();
            bizProps.setBizProp(bizInfoObj.getString("bizprop"));
            bizProps.setValue(bizInfoObj.getString("bizvalue"));
            bizPropsList.add(bizProps);
        }
        billBizInfo.setBizProps(bizPropsList);
        record.setBillBizInfo(billBizInfo);
        return record;
    }

    /**
     * 将动态对象集合转换为预算执行记录集合
     *
     * @param dynamicObjectList
     */
    public static List<PlanExecuteRecord> converterToExecuteRecord(List<DynamicObject> dynamicObjectList) {
        // Collects the matched ids of all rows first, so report data is queried once for the whole
        // list rather than once per row.
        List<PlanExecuteRecord> result = new ArrayList<>(dynamicObjectList.size());
        StopWatchWithSummary.createUnstarted();
        // 查询关联的报表数据
        List<Long> reportIdS = dynamicObjectList.stream().filter(item -> StringUtils.isNotEmpty(item.getString("matchedreportdataids"))).map(item -> {
            String matchedIds = item.getString("matchedreportdataids");
            String[] split = matchedIds.split(",");
            return Arrays.stream(split).map(ii -> Long.valueOf(ii)).collect(Collectors.toList());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        Map<Long, kd.tmc.fpm.business.domain.model.report.ReportData> reportDataMap = null;
        // When there are no ids at all, no query runs and the map stays null, so every record is
        // converted without report data.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(reportIdS)) {
            IControlDataQueryService reportDataQueryService = new ControlDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            List<kd.tmc.fpm.business.domain.model.report.ReportData> convert = ReportHelper.convert(resultList);
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(convert)) {
                reportDataMap = convert.stream().collect(Collectors.toMap(kd.tmc.fpm.business.domain.model.report.ReportData::getId, Function.identity(), (k1, k2) -> k1));
            }
        }
        // Every row shares the same map and looks up only its own listed ids in it. Output order
        // follows input order.
        for (DynamicObject dynamicObject : dynamicObjectList) {
            result.add(converterToExecuteRecord(dynamicObject, reportDataMap));
        }
        return result;
    }

    /**
     * 将预算执行记录集合转换为动态对象集合
     *
     * @param executeRecordList
     */
    public static List<DynamicObject> converterToDO(List<PlanExecuteRecord> executeRecordList) {
        // Turns records into fpm_executeplan objects ready to save, loading all referenced data in
        // batches before the per-record loop.
        List<DynamicObject> result = new ArrayList<>(executeRecordList.size());
        StopWatchWithSummary.createUnstarted();
        // 查询数据库已存在的数据
        List<Long> idList = executeRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList());
        // Loads existing rows by record id. A record whose id is found here is written onto that
        // loaded row; any other record gets a fresh row.
        DynamicObject[] dbArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        Map<Long, DynamicObject> dbDataMap = Arrays.stream(dbArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        // 体系数据
        Set<Long> systemIdS = executeRecordList.stream().map(PlanExecuteRecord::getSystemId).collect(Collectors.toSet());
        // Loads control systems once per distinct id and matches them back by id in the loop. A
        // repeated id keeps the first object.
        DynamicObject[] systemArr =  TmcDataServiceHelper.load(systemIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        Map<Long, DynamicObject> systemMap = Arrays.stream(systemArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        // 原始报表体系组织数据
        Set<Long> reportOrgIdSet = executeRecordList.stream().filter(item -> item.getReportOrgId() != null && item.getReportOrgId() > 0).map(PlanExecuteRecord::getReportOrgId).collect(Collectors.toSet());
        Map<Long, DynamicObject> reportOrgMap = new HashMap<>();
        // Loads only positive report org ids. Records without one get a null reportorg through the
        // map miss.
        if (!CollectionUtils.isEmpty(reportOrgIdSet)) {
            DynamicObject[] reportOrgArr =  TmcDataServiceHelper.load(reportOrgIdSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
            reportOrgMap = Arrays.stream(reportOrgArr).collect(
                    Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        }

        // 报表期间数据
        Set<Object> periodSet = executeRecordList.stream().filter(item -> item.getReportData() != null)
                .map(item -> item.getReportData().getDimValByDimType(DimensionType.PERIOD, null)).collect(Collectors.toSet());
        // Period member ids come from the PERIOD dimension value of each record's primary report
        // data. The loaded members later supply reporttype.
        Map<Long, DynamicObject> periodMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(periodSet)) {
            DynamicObject[] reportPeriodArr =  TmcDataServiceHelper.load(periodSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
            periodMap = Arrays.stream(reportPeriodArr).collect(
                    Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        }

        // 匹配规则数据
        Set<Long> ruleIdS = executeRecordList.stream().map(PlanExecuteRecord::getMatchRuleId).collect(Collectors.toSet());
        // Loads match rules once per distinct rule id. ruleArr is also walked below to build the
        // field-to-dimension maps.
        DynamicObject[] ruleArr =  TmcDataServiceHelper.load(ruleIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
        Map<Long, DynamicObject> ruleMap = Arrays.stream(ruleArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        // 单据字段和匹配维度对应的map  ruleId ：（billField,dimType）
        Map<Long, Map<String, String>> dimAndFiledMMap = new HashMap<>(16);
        for (DynamicObject matchRule : ruleArr) {
            DynamicObjectCollection mappingEntry = matchRule.getDynamicObjectCollection("entryentity");
            // Groups the rule's entry rows by entry_dimensiontype, which is then used as an entity
            // name to load the referenced dimension objects, one load per type.
            Map<String, List<DynamicObject>> dimTypeMap = mappingEntry.stream().collect(Collectors.groupingBy(item -> item.getString("entry_dimensiontype")));
            // 汇总下当前的所有维度值信息
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = dimTypeMap.entrySet().iterator();
            Map<String, Map<Long, DynamicObject>> dimInfoMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> next = iterator.next();
                String key = next.getKey();
                List<Long> ruleIdList = next.getValue().stream().map(item -> item.getLong("entry_dimensiondetail.id")).collect(Collectors.toList());
                // Loads the objects referenced by this group's entry_dimensiondetail ids from the
                // entity named by the group key, and keys them by id.
                DynamicObject[] load = TmcDataServiceHelper.load(ruleIdList.toArray(), MetadataServiceHelper.getDataEntityType(key));
                Map<Long, DynamicObject> dataMap = Arrays.stream(load).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
                dimInfoMap.put(key, dataMap);
            }
            // 单据字段和匹配维度对应的map
            Map<String, String> dimAndFiledMap = mappingEntry.stream().filter(item -> StringUtils.isNotBlank(item.getString("entry_businessbillfield")))
                    .collect(Collectors.toMap(item -> item.getString("entry_businessbillfield"), item -> {
                        // For a row with a business bill field, the mapped value is the referenced
                        // object's basedata when the type is fpm_dimension, and its detaildimtype
                        // otherwise. This toMap has no merge function, so a field appearing on two
                        // rows of one rule makes it throw.
                        String dimType = item.getString("entry_dimensiontype");
                        Map<Long, DynamicObject> dimObjColl = dimInfoMap.get(dimType);
                        DynamicObject dimObj = dimObjColl.get(item.getLong(String.join(".", "entry_dimensiondetail", "id")));
                        if (dimType.equals("fpm_dimension")) {
                            return dimObj.getString("basedata");
                        } else {
                            return dimObj.getString("detaildimtype");
                        }
                    }));
            // Keys the field map by the rule's primary key, so each record can fetch the map for
            // its own matchRuleId.
            dimAndFiledMMap.put(Long.valueOf(matchRule.getPkValue().toString()), dimAndFiledMap);
        }
        // 币别转换map
        Map<String, Long> currencyMap = new HashMap<>();
        // 报表币别码表成员sourceid对应数据库币别id
        Map<Long, Long> currencyAndSMap = new HashMap<>();

        // Counts the numbers issued per microsecond value during this call, so records created in
        // the same microsecond get distinct sequence suffixes.
        Map<Long, Integer> numberUsMap = new HashMap<>();
        for (PlanExecuteRecord planExecuteRecord : executeRecordList) {
            Long systemId = planExecuteRecord.getSystemId();
            Long reportOrgId = planExecuteRecord.getReportOrgId();
            Long matchRuleId = planExecuteRecord.getMatchRuleId();
            DynamicObject systemDY = systemMap.get(systemId);
            DynamicObject reportOrgDY = reportOrgMap.get(reportOrgId);
            DynamicObject ruleDY = ruleMap.get(matchRuleId);
            Map<String, String> dimAndFiledMap = dimAndFiledMMap.get(matchRuleId);
            // A record whose id already exists is updated in place and keeps its billno. Only new
            // rows get a generated number, a status and a creator.
            if (planExecuteRecord.getId() != null && dbDataMap.get(planExecuteRecord.getId()) != null) {
                result.add(converterToDO(planExecuteRecord, dbDataMap.get(planExecuteRecord.getId()), systemDY, reportOrgDY, ruleDY, dimAndFiledMap, currencyMap, currencyAndSMap,
                        periodMap));
            } else {
                // 生成唯一的预算执行记录编号
                long currUs = System.nanoTime() / 1000L;
                // The stored count starts from 0 and is incremented before formatting. For
                // example, two new records in microsecond value 1700 get PE-1700-0001 and then
                // PE-1700-0002.
                Integer currUsCount = 0;
                if (numberUsMap.containsKey(currUs)) {
                    currUsCount = numberUsMap.get(currUs);
                }
                Integer integer = currUsCount;
                currUsCount = currUsCount + 1;
                numberUsMap.put(currUs, currUsCount);
                // %04d pads to at least four digits. Past 9999 within one microsecond, the suffix
                // simply grows longer.
                String lsNumber = String.format("%04d", currUsCount);
                String number = String.format("PE-%s-%s", currUs, lsNumber);
                // The creator is taken from the user of the current request context.
                RequestContext requestContext = RequestContext.get();
                String userId = requestContext.getUserId();
                DynamicObject dO = TmcDataServiceHelper.newDynamicObject("fpm_executeplan");
                converterToDO(planExecuteRecord, dO, systemDY, reportOrgDY, ruleDY, dimAndFiledMap, currencyMap, currencyAndSMap, periodMap);
                // New rows are stored already in audited status, carrying the generated number.
                dO.set("billno", number);
                dO.set("billstatus", BillStatusEnum.AUDIT.getValue());
                dO.set("creator", userId);
                result.add(dO);
            }
        }
        return result;
    }

    /**
     * 将预算执行实例转换为动态对象
     *
     * @param executeRecord
     */
    public static DynamicObject converterToDO(PlanExecuteRecord executeRecord, DynamicObject dO, DynamicObject system,
                                              DynamicObject orgMember, DynamicObject matchRule, Map<String, String> dimAndFiledMap, Map<String, Long> currencyMap, Map<Long, Long> currencyAndSorMap, Map<Long, DynamicObject> periodAndObjMap) {
        StopWatchWithSummary.createUnstarted();
        // Fills dO from the record. The two currency maps are caches owned by the caller and
        // reused across records. dimAndFiledMap must be the non-null field map of the record's
        // match rule, because it is read for every business property and whenever report data is
        // present.
        BillBizInfo billBizInfo = executeRecord.getBillBizInfo();
        String entityType = billBizInfo.getEntityType();
        // 体系
        dO.set("bodysys", system);
        // 报表体系组织
        dO.set("reportorg", orgMember);
        // 匹配方案
        dO.set("billmatchrule", matchRule);
        // 预算执行操作
        if (executeRecord.getExecuteOpType() != null) {
            // The operation type is written only when set, so an existing row otherwise keeps its
            // previous planexecuteop.
            dO.set("planexecuteop", executeRecord.getExecuteOpType().getValue());
        }
        // 执行状态
        dO.set("executeoperatorstatus", executeRecord.getExecuteStatus().getValue());
        // 发生时间
        dO.set("executedate", executeRecord.getExecuteDate());
        // 普通控制版本
        dO.set("version", executeRecord.getVersion());
        // 预占或者释放源单id（返回上次预占操作单据id或者释放操作上的关联的预占操作id）
        dO.set("relaterecordid", executeRecord.getRelateRecordId());
        // 源预算执行记录id
        dO.set("originalrecordid", executeRecord.getOriginalRecordId());
        // 业务单据id
        dO.set("bizbillid", billBizInfo.getBillId());
        // 业务单据实体
        dO.set("billbizetype", entityType);
        // 预算执行失败原因
        if (executeRecord.getErrReason() != null && executeRecord.getErrReason().length() > 500) {
            // Reasons over 500 characters are cut to their first 499. A 600-character reason is
            // stored as 499 characters, while one of exactly 500 is stored whole.
            dO.set("exectuefailreason", executeRecord.getErrReason().substring(0, 499));
        } else {
            dO.set("exectuefailreason", executeRecord.getErrReason());
        }
        Object periodId = null;
        kd.tmc.fpm.business.domain.model.report.ReportData reportData = executeRecord.getReportData();
        // Dimension columns, reportdataid and reportperiod are written only when the record has
        // primary report data.
        if (reportData != null) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // 明细维度匹配信息
            Map<TemplateDim, Object> detailMatchInfo = executeRecord.getDetailMatchInfo();
            logger.info(String.format("匹配到的明细维度，%s", JSON.toJSONString(detailMatchInfo)));
            // 如果明细维度有匹配值，则替换明细维度
            if (detailMatchInfo != null) {
                // Each matched detail dimension replaces the first dimension of the same detail
                // type, where both types being null also counts as equal. It is then appended at
                // the end with its matched value; a matched dimension with no counterpart is
                // simply appended.
                Iterator<Map.Entry<TemplateDim, Object>> detailIterator = detailMatchInfo.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<TemplateDim, Object> next = detailIterator.next();
                    TemplateDim templateDim = next.getKey();
                    if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                        Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDimType() == templateDim.getDimType() && ((item.getDetailDimType() == null && templateDim.getDetailDimType() == null)
                                || (item.getDetailDimType() != null && templateDim.getDetailDimType() != null && item.getDetailDimType() == templateDim.getDetailDimType()))).findFirst();
                        if (first.isPresent()) {
                            TemplateDim currDim = first.get();
                            // Removes the value by index before removing the dimension, because
                            // indexOf no longer finds currDim once it is gone. This keeps dimList
                            // and dimValList aligned by position.
                            dimValList.remove(dimList.indexOf(currDim));
                            dimList.remove(currDim);
                        }
                        dimList.add(next.getKey());
                        dimValList.add(next.getValue());
                    }
                }
            }
            logger.info(String.format("匹配规则里面的所有字段信息，%s", JSON.toJSONString(dimAndFiledMap.values())));
            // Walks the two aligned lists, pairing dimList.get(i) with dimValList.get(i).
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();
                Collection<String> values = dimAndFiledMap.values();
                if (dimType == DimensionType.DETAILDIM) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propKey = DETAILDIM_ENTRY_MAPPING_MAP.get(detailDimType.getNumber());
                    logger.info(String.format("当前明细字段类型，【%s】，【%s】", JSON.toJSONString(detailDimType), values.contains(detailDimType.name())));
                    // Writes a detail value only if the rule maps some bill field to this detail
                    // type. The check compares the enum name against the basedata or detaildimtype
                    // text stored in the field map.
                    if (values.contains(detailDimType.name())) {
                        dO.set(propKey, value);
                    }
                } else {
                    // Main dimensions are always written, to the column the static table gives for
                    // their number.
                    String propKey = MAINDIM_ENTRY_MAPPING_MAP.get(dimType.getNumber());
                    dO.set(propKey, value);
                    if (dimType == DimensionType.PERIOD) {
                        // Keeps the period value so reporttype can be looked up once the other
                        // fields are set.
                        periodId = value;
                    }
                }
            }
            // 报表数据id
            dO.set("reportdataid", reportData.getId());
            // 报表期间
            dO.set("reportperiod", reportData.getReportPeriodId());
        }
        // Clears and rebuilds bizinfoentry, so a reused row ends up with exactly the record's
        // non-null business properties.
        DynamicObjectCollection billBIzInfoColl = dO.getDynamicObjectCollection("bizinfoentry");
        billBIzInfoColl.clear();
        // entryKey ends up as the last path segment, across all properties, that is an entry
        // property on the business bill entity. It stays empty if no segment is.
        String entryKey = "";
        List<BizProps> bizProps = billBizInfo.getBizProps();
        for (BizProps bizProp : bizProps) {
            if (bizProp == null) {
                continue;
            }
            DynamicObject bizPropInfo = billBIzInfoColl.addNew();
            String bizPropName = bizProp.getBizProp();
            bizPropInfo.set("bizprop", bizPropName);
            bizPropInfo.set("bizvalue", bizProp.getValue());
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            // Splits a path such as entryentity.amount on dots and looks up each segment on the
            // bill entity type. Here entryentity would become entryKey if it is an entry property.
            String[] propNameArr = bizPropName.split("\\.");
            for (String propName : propNameArr) {
                DynamicProperty property = dataEntityType.getProperty(propName);
                if (property instanceof EntryProp) {
                    entryKey = propName;
                }
            }
            // Properties the rule does not map only go into bizinfoentry. Mapped ones also fill
            // the organisation, currency or amount column, chosen by comparing the mapped type
            // with dimension numbers, ignoring case.
            String dimType = dimAndFiledMap.get(bizPropName);
            if (dimType == null) {
                continue;
            }
            if (dimType.equalsIgnoreCase(DimensionType.ORG.getNumber())) {
                // 业务单据组织
                dO.set("bizorg", bizProp.getValue());
            } else if (dimType.equalsIgnoreCase(DimensionType.CURRENCY.getNumber())) {
                // 业务单据币别
                dO.set("bizbillcurrencytext", bizProp.getValue());
            } else if (dimType.equalsIgnoreCase(DetailDimType.PLAN_AMOUNT.getNumber())) {
                // Copies realamt from the record's actual amount alongside the plan-amount
                // property, but only when primary report data exists.
                if (reportData != null) {
                    dO.set("realamt", executeRecord.getActAmount());
                }
                // 业务单据金额
                dO.set("bizbillamount", bizProp.getValue());
            }
        }

        // 汇率
        dO.set("rate", executeRecord.getRate());
        // 汇率日期
        dO.set("ratedate", executeRecord.getRateDate());
        // 分录码表标识字段值
        dO.set("entryid", billBizInfo.getEntryId());
        // 分录实体标识字段值
        dO.set("entrytypenumber", entryKey);
        // 删除标记
        dO.set("deleteflag", executeRecord.getDeleteStatus());
        // 预算执行日志
        dO.set("executeinfo", executeRecord.getBizOpName());
        // 业务单据编码
        dO.set("bizbillcode", billBizInfo.getBillNo());
        // 报表类型
        if (periodId != null) {
            // periodMap is keyed by Long, so this lookup hits only when the period value is a Long
            // equal to a loaded member id.
            DynamicObject periodObj = periodAndObjMap.get(periodId);
            if (periodObj != null) {
                dO.set("reporttype", periodObj.get("reporttype"));
            }
        }
        // 从map中获取币别对应的id
        String bizCurrencyName = dO.getString("bizbillcurrencytext");
        // Resolves each distinct currency name to a bd_currency id once through the caller's
        // cache. A name with no match is cached as null, so it is not queried again and
        // bizbillcurrency is set to null.
        if (!currencyMap.containsKey(bizCurrencyName)) {
            DynamicObject bizCurrencyObj = QueryServiceHelper.queryOne("bd_currency", "id",
                    new QFilter[] {new QFilter("name", "=", bizCurrencyName)});
            if (bizCurrencyObj == null) {
                currencyMap.put(bizCurrencyName, null);
            } else {
                currencyMap.put(bizCurrencyName, bizCurrencyObj.getLong("id"));
            }
        }
        dO.set("bizbillcurrency", currencyMap.get(bizCurrencyName));
        List<kd.tmc.fpm.business.domain.model.report.ReportData> matchedReportDataList = executeRecord.getMatchedReportDataList();
        // Rewrites matchedreportdataids only when the record has matched report data; otherwise an
        // existing row keeps its old value.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(matchedReportDataList)) {
            List<String> collect = matchedReportDataList.stream().map(item -> item.getId().toString()).collect(Collectors.toList());
            // 匹配到的报表数据ids
            dO.set("matchedreportdataids", String.join(",", collect));
        }
        // 报表币别
        Long reportCurrencyId = dO.getLong("currencymem");
        // Traces the report currency member to its bd_currency id through the member's sourceid,
        // and caches the result per member id. A failed lookup is not cached, so it is tried again
        // for the next record with that member.
        if (reportCurrencyId != null && !reportCurrencyId.equals(0L)) {
            if (!currencyAndSorMap.containsKey(reportCurrencyId)) {
                DynamicObject reportCurrencyObj =  TmcDataServiceHelper.loadSingle(reportCurrencyId,"fpm_member");
                if (reportCurrencyObj != null) {
                    long sourceId = reportCurrencyObj.getLong("sourceid");
                    DynamicObject reportCurrency = TmcDataServiceHelper.loadSingle(sourceId, "bd_currency");
                    if (reportCurrency != null) {
                        currencyAndSorMap.put(reportCurrencyId, reportCurrency.getLong("id"));
                    }
                }
            }
            // 本位币
            dO.set("realamtbase", currencyAndSorMap.get(reportCurrencyId));
        }
        return dO;
    }
}
