/*
 * Converts fund-planning report data between domain objects (ReportPrepare, Report, ReportData)
 * and platform DynamicObject records, in both directions. Writing starts in
 * batchConvertToReportPo, which gathers ids from every report, loads each referenced entity type
 * with one bulk load, and then fills each record's header, period list, org, templates,
 * main-dimension entries and detail entries. Reading starts in convertToReport, which rebuilds a
 * Report from a stored record and loads the fund system, period member tree, joined entry rows and
 * currency rates along the way. convertToSimpleReport builds a lighter Report whose organisation
 * and period parts depend on flags. Both read paths also change the ReportTemplate passed in,
 * narrowing its org and period member scopes.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.helper.FpmHelper;

/**
 * @Description: 报表实体DO转PO帮助类
 */
public class ReportPoConverter {

    /**
     * 业务日志
     */
    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * 主维度数据实体与实体字段映射关系Map
     */
    private static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>(){
        // Keys are DimensionType numbers and values are the field names on a main-dimension entry
        // row. batchConvertToReportPo reaches this map through TYPE_MAPPING_MAP, and the
        // DynamicObject overload of dealDimMemberDataOfMainDim walks it in HashMap order, which is
        // unspecified. The serialVersionUID exists because double-brace initialisation creates an
        // anonymous HashMap subclass, which is serializable.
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
     * 明细维度数据实体与实体字段映射关系Map
     */
    private static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        // Keys are DetailDimType numbers and values are the field names on a detail entry row. The
        // eight EXTRA types map to the detailext fields, which hold a Date as epoch milliseconds.
        // The write path converts a Date to milliseconds, and the detail read helpers convert it
        // back when the dimension's member type is DATE.
        private static final long serialVersionUID = 1L;
        {
            put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
            put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
            put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
            put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
            put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
            put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
            put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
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
     * 维度类型与数据新增实体字段路径映射关系
     */
    private static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>(){
        // The main and detail mappings are merged so that getEntrySignByDimType needs one lookup
        // for either kind of dimension. This initializer runs after the two maps above because
        // static initializers run in textual order, so they are already filled when putAll copies
        // them; moving this declaration above them would leave it empty. If a number appeared in
        // both maps, the detail field name would win because it is copied last.
        private static final long serialVersionUID = 1L;
        {
            putAll(MAINDIM_ENTRY_MAPPING_MAP);
            putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        }
    };

    /**
     * 将填报准备信息DynamicObject对象转换为ReportPrepare对象
     * @param reportPrepare 填报准备信息DynamicObject对象
     * @return ReportPrepare 填报准备信息实体
     */
    public static ReportPrepare convertToReportPrepare(DynamicObject reportPrepare) {
        // Every field is read straight off the preparation record. The bodysysmanage and
        // orgreporttype references are dereferenced without a null check, so both must be set,
        // while the rate table and rate date type are optional.
        ReportPrepare prepare = new ReportPrepare();

        // 组装系统ID
        prepare.setSystemId(reportPrepare.getDynamicObject("bodysysmanage").getLong("id"));
        // 组装填报开始日期相关属性
        String startDateStr = reportPrepare.getString("declarestartdate");
        int startDay = reportPrepare.getInt("declaredays");
        // The stored start-type text is turned into a ReportPreStartType, and the number of days
        // is copied as read. The close type below is derived the same way.
        ReportPreStartType reportPreStartType = ReportPreStartType.valueOf(startDateStr);
        prepare.setStartDateType(reportPreStartType);
        prepare.setStartDateDay(startDay);
        // 组装填报截止日期相关属性
        String closeDateStr = reportPrepare.getString("stopreportdate");
        int closeDay = reportPrepare.getInt("stopreportdays");
        ReportPreCloseType reportPreCloseType = ReportPreCloseType.valueOf(closeDateStr);
        prepare.setCloseDateType(reportPreCloseType);
        prepare.setCloseDateDay(closeDay);
        // 组装填报截止时间相关属性
        prepare.setCloseTime(LocalTime.ofSecondOfDay(reportPrepare.getInt("defaultstopreptime")));

        // 组装组织是否参与控制下级的相关属性
        boolean isCtrSubLevel = reportPrepare.getBoolean("isaccreportsubdefine");
        prepare.setCtrOrgLevel(isCtrSubLevel);
        // The sub-level and its separate cut-off time are read only when the org controls its
        // subordinates. Otherwise they keep whatever default ReportPrepare has.
        if(isCtrSubLevel) {
            prepare.setReportPreSubLevel(ReportPreSubLevel.valueOf(reportPrepare.getString("reportsublevel")));
            // 组装控制截止时间
            prepare.setSubCloseTime(LocalTime.ofSecondOfDay(reportPrepare.getInt("contrlevelstopreptime")));
        }
        // 组装报表周期ID
        prepare.setReportPeriodId(reportPrepare.getDynamicObject("orgreporttype").getLong("id"));

        // 组装币别汇率相关属性
        DynamicObject exchangeRateTable = reportPrepare.getDynamicObject("convexratetable");
        // The rate table id is set only when a table is referenced, so a preparation without one
        // leaves the id unset.
        if(exchangeRateTable != null) {
            prepare.setExchangeRateTableId(exchangeRateTable.getLong("id"));
        }
        String rateDateType = reportPrepare.getString("convexratedate");
        // 组装汇率日期类型
        if(!StringUtils.isEmpty(rateDateType)) {
            // Enum.valueOf(Class, String) needs the stored text to equal a constant name exactly
            // and throws IllegalArgumentException otherwise. The empty check above keeps a blank
            // field from reaching this call.
            ReportPreRateDateType reportPreRateDateType = ReportPreRateDateType.valueOf(ReportPreRateDateType.class,
                    rateDateType);
            prepare.setRateDateType(reportPreRateDateType);
        }
        return prepare;
    }

    /**
     * 将Report对象转换为报表实体DynamicObject
     * @param report Report对象
     * @param reportPO 待组装的报表实体DynamicObject
     */
    public static void convertToReportPo(Report report, DynamicObject reportPO) {
        // A single report is wrapped in a one-entry map so that single and batch conversions share
        // the same bulk-loading path.
        HashMap<Report, DynamicObject> reportMap = new HashMap<>(1);
        reportMap.put(report, reportPO);
        batchConvertToReportPo(reportMap);
    }

    /***
     * 批量将Report重新组装为PO
     * @param reportMap (key：report DO, value：待组装的报表实体DynamicObject)
     */
    public static void batchConvertToReportPo(Map<Report, DynamicObject> reportMap) {
        // Each referenced entity type is loaded once for the whole batch, and the results are
        // indexed by id. The per-report loop below then only does map lookups instead of one query
        // per report.
        Set<Report> reports = reportMap.keySet();
        // 系统
        Set<Long> systemIdSet = reports.stream().map(item -> item.getSystemId()).collect(Collectors.toSet());
        // Fund system records are looked up by each report's system id and are written to both the
        // header and every main-dimension entry.
        DynamicObject[] systemArr = TmcDataServiceHelper.load(systemIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        Map<Long, DynamicObject> systemMap = Arrays.stream(systemArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        // 报表副本
        Set<Long> templateBakIdSet = reports.stream().map(item -> item.getTemplate().getId()).collect(Collectors.toSet());
        // A template id is read in two ways: getId is loaded from fpm_template_bak and is written
        // as "templatebak", while getCopyId is loaded from fpm_template together with the parent
        // template ids and is written as "template".
        Set<Long> templateIdSet = reports.stream().map(item -> item.getTemplate().getCopyId()).collect(Collectors.toSet());
        Set<Long> parentTemplateIdSet = reports.stream().map(item -> item.getParentTemplateId())
                .collect(Collectors.toSet());
        DynamicObject[] templateBakArr = TmcDataServiceHelper.load(templateBakIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template_bak"));
        Map<Long, DynamicObject> templateBakMap = Arrays.stream(templateBakArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        // 表样
        Set<Long> templateSet = new HashSet<>(16);
        templateSet.addAll(templateIdSet);
        templateSet.addAll(parentTemplateIdSet);
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateSet.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template"));
        Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        // 汇率表
        Set<Long> rateIdSet = reports.stream().map(item -> item.getExchangeRateTableId()).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Null rate table ids are filtered out before loading, so reports without a rate table add
        // nothing to this load.
        DynamicObject[] exchangeRateArr = TmcDataServiceHelper.load(rateIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_exratetable"));
        Map<Long, DynamicObject> exchangeRateMap = Arrays.stream(exchangeRateArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        // 期间
        Set<Long> periodIdSet = reports.stream().map(item -> item.getPeriodMemberList()).flatMap(Collection::stream)
                .map(item -> item.getId()).collect(Collectors.toSet());
        Set<Long> referencePeriodIdSet = reports.stream().filter(item -> item.getReferencePeriodMember() != null)
                .map(item -> item.getReferencePeriodMember().getId()).collect(Collectors.toSet());
        // 组织
        Set<Long> orgIdSet = reports.stream().map(item -> item.getCompanyMemberList()).flatMap(Collection::stream)
                .map(item -> item.getId()).collect(Collectors.toSet());
        // Period, reference-period and company members are all fpm_member records, so one load
        // serves all three. The loop later filters the combined array back down to each report's
        // own ids.
        Set<Long> memberIdSet = new HashSet<>(16);
        memberIdSet.addAll(periodIdSet);
        memberIdSet.addAll(referencePeriodIdSet);
        memberIdSet.addAll(orgIdSet);
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memberIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_member"));
        Map<Long, DynamicObject> memberMap = Arrays.stream(memberArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        // 主组织
        Set<Long> orgSourceIdSet = reports.stream().map(item -> item.getCompanyMemberList()).flatMap(Collection::stream)
                .map(item -> item.getSourceId()).collect(Collectors.toSet());
        // The company members' source ids point at bos_org records. Those records fill the
        // "company" field, while the member records themselves fill "reportorg".
        DynamicObject[] orgArr = TmcDataServiceHelper.load(orgSourceIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bos_org"));
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgArr).collect(
                Collectors.toMap(item -> item.getLong("id"), Function.identity()));

        // 循环组装report
        Iterator<Map.Entry<Report, DynamicObject>> iterator = reportMap.entrySet().iterator();
        // Each report is written into its own paired record. Only the lookups into the maps built
        // above are shared between iterations.
        while(iterator.hasNext()) {
            Map.Entry<Report, DynamicObject> next = iterator.next();
            Report report = next.getKey();
            DynamicObject reportPO = next.getValue();

            DynamicObject system = systemMap.get(report.getSystemId());
            DynamicObject template = templateBakMap.get(report.getTemplate().getId());
            // The currency range is copied from the template backup's currency members. Each row's
            // fbasedataid is the member, and generateMultiPropValue wraps these members as values
            // of the record's multi-select field. The template backup must have been found, since
            // it is dereferenced here without a check.
            DynamicObjectCollection currencyMemberArr = template.getDynamicObjectCollection("currencymember");
            List<DynamicObject> currencyMemberList = currencyMemberArr.stream()
                    .map(item -> item.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            DynamicObjectCollection currMemList = TmcDataServiceHelper.generateMultiPropValue(reportPO,
                    "currencyrange", currencyMemberList.toArray(new DynamicObject[0]));

            reportPO.set("id", report.getId());
            reportPO.set("bodysys", system);
            reportPO.set("name", report.getName());
            reportPO.set("currencyrange", currMemList);
            reportPO.set("declaredeadline", report.getCloseDate());
            reportPO.set("declarestartdate", report.getStartDate());
            reportPO.set("initflag", report.getInitFlag());
            reportPO.set("attachinfo", report.getAttachId());

            // The domain change status is mapped by constant name, so each of its names must also
            // exist in ReportPlanChangeStatusEnum. A report with no change status is stored as
            // UNCHANGE.
            if (report.getChangeStatus() != null) {
                reportPO.set("changestatus",
                        ReportPlanChangeStatusEnum.valueOf(report.getChangeStatus().name()).getValue());
            } else {
                reportPO.set("changestatus", ReportPlanChangeStatusEnum.UNCHANGE.getValue());
            }

            ReportStatus reportStatus = report.getReportStatus();
            // Only ENABLE is stored as EFFECTIVE, and every other status, null included, becomes
            // INEFFECTIVE. convertToReport reverses this: EFFECTIVE becomes ENABLE and anything
            // else becomes DISABLE.
            ReportPlanStatusEnum status =
                    ReportStatus.ENABLE == reportStatus ? ReportPlanStatusEnum.EFFECTIVE : ReportPlanStatusEnum.INEFFECTIVE;

            reportPO.set("planstatus", status.getValue());

            Long exchangeRateTableId = report.getExchangeRateTableId();
            // Both rate fields are written only when the report has a rate table, so a report
            // without one leaves whatever the record already holds.
            if (exchangeRateTableId != null) {
                DynamicObject exchangeRate = exchangeRateMap.get(exchangeRateTableId);
                reportPO.set("exratetable", exchangeRate);
                reportPO.set("exchangeratedate", report.getExchangeRateDate());
            }
            if (!CollectionUtils.isEmpty(report.getPeriodMemberList())) {
                // The combined member array is narrowed to this report's period ids and then
                // sorted by start date. For example, periods starting in March, January and
                // February give January as "reportperiod" and a rollnum of 3. Each period member
                // needs a start date, because the comparator dereferences it.
                List<Long> periodMemberIdList =
                        report.getPeriodMemberList().stream().map(item -> item.getId()).collect(Collectors.toList());
                List<DynamicObject> periodMemberList =
                        Arrays.stream(memberArr).filter(item -> periodMemberIdList.contains(item.getLong("id"))).collect(Collectors.toList());
                periodMemberList = periodMemberList.stream().sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return o1.getDate("startdate").compareTo(o2.getDate("startdate"));
                    }
                }).collect(Collectors.toList());

                reportPO.set("reportperiod", periodMemberList.get(0));

                // 多期本数显示
                reportPO.set("rollnum", periodMemberList.size());

                DynamicObjectCollection reportPeriodList = TmcDataServiceHelper
                        .generateMultiPropValue(reportPO, "periodlist", periodMemberList.toArray(new DynamicObject[0]));
                reportPO.set("periodlist", reportPeriodList);
            }

            // The reference period is resolved from the same shared member map and is written only
            // when the report has one.
            if (report.getReferencePeriodMember() != null) {
                reportPO.set("referenceperiod", memberMap.get(report.getReferencePeriodMember().getId()));
            }

            if (!CollectionUtils.isEmpty(report.getCompanyMemberList())) {
                // Only the first company member is stored. "reportorg" gets its fpm_member record
                // and "company" gets the bos_org record found through its source id.
                DynamicObject orgMember =
                        memberMap.get(report.getCompanyMemberList().get(0).getId());
                reportPO.set("reportorg", orgMember);
                DynamicObject org =
                        orgMap.get(report.getCompanyMemberList().get(0).getSourceId());
                reportPO.set("company", org);
            }

            DynamicObject templateCopy = templateMap.get(report.getTemplate().getCopyId());

            reportPO.set("template", templateCopy);
            reportPO.set("templatebak", template);

            // A parent template is written only when an id is present, and it comes from the same
            // fpm_template load as the template copy.
            if (report.getParentTemplateId() != null) {
                DynamicObject parentTemplate = templateMap.get(report.getParentTemplateId());
                reportPO.set("parenttemplate", parentTemplate);
            }

            // 处理报表数据
            List<ReportData> reportDataList = report.getReportDataList();
            // 主维度数据
            DynamicObjectCollection mainDimDataEntrys = reportPO.getDynamicObjectCollection("maindimentry");
            // 明细维度数据
            DynamicObjectCollection detailDataEntrys = reportPO.getDynamicObjectCollection("detailentry");
            // 先清空明细维度数据
            detailDataEntrys.clear();
            // Detail entries are always rebuilt from scratch, one per ReportData. Main-dimension
            // entries are instead matched by id, so rows that still exist keep their identity, and
            // rows missing from the report data are removed.
            if (!CollectionUtils.isEmpty(reportDataList)) {
                // 删除报表数据中已不存在的主维度数据行
                // 报表数据对应的主维度数据实体行id
                List<Long> idList =
                        reportDataList.stream().map(ReportData::getId).collect(Collectors.toList());

                // A stored main entry whose id is not among the ReportData ids is dropped. The
                // remaining rows are indexed by id so that each ReportData can update its own row
                // in place.
                List<DynamicObject> notInDbDataList = mainDimDataEntrys.stream()
                        .filter(item -> !idList.contains(item.getLong("id"))).collect(Collectors.toList());
                Map<Long, DynamicObject> dbDataMap = mainDimDataEntrys.stream()
                        .filter(item -> idList.contains(item.getLong("id"))).collect(
                                Collectors.toMap(item -> item.getLong("id"), Function.identity()));
                mainDimDataEntrys.removeAll(notInDbDataList);

                for (ReportData reportData : reportDataList) {
                    DynamicObject mainDimEntry = null;
                    if (reportData.getId() != null) {
                        // 查询数据库是否存在
                        mainDimEntry = dbDataMap.get(reportData.getId());
                    }
                    // A new row keeps the ReportData's own id when it has one, so its detail entry
                    // can still refer to it. Otherwise a fresh global id is generated.
                    if (mainDimEntry == null) {
                        mainDimEntry = mainDimDataEntrys.addNew();
                        mainDimEntry.set("id",
                                reportData.getId() != null ? reportData.getId().longValue() : DB.genGlobalLongId());
                    }

                    mainDimEntry.set("system", system);
                    // 主维度数据
                    mainDimEntry.set("orgplanamt", reportData.getOriginalPlanAmt());
                    mainDimEntry.set("planreferenceamt", reportData.getPlanReferenceAmt());
                    mainDimEntry.set("planamt", reportData.getPlanAmt());
                    mainDimEntry.set("realamt", reportData.getActAmt());
                    mainDimEntry.set("lockamt", reportData.getLockAmt());
                    mainDimEntry.set("version", reportData.getVersion());
                    mainDimEntry.set("origindatarow", reportData.getRow());
                    mainDimEntry.set("origindatacol", reportData.getCol());
                    mainDimEntry.set("effectflag", reportData.isEffectFlag());
                    mainDimEntry.set("entryreportperiod", reportData.getReportPeriodId());
                    // The main-table flag is stored as the text "1" or "0". convertToReport reads
                    // the same field back with getBoolean.
                    mainDimEntry.set("maintable", reportData.isMainTable() ? "1" : "0");
                    // A missing amount unit is stored as an empty string, and convertToReport then
                    // leaves the unit unset when reading it back.
                    mainDimEntry.set("amountunit",
                            reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber());
                    if (reportData.getSourceIdList() != null) {
                        // Source ids are joined with commas, so [11, 12] becomes "11,12". A null
                        // list is stored as a single space. convertToReport splits the text on
                        // commas and parses each piece back into a Long.
                        mainDimEntry.set("sourceid",
                                String.join(",", reportData.getSourceIdList().stream().map(item -> item.toString())
                                        .collect(Collectors.toList())));
                    } else {
                        mainDimEntry.set("sourceid", " ");
                    }

                    // 明细维度数据
                    List<TemplateDim> dimList = reportData.getDimList();
                    // dimList and dimValList are parallel: the value at index i belongs to the
                    // template dimension at index i. The loop below therefore needs the value list
                    // to be at least as long as the dimension list.
                    List<Object> dimValList = reportData.getDimValList();
                    // Each main entry gets exactly one detail entry, linked through maindimdataid
                    // to the main entry's primary key. convertToReport joins the two entry sets on
                    // this link.
                    DynamicObject detailEntry = detailDataEntrys.addNew();
                    detailEntry.set("maindimdataid", mainDimEntry.getPkValue());
                    detailEntry.set("remark", reportData.getRemark());
                    // 循环维度
                    for (int i = 0; i < dimList.size(); i++) {
                        TemplateDim templateDim = dimList.get(i);
                        Object value = dimValList.get(i);
                        DimensionType dimType = templateDim.getDimType();
                        // Detail dimensions are written to the detail entry. Every other dimension
                        // type is written to the main entry field named in TYPE_MAPPING_MAP.
                        if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                            DetailDimType detailDimType = templateDim.getDetailDimType();
                            // A detail dimension type with no mapped field is skipped, so its
                            // value is not stored at all.
                            if (getEntrySignByDimType(detailDimType.getNumber()) != null) {
                                if (DetailDimType.EXTRA_1.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_2.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_3.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_4.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_5.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_6.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_7.getNumber().equals(detailDimType.getNumber())
                                        || DetailDimType.EXTRA_8.getNumber().equals(detailDimType.getNumber())) {
                                    // An extension field stores a Date as epoch milliseconds. For
                                    // example, 1970-01-02T00:00Z is stored as 86400000. The detail
                                    // read helpers turn it back into a Date when the dimension's
                                    // member type is DATE.
                                    if (value instanceof Date) {
                                        value = ((Date) value).getTime();
                                    }
                                }
                                detailEntry.set(getEntrySignByDimType(detailDimType.getNumber()), value);
                            }
                        } else {
                            mainDimEntry.set(getEntrySignByDimType(dimType.getNumber()), value);
                        }

                    }
                }
                System.out.println();
            }else {
                // A report with no data clears every main entry. The detail entries were already
                // cleared above.
                mainDimDataEntrys.clear();
            }
        }
    }

    /**
     * 将报表实体DynamicObject组装为Report对象
     * @param reportDO 报表实体对象
     * @return Report 报表实体
     */
    public static Report convertToReport(DynamicObject reportDO, ReportTemplate reportTemplate) {
        // The stored report is rebuilt in stages: header, fund system and period type, the company
        // member, period members, the reference period, detail dimension definitions, entry rows
        // from a joined DataSet, and finally the currency rates. The passed template is changed
        // along the way: its amount unit may be replaced, and its org and period member scopes are
        // narrowed.
        Report report = new Report();
        report.setId(reportDO.getLong("id"));
        report.setName(reportDO.getString("name"));
        // 组装系统ID
        report.setSystemId(reportDO.getLong("bodysys.id"));
        // 组装原始模板
        report.setTemplate(reportTemplate);
        // 组装汇率相关信息
        report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
        report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
        // 报表附件
        Long attachId = Optional.ofNullable(reportDO.getDynamicObject("attachinfo"))
                .filter(Objects::nonNull)
                .map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        report.setAttachId(attachId);
        // 填报人
        report.setInformantErId(reportDO.getLong("informant.id"));
        report.setInformanStr(reportDO.getString("informant.name"));
        // 获取填报准备
        DynamicObject fundSystem = TmcDataServiceHelper.loadSingle(reportDO.getLong("bodysys.id"),
                MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        DynamicObjectCollection entryEntity = fundSystem.getDynamicObjectCollection("applyrereportentry");
        DynamicObject entry = entryEntity.stream().filter(
                item -> item.getDynamicObject("rerporttype").getPkValue()
                        .equals(reportDO.getLong("reportperiod.reporttype.id")))
                .findFirst().get();
        // 组装报表周期
        ReportPeriodType reportPeriodType = new ReportPeriodType();

        DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
        // The period type is enabled only when the status text is exactly "enable".
        reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        reportPeriodType.setName(reportPeriodPO.getString("name"));
        reportPeriodType.setNumber(reportPeriodPO.getString("number"));
        reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        // An empty detail period text leaves the detail period type explicitly null instead of
        // looking it up.
        if (!EmptyUtil.isEmpty(detailType)) {
            reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            reportPeriodType.setDetailPeriodType(null);
        }
        reportPeriodType.setSum(entry.getBoolean("issumreport"));
        reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
        reportPeriodType.setRoll(entry.getBoolean("isroll"));
        reportPeriodType.setRollNum(entry.getInt("rollnumber"));

        // 组装报表周期
        report.setReportPeriodType(reportPeriodType);
        // 组装开始日期
        report.setStartDate(reportDO.getDate("declarestartdate"));
        // 组装截止日期
        report.setCloseDate(reportDO.getDate("declaredeadline"));
        // 组装初始化标志
        report.setInitFlag(reportDO.getBoolean("initflag"));
        // 报表启用/停用状态
        String planStatus = reportDO.getString("planstatus");
        ReportStatus reportStatus =
                ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus) ? ReportStatus.ENABLE : ReportStatus.DISABLE;
        report.setReportStatus(reportStatus);
        // 组装报表状态
        String status = reportDO.getString("billstatus");
        // Only the save, submit and audit bill states set a process status. Any other value leaves
        // it unset on the Report.
        if (BillStatusEnum.SAVE.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.SAVE);
        } else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.SUBMIT);
        } else if (BillStatusEnum.AUDIT.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.AUDIT);
        }

        // 组装上级表样
        if (reportDO.get("parenttemplate") != null) {
            // Besides the parent id, the template's amount unit is replaced with the parent
            // template's unit. This changes the caller's ReportTemplate instance, so anything else
            // sharing that template sees the new unit.
            report.setParentTemplateId(reportDO.getLong("parenttemplate.id"));

            // 对齐上级表样的金额单位
            reportTemplate.setAmountUnit(AmountUnit.getByNumber(reportDO.getString("parenttemplate.amountunit")));
        }

        // 组装台账主体
        Long reportOrgId = reportDO.getLong("reportorg.id");
        // The report org is converted into a one-member company list. The template's first ORG
        // dimension then has its scope narrowed to that single member; findFirst().get() needs the
        // template to have an ORG dimension.
        DynamicObject reportOrg = TmcDataServiceHelper
                .loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
        // 组装当前报表的台账主体
        List<DimMember> memberList = new ArrayList<>(1);
        IMemberConverter orgMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.ORG);
        DimMember orgDimMember = orgMemberConverter.convertToMember(reportOrg);
        memberList.add(orgDimMember);
        List<OrgMember> orgMemberList =
                memberList.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
        report.setCompanyMemberList(orgMemberList);

        // 维护主维度中组织的可选范围
        TemplateDim companyTemplateDim =
                currTemplateDimList.stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
        companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));

        // 组装报表期间（获取的是期间ID集合）
        DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr =
                periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        List<DynamicObject> periodObjList =
                Arrays.asList(TmcDataServiceHelper.load(periodObjArr.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_member")));

        // 获取所有的期间成员
        DynamicObject[] memberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[] {new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", report.getSystemId())});
        // First only the ids of this system's period members are queried, and then those members
        // are loaded with all their fields, so that convertToMemberTree can build the whole
        // hierarchy.
        Object[] memIdArr = Arrays.stream(memberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr,
                EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
        List<DimMember> dimMembers = memberConverter.convertToMemberTree(Arrays.asList(memberArr));

        // For a YEAR report the tree roots are matched directly. For any other period type, the
        // roots are replaced by the members returned by getAllChildMember, so matching happens
        // among the lower-level members.
        if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
            dimMembers = dimMembers.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        // Members whose id appears in the report's period list are kept and sorted by ascending
        // start date. The template's PERIOD dimension scope is later narrowed to exactly these
        // ids.
        List<PeriodMember> periodMemList = dimMembers.stream().filter(
                item -> periodObjList.stream().filter(i -> i.getPkValue().equals(item.getId())).findFirst().isPresent())
                .map(item -> (PeriodMember) item).sorted(new Comparator<PeriodMember>() {
                    @Override
                    public int compare(PeriodMember o1, PeriodMember o2) {
                        return o1.getStartDate().compareTo(o2.getStartDate());
                    }
                }).collect(Collectors.toList());
        report.setPeriodMemberList(periodMemList);

        // 组装参考期间
        DynamicObject referencePeriodObj = reportDO.getDynamicObject("referenceperiod");
        if (referencePeriodObj != null) {
            // The reference period is looked up among the same members, and get() throws if it is
            // missing. Its period type id then selects a second fund system entry, from which the
            // reference period type is built in the same way as the main one.
            PeriodMember periodMember = (PeriodMember) dimMembers.stream()
                    .filter(item -> item.getId().equals(referencePeriodObj.get("id"))).findFirst().get();
            report.setReferencePeriodMember(periodMember);

            ReportPeriodType referencePeriodType = new ReportPeriodType();
            DynamicObject referenceEntry =
                    entryEntity.stream()
                            .filter(item -> item.getDynamicObject("rerporttype").getPkValue()
                                    .equals(periodMember.getPeriodTypeId()))
                            .findFirst().get();
            reportPeriodPO = referenceEntry.getDynamicObject("rerporttype");
            referencePeriodType.setEnable("enable".equals(referenceEntry.getString("rereporttypestatus")));
            referencePeriodType.setId((Long) referenceEntry.getPkValue());
            referencePeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
            referencePeriodType.setName(reportPeriodPO.getString("name"));
            referencePeriodType.setNumber(reportPeriodPO.getString("number"));
            referencePeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
            detailType = reportPeriodPO.getString("orgreporttype");
            if (!EmptyUtil.isEmpty(detailType)) {
                referencePeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            } else {
                referencePeriodType.setDetailPeriodType(null);
            }

            referencePeriodType.setSum(referenceEntry.getBoolean("issumreport"));
            referencePeriodType.setSumEditable(referenceEntry.getBoolean("ismodify"));
            referencePeriodType.setRoll(referenceEntry.getBoolean("isroll"));
            referencePeriodType.setRollNum(referenceEntry.getInt("rollnumber"));

            report.setReferencePeriodType(referencePeriodType);
        }

        // 查询明细字段
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields", "id",
                new QFilter[] {new QFilter("bodysys", "=", reportDO.getLong(String.join(".", "bodysys", "id")))});
        // Detail dimension definitions are loaded only when the fund system has detail plan
        // fields. With none, the list stays null, and that null is what
        // dealDimMemberDataOfDetailDim receives.
        List<Dimension> detailDimList = null;
        if(detailDimColl.size() > 0) {
            List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper
                    .load(detailIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            detailDimList = DimensionPOConverter.convertToDetailDimension(detailDimPO);
        }
        List<Dimension> finalDetailDimList = detailDimList;

        // 维护主维度中期间的可选范围
        TemplateDim periodTemplateDim =
                currTemplateDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst()
                        .get();
        periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));

        // 组装数据
        // 1.查询主维度数据的字段
        Set<String> entryPropertySet = FpmHelper.getEntryPropertyS("fpm_report", "maindimentry");

        // The entry id and the header id are added to the selected fields: the entry id is the
        // join key and becomes ReportData.id, and the header id becomes ReportData.reportId.
        String idProp = String.join(".", "maindimentry", "id");
        String mainEntryBodySysProp = String.join(".", "maindimentry", "system");
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");

        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report",
                String.join(",", entryPropertySet), new QFilter[] {new QFilter("id", "=", report.getId())}, "");
        // These DataSets are declared before the try so that the finally block can close whichever
        // ones were created. mainEntryDataSet is created before the try and is always closed.
        DataSet copyData = null;
        DataSet mainEntryIdDS = null;
        DataSet detailEntryDataSet = null;
        DataSet reportDataDataSet = null;
        try {

        // 主维度数据ID合集
        List<Object> mainEntryIds = new ArrayList<>(16);
        // The ids are read from a copy so that mainEntryDataSet itself is left unread for the join
        // below.
        copyData = mainEntryDataSet.copy();
        mainEntryIdDS = copyData.select(new String[] {idProp, "id", mainEntryBodySysProp});
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long mainId = next.getLong(idProp);
            mainEntryIds.add(mainId);
        }

        // 2.查询明细维度数据字段
        Set<String> detailEntryPropertySet = FpmHelper.getEntryPropertyS("fpm_report", "detailentry");
        String mainEntryId = String.join(".", "detailentry", "maindimdataid");
        // Detail rows are fetched only for the main entry ids just collected, through their
        // maindimdataid link.
        detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report",
                String.join(",", detailEntryPropertySet), new QFilter[] {new QFilter(mainEntryId, "in", mainEntryIds)},
                "");

        // The select list is the union of both property sets, so each joined row carries main and
        // detail fields under their prefixed names.
        List<Object> allFiledList = new ArrayList<>(entryPropertySet);
        allFiledList.addAll(detailEntryPropertySet);

        // 3.主维度数据与明细维度数据进行关联
        reportDataDataSet = mainEntryDataSet.join(detailEntryDataSet)
                .on(idProp, mainEntryId).select(allFiledList.toArray(new String[0])).finish();

        // planReferenceAmt：计划参考数，originalPlanAmt：计划数, planAmt：本组织计划数，actAmt：实际数，lockAmt：锁定数，row：origindatarow，col：origindatacol
        List<ReportData> reportDataList = new ArrayList<>(16);
        // Each joined row pairs one main entry with its detail entry and produces one ReportData.
        // Every ReportData is marked as a dimension member value and is not editable.
        while (reportDataDataSet.hasNext()) {
            Row rowData = reportDataDataSet.next();
            ReportData reportData = new ReportData();
            reportData.setPlanReferenceAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planreferenceamt")));
            reportData.setOriginalPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
            reportData.setPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planamt")));
            reportData.setActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "realamt")));
            reportData.setLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "lockamt")));
            reportData.setVersion(rowData.getInteger(String.join(".", "maindimentry", "version")));
            reportData.setReportId(rowData.getLong("id"));
            reportData.setReportPeriodId(rowData.getLong(String.join(".", "maindimentry", "entryreportperiod")));
            reportData.setMainTable(rowData.getBoolean(String.join(".", "maindimentry", "maintable")));
            reportData.setRow(rowData.getInteger(String.join(".", "maindimentry", "origindatarow")));
            reportData.setCol(rowData.getInteger(String.join(".", "maindimentry", "origindatacol")));
            reportData.setId(rowData.getLong(String.join(".", "maindimentry", "id")));
            reportData.setLinkedReportId(report.getId());
            // 数据类型统一按维度成员处理
            reportData.setDataType(ReportDataType.DIM_MEM);
            // 编辑统一写死成false
            reportData.setEditable(false);
            reportData.setVersion(rowData.getInteger(String.join(".", "maindimentry","version")));
            reportData.setEffectFlag(rowData.getBoolean(String.join(".", "maindimentry", "effectflag")));
            reportData.setRemark(rowData.getString(String.join(".", "detailentry", "remark")));
            // 业务来源ID
            String sourceIdStr = rowData.getString(String.join(".", "maindimentry", "sourceid"));
            // For example, "11,12" becomes [11, 12]. Long.valueOf throws NumberFormatException for
            // a piece that is not a number.
            if (!StringUtils.isEmpty(sourceIdStr)) {
                reportData.setSourceIdList(Arrays.stream(sourceIdStr.split(",")).map(item -> Long.valueOf(item))
                        .collect(Collectors.toList()));
            }
            // 维度维度成员信息
            List<TemplateDim> dimList = new ArrayList<>(16);
            List<Object> dimValList = new ArrayList<>(16);
            // 主维度数据解析
            dealDimMemberDataOfMainDim(rowData, dimList, dimValList, reportTemplate);
            // 明细维度数据解析
            dealDimMemberDataOfDetailDim(rowData, dimList, dimValList, reportTemplate, finalDetailDimList);

            reportData.setDimValList(dimValList);
            String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
            if (!StringUtils.isEmpty(amountUnitStr)) {
                reportData.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
            }
            reportData.setDimList(dimList);
            reportDataList.add(reportData);
        }
        report.setReportDataList(reportDataList);
        } finally {
            // 关闭数据流，释放资源
            if (copyData != null) {
                copyData.close();
            }
            if (mainEntryIdDS != null) {
                mainEntryIdDS.close();
            }
            // mainEntryDataSet needs no null check because it was created before the try.
            mainEntryDataSet.close();
            if (detailEntryDataSet != null) {
                detailEntryDataSet.close();
            }
            if (reportDataDataSet != null) {
                reportDataDataSet.close();
            }
        }

        // The fund system's currency is the target of every conversion. Template currency members
        // whose source currency differs from it need a rate.
        DynamicObject targetCurrency = fundSystem.getDynamicObject("currency");
        Long targetCurrencyId = targetCurrency.getLong("id");
        // 判断模板是否存在参与汇总的币别维度，存在则需要获取汇率
        boolean existsCurrency =
                reportTemplate.getAllTemplateDim().stream().anyMatch((item -> item.getDimType() == DimensionType.CURRENCY && item.isIncludeSum()));
        Date exchangeRateDate = report.getExchangeRateDate();
        // A rate date is required only when the template has a CURRENCY dimension that takes part
        // in summing.
        if (existsCurrency && exchangeRateDate == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到正确的汇率日期，请检查计划编制中的汇率日期。", "ReportPoConverter_1", "tmc-fpm-business", new Object[0]));
        } else {
            // Each currency range member id is mapped to a rate from its source currency to the
            // target currency. The rate is 1 when the two currencies match or when no currency
            // dimension is summed. Missing rates are collected, so that one exception lists all of
            // them, one per line.
            List<String> errMsg = new ArrayList<>();
            Map<Object, BigDecimal> exchangeRateMap = new HashMap<>();
            DynamicObjectCollection currencyRanges = reportDO.getDynamicObjectCollection("currencyrange");

            for (DynamicObject currencyRange : currencyRanges) {
                Long sourceCurrencyId = currencyRange.getLong("fbasedataid.sourceid");
                BigDecimal exchangeRate;
                if (existsCurrency && sourceCurrencyId.compareTo(targetCurrencyId) != 0) {
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(),
                            sourceCurrencyId, targetCurrencyId, exchangeRateDate);
                    if (exchangeRate == null) {
                        DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencyId, "bd_currency");
                        errMsg.add(String.format(
                                ResManager.loadKDString("%s和%s币别之间缺少转换汇率，请先进行维护。", "ReportPoConverter_0", "tmc-fpm-business", new Object[0]),
                                sourceCurrency.getString("name"), targetCurrency.getString("name")));
                        // A currency pair with no rate gets no map entry, and its message is added
                        // to the error raised after the loop.
                        continue;
                    }
                } else {
                    exchangeRate = new BigDecimal(1);
                }
                exchangeRateMap.put(currencyRange.getLong("fbasedataid.id"), exchangeRate);
            }

            if ((errMsg != null) && (errMsg.size() > 0)) {
                throw new KDBizException(String.join("\n", errMsg));
            }
            // The rate map is set only when it has entries, so a record with an empty currency
            // range leaves the Report's rate map untouched.
            if ((exchangeRateMap != null) && (exchangeRateMap.size() > 0)) {
                report.setExchangeRateMap(exchangeRateMap);
            }
        }
        return report;
    }

    /**
     * 处理主维度成员信息
     */
    private static void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList, ReportTemplate reportTemplate) {
        // 主维度数据处理
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        // value：数据库字段，key：维度类型number
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            // The key is a dimension type number and the value is the joined row's field name. The
            // mapping comes from ReportDataQueryService, not from this class's map.
            String key = mainDimEntry.getKey();
            String widgetSign = mainDimEntry.getValue();
            Object value = rowData.get(widgetSign);

            // 固定模板的空维度则不需要去维护
            if (value == null && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            }
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            // 获取当前的模板维度
            List<TemplateDim> dims =
                    allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType().getNumber().equals(key))
                            .collect(Collectors.toList());
            // The first template dimension of the matching type is used, and a type the template
            // lacks is skipped.
            TemplateDim templateDim = (dims == null || dims.size() == 0) ? null : dims.get(0);
            if (templateDim != null) {
                // 维度值为0,则不存
                if (value instanceof Long) {
                    long memberId = Long.parseLong(value.toString());
                    if (memberId == 0) {
                        continue;
                    }
                }
                dimList.add(templateDim);
                dimValList.add(value);
            }
        }
    }
    /**
     * 处理主维度成员信息
     */
    private static void dealDimMemberDataOfMainDim(DynamicObject mainEntryDy, List<TemplateDim> dimList, List<Object> dimValList, ReportTemplate reportTemplate) {
        // 主维度数据处理
        Set<Map.Entry<String, String>> mainDimEntrySet = MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        // value：数据库字段，key：维度类型number
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            // Works like the Row overload, but reads each mapped field as a base-data object and
            // uses its primary key as the value. This overload has no check for zero ids.
            String key = mainDimEntry.getKey();
            String widgetSign = mainDimEntry.getValue();
            Object value = null;
            DynamicObject member = (DynamicObject) mainEntryDy.get(widgetSign);
            if (Objects.nonNull(member)) {
                value = member.getPkValue();
            }

            // 固定模板的空维度则不需要去维护
            if (value == null && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            }
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            // 获取当前的模板维度
            List<TemplateDim> dims =
                    allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType().getNumber().equals(key))
                            .collect(Collectors.toList());
            TemplateDim templateDim = (dims == null || dims.size() == 0) ? null : dims.get(0);
            if (templateDim == null) {
                continue;
            }
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 处理明细维度成员信息
     */
    private static void dealDimMemberDataOfDetailDim(DynamicObject detailEntry, List<TemplateDim> dimList, List<Object> dimValList, ReportTemplate reportTemplate,
                                                     List<Dimension> detailDimList) {
        // 明细维度数据处理
        Set<Map.Entry<String, String>> detailDimEntrySet = DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            // 明细维度value：数据库字段，key：明细维度类型number
            String key = detailDimEntry.getKey();
            // The value is read from the detail entry row. A referenced base-data object is
            // replaced by its primary key, while plain values are kept as they are.
            String widgetSign = detailDimEntry.getValue();
            Object value = detailEntry.get(widgetSign);
            if (Objects.nonNull(detailEntry) && value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // 根据明细维度的数值库字段查找分录成员
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims =
                    allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key)).collect(Collectors.toList());
            TemplateDim templateDim = (dims == null || dims.size() == 0) ? null : dims.get(0);
            if (templateDim == null) {
                continue;
            }
            // 通过维度id找到dimension
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(templateDim.getDimensionId()))
                    .findFirst().get();
            // 获取成员类型
            MemberType memberType = dimension.getMemberType();
            if ((DetailDimType.EXTRA_1.getNumber().equals(key)
                    || DetailDimType.EXTRA_2.getNumber().equals(key)
                    || DetailDimType.EXTRA_3.getNumber().equals(key)
                    || DetailDimType.EXTRA_4.getNumber().equals(key)
                    || DetailDimType.EXTRA_5.getNumber().equals(key)
                    || DetailDimType.EXTRA_6.getNumber().equals(key)
                    || DetailDimType.EXTRA_7.getNumber().equals(key)
                    || DetailDimType.EXTRA_8.getNumber().equals(key))
                && value != null && !StringUtils.isEmpty(value.toString()) && MemberType.DATE == memberType) {
                // For example, the stored text "86400000" becomes a Date at 1970-01-02T00:00Z.
                // Blank and null values are passed through unchanged.
                value = new Date(Long.parseLong(value.toString()));
            }
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 处理明细维度成员信息
     */
    private static void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList, ReportTemplate reportTemplate,
            List<Dimension> detailDimList) {
        // 明细维度数据处理
        Set<Map.Entry<String, String>> detailDimEntrySet = ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            // 明细维度value：数据库字段，key：明细维度类型number
            String key = detailDimEntry.getKey();
            // Unlike the main-dimension helper, null detail values are still appended for every
            // matching template dimension, whatever the template type.
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            // 根据明细维度的数值库字段查找分录成员
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims =
                    allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key)).collect(Collectors.toList());
            TemplateDim templateDim = (dims == null || dims.size() == 0) ? null : dims.get(0);
            if (templateDim == null) {
                continue;
            }
            // 通过维度id找到dimension
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(templateDim.getDimensionId()))
                    .findFirst().get();
            // 获取成员类型
            MemberType memberType = dimension.getMemberType();
            if ((DetailDimType.EXTRA_1.getNumber().equals(key)
                    || DetailDimType.EXTRA_2.getNumber().equals(key)
                    || DetailDimType.EXTRA_3.getNumber().equals(key)
                    || DetailDimType.EXTRA_4.getNumber().equals(key)
                    || DetailDimType.EXTRA_5.getNumber().equals(key)
                    || DetailDimType.EXTRA_6.getNumber().equals(key)
                    || DetailDimType.EXTRA_7.getNumber().equals(key)
                    || DetailDimType.EXTRA_8.getNumber().equals(key))
                    && value != null && !StringUtils.isEmpty(value.toString()) && MemberType.DATE == memberType) {
                // Restores a DATE extension value from its stored epoch milliseconds, so that
                // write and read give back the same Date.
                value = new Date(Long.parseLong(value.toString()));
            }
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 通过维度类型从维度类型映射关系里面取出字段路径
     * @param number 维度类型number
     * @return key对应的value
     */
    private static String getEntrySignByDimType(String number) {
        // Returns null for a number that is in neither mapping. batchConvertToReportPo relies on
        // this null to skip unmapped detail dimensions.
        return TYPE_MAPPING_MAP.get(number);
    }

    /**
     * 将报表实体DynamicObject组装为简化的Report对象，其中多组织数据和多期间数据根据needPropDTO中标识来判断是否需要组装
     * 为简化的Report对象，缺少currencyMemberList、exchangeRateMap、reportData相关的数据
     * @param reportDO 报表实体DynamicObject
     * @param reportTemplate 报表表样
     * @param needPropDTO 需要组装的属性标识
     * @return Report 简化的报表实体
     */
    public static Report convertToSimpleReport(DynamicObject reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO) {
        // Fills the header, the rate fields and the report period type. Auditor, informant,
        // company member and period members are filled only when the matching needPropDTO flag is
        // set. It builds no report data or currency rates and no reference period, and unlike
        // convertToReport it leaves the template's amount unit unchanged.
        Report report = new Report();
        report.setId(reportDO.getLong("id"));
        report.setName(reportDO.getString("name"));
        report.setSystemId(reportDO.getLong(String.join(".", "bodysys", "id")));
        report.setTemplate(reportTemplate);
        report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
        report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
        // 审批人
        if(needPropDTO.isNeedAuditErId()) {
            report.setAuditErId(reportDO.getLong(String.join(".", "auditor", "id")));
        }
        // 填报人
        if(needPropDTO.isNeedInformantErId()) {
            report.setInformantErId(reportDO.getLong(String.join(".", "informant", "id")));
        }
        if (reportDO.get("parenttemplate") != null) {
            report.setParentTemplateId(reportDO.getLong("parenttemplate.id"));
        }
        // 处理多组织数据
        if(needPropDTO.isNeedCompanyMember()) {
            // As in convertToReport, the single report org becomes the company list, and the
            // template's ORG dimension scope is narrowed to it.
            Long reportOrgId = reportDO.getLong("reportorg.id");
            DynamicObject reportOrg = TmcDataServiceHelper
                    .loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
            // 组装当前报表的台账主体
            List<DimMember> memberList = new ArrayList<>(1);
            IMemberConverter orgMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.ORG);
            DimMember orgDimMember = orgMemberConverter.convertToMember(reportOrg);
            memberList.add(orgDimMember);
            List<OrgMember> orgMemberList =
                    memberList.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            report.setCompanyMemberList(orgMemberList);
            // 维护主维度中组织的可选范围
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim companyTemplateDim =
                    currTemplateDimList.stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
            companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        // 获取填报准备
        DynamicObject fundSystem = TmcDataServiceHelper.loadSingle(reportDO.getLong(String.join(".", "bodysys", "id")),
                MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        DynamicObjectCollection entryEntity = fundSystem.getDynamicObjectCollection("applyrereportentry");
        // The report period type comes from the fund system entry whose report type matches the
        // report period. get() throws when no entry matches.
        DynamicObject entry = entryEntity.stream().filter(
                item -> item.getDynamicObject("rerporttype").getPkValue()
                        .equals(reportDO.getLong("reportperiod.reporttype.id")))
                .findFirst().get();
        // 组装报表周期
        ReportPeriodType reportPeriodType = new ReportPeriodType();

        DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
        reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        reportPeriodType.setName(reportPeriodPO.getString("name"));
        reportPeriodType.setNumber(reportPeriodPO.getString("number"));
        reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        if (!EmptyUtil.isEmpty(detailType)) {
            reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            reportPeriodType.setDetailPeriodType(null);
        }
        reportPeriodType.setSum(entry.getBoolean("issumreport"));
        reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
        reportPeriodType.setRoll(entry.getBoolean("isroll"));
        reportPeriodType.setRollNum(entry.getInt("rollnumber"));
        // 组装报表周期
        report.setReportPeriodType(reportPeriodType);
        // Period members are built only on request. The period list's fbasedataid objects are used
        // as they are for id matching, without being loaded again.
        if(needPropDTO.isNeedPeriodMember()) {
            // 组装报表期间
            DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
            List<DynamicObject> periodObjList =
                    periodObjColl.stream().map(item -> item.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            // 获取所有的期间成员
            DynamicObject[] memberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                    new QFilter[] {new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                            new QFilter("bodysystem", "=", report.getSystemId())});
            Object[] memIdArr = Arrays.stream(memberIdArr).map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr,
                    EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
            IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
            List<DimMember> dimMembers = memberConverter.convertToMemberTree(Arrays.asList(memberArr));

            // Uses the same rule as convertToReport: YEAR matches the tree roots, and any other
            // period type matches the members returned by getAllChildMember of each root.
            if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
                dimMembers = dimMembers.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }

            // The matching members are sorted by ascending start date. The template's PERIOD
            // dimension scope is then narrowed to their ids.
            List<PeriodMember> periodMemList = dimMembers.stream().filter(
                    item -> periodObjList.stream().filter(i -> i.getPkValue().equals(item.getId())).findFirst().isPresent())
                    .map(item -> (PeriodMember) item).sorted(new Comparator<PeriodMember>() {
                        @Override
                        public int compare(PeriodMember o1, PeriodMember o2) {
                            return o1.getStartDate().compareTo(o2.getStartDate());
                        }
                    }).collect(Collectors.toList());
            report.setPeriodMemberList(periodMemList);
            // 维护主维度中期间的可选范围
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim periodTemplateDim =
                    currTemplateDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst()
                            .get();
            periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        return report;
    }

}
