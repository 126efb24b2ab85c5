/*
 * Converts a report template between the domain model ReportTemplate and its persisted
 * DynamicObject form, in both directions. convertIntoTemplatePO writes the header fields, then
 * clears and rebuilds each entry collection: report types, metrics, layout, dimension settings and
 * subjects. Before filling rows it batch-loads the referenced records by id, so each row resolves
 * its references with a map lookup. convertToTemplate reads the same fields back, rebuilds the
 * layout and dimension lists, and links subject settings into parent/child trees. Both methods
 * treat the backup entity "fpm_template_bak" specially, through its templateid column and through
 * where child templates are resolved.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateMetricTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 报表模版转换器
 */
public class TemplatePOConverter {

    /**
     * 将报表模版实体转换成动态对象对象
     */
    public static void convertIntoTemplatePO(DynamicObject templatePO, ReportTemplate template) {
        // Loads the owning system record by id, so "model" holds a full reference object rather
        // than a bare id; convertToTemplate reads it back through model.id.
        DynamicObject system = TmcDataServiceHelper.loadSingle(template.getSystemId(), "fpm_bodysysmanage");
        // Only the backup entity carries the templateid column, which holds the copy id kept on
        // the model; convertToTemplate reads it back under the same entity-name check.
        if (templatePO.getDataEntityType().getName().equals("fpm_template_bak")) {
            templatePO.set("templateid", template.getCopyId());
        }
        // The domain id is written onto the PO; the creation stamp at the end of this method only
        // fires while the primary key is still 0.
        templatePO.set("id", template.getId());
        templatePO.set("model", system);
        templatePO.set("name", template.getName());
        templatePO.set("number", template.getNumber());
        templatePO.set("ismaintable", template.isMainTable());
        templatePO.set("startcell", template.getStartLocation());
        templatePO.set("maxnum", template.getMaxLineCount());
        templatePO.set("comment", template.getDescription());
        // Boolean flags are stored as "1"/"0" strings here and read back with getBoolean in
        // convertToTemplate, so both sides must keep this encoding.
        templatePO.set("enable", template.isEnable() ? "1" : "0");
        templatePO.set("templatetype", template.getTemplateType().getNumber());
        templatePO.set("amountunit", template.getAmountUnit().getNumber());
        templatePO.set("isincludesum", template.isDetailIncludeSum() ? "1" : "0");
        templatePO.set("releasestatus", template.isRelease() ? "1" : "0");
        //默认的单据状态 审核通过
        templatePO.set("status", BillStatusEnum.AUDIT.getValue());
        //处理服务类型分录
        DynamicObjectCollection reportTypeEntry = templatePO.getDynamicObjectCollection("reporttypeentry");
        // Clearing before re-adding makes each entry a full replacement, so rows no longer present
        // in the model disappear instead of being merged.
        reportTypeEntry.clear();
        List<TemplateReportType> reportTypeList = template.getReportTypeList();

        if (!CollectionUtils.isEmpty(reportTypeList)) {
            for (TemplateReportType templateReportType : reportTypeList) {
                DynamicObject dynamicObject = reportTypeEntry.addNew();
                dynamicObject.set("e_reporttype", templateReportType.getReportTypeId());
                // Reference positions are joined by their numbers; for example, positions numbered
                // "A" and "B" become "A,B", which convertToTemplate splits on commas again. With
                // no positions the field is left unset on the new row.
                if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())) {
                    // 参照位置目前为多选，以逗号分隔
                    dynamicObject.set("refrencepos", String.join(",", templateReportType.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.toList())));
                }
                // The reference report type is written as a raw id; convertToTemplate reads it
                // back through the path e_refrenceorg.id.
                dynamicObject.set("e_refrenceorg", templateReportType.getReferenceReportTypeId());
                dynamicObject.set("periodnum", templateReportType.getPeriodNum());
            }
        }
        //智能参考取值
        DynamicObjectCollection metricEntry = templatePO.getDynamicObjectCollection("metricentry");
        // Metric rows are not copied from the model; they are regenerated from the smart value
        // setting, so the entry only ever holds the preset rows added below.
        metricEntry.clear();
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        if (smartGetValSetType != null) {
            templatePO.set("smartgetvalset", smartGetValSetType.getNumber());

            // Only REFERENCEVAL adds the preset reference-amount metric, placed before the plan
            // amount row. When the setting is null, smartgetvalset is not written and keeps its
            // previous value.
            if (smartGetValSetType == TemplateSmartGetValSetType.REFERENCEVAL) {
                DynamicObject planReferenceAmtMetric = metricEntry.addNew();
                planReferenceAmtMetric.set("metrictype", TemplateMetricTypeEnum.PLANREFERENCEAMT.getCode());
                planReferenceAmtMetric.set("returnval", "1");
                planReferenceAmtMetric.set("preset", "1");
                planReferenceAmtMetric.set("bizfiled", "referenceamt");
            }
        }
        // 预设规划金额
        DynamicObject planAmtMetric = metricEntry.addNew();
        planAmtMetric.set("metrictype", TemplateMetricTypeEnum.PLANAMT.getCode());
        planAmtMetric.set("returnval", "1");
        planAmtMetric.set("preset", "1");
        planAmtMetric.set("bizfiled", "planamt");

        //处理适用维度（服务类型 | 预算期间）
        List<Long> reportPeriods = template.getReportPeriods();
        // The reporttype multi-select is cleared only when both the report periods and the report
        // type entries are empty; otherwise it is filled from one of them.
        if (CollectionUtils.isEmpty(reportPeriods) && CollectionUtils.isEmpty(reportTypeList)) {
            templatePO.set("reporttype", null);
        } else {
            // Report periods take priority; when they are empty, the report type ids stand in. For
            // example, no periods and report types 11 and 12 give [11, 12]. The ids are loaded
            // from fpm_orgreporttype, and the member array keeps the order of the id list.
            reportPeriods = CollectionUtils.isEmpty(reportPeriods) ? reportTypeList.stream().map(TemplateReportType::getReportTypeId)
                    .collect(Collectors.toList()) : reportPeriods;
            Map<Long, DynamicObject> reportIdToReportMap =
                    TmcDataServiceHelper.loadDataAndMapById("fpm_orgreporttype", reportPeriods);
            DynamicObject[] memberArr = reportPeriods.stream()
                    .map(reportIdToReportMap::get)
                    .toArray(DynamicObject[]::new);
            DynamicObjectCollection memberList =
                    TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "reporttype", memberArr);
            templatePO.set("reporttype", memberList);
        }


        // 处理维度布局
        List<TemplateLayout.LayoutInfo> layoutInfoList = template.getDimLayout().getDimLayoutInfoList();
        DynamicObjectCollection layoutEntry = templatePO.getDynamicObjectCollection("layoutentry");
        layoutEntry.clear();
        // Dimension ids and expand member ids from every layout row are gathered first, so each
        // kind is loaded in a single batch and the loop only does map lookups.
        List<Long> dimIdList = layoutInfoList.stream().map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toList());
        List<Long> memIdList = layoutInfoList.stream().map(TemplateLayout.LayoutInfo::getExpandMembers)
                .flatMap(Collection::stream).collect(Collectors.toList());
        Map<Long, DynamicObject> dimIdToDimMap = TmcDataServiceHelper.loadDataAndMapById("fpm_dimension", dimIdList);
        Map<Long, DynamicObject> memIdToMemMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", memIdList);
        DynamicObject entry;
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            entry = layoutEntry.addNew();
            entry.set("layoutdim", dimIdToDimMap.get(layoutInfo.getDimensionId()));
            entry.set("dimtype", layoutInfo.getDimLocation().getNumber());
            entry.set("dimlevel", layoutInfo.getLevel());
            // Visibility is stored inverted, as a hide flag; convertToTemplate negates it again.
            entry.set("dimhide", !layoutInfo.isVisible());
            entry.set("isexpandmem", layoutInfo.isExpand());
            entry.set("iscontaintotal", layoutInfo.isIncludeSum() ? "1" : "0");
            List<Long> members = layoutInfo.getExpandMembers();
            // A null or empty member list clears the expandmember multi-select instead of keeping
            // the old value.
            if (!CollectionUtils.isEmpty(members)) {
                DynamicObject[] memberArr = members.stream()
                        .map(memIdToMemMap::get)
                        .toArray(DynamicObject[]::new);
                DynamicObjectCollection memberList =
                        TmcDataServiceHelper.generateMultiPropValue(entry, entry.getDynamicObjectType(), "expandmember", memberArr);
                entry.set("expandmember", memberList);
            } else {
                entry.set("expandmember", null);
            }
        }

        // 处理维度设置（锁定维度）
        List<TemplateDim> allDimList = template.getAllTemplateDim();
        DynamicObjectCollection dimEntry = templatePO.getDynamicObjectCollection("dimsettingentry");
        dimEntry.clear();
        // Member scope ids from non-detail dims with a non-empty scope are merged into one set, so
        // a member shared by several dims is loaded once.
        Set<Long> memIdSet = allDimList.stream().filter(o -> !o.isDetailDim())
                .map(TemplateDim::getMemberScope)
                .filter(o -> !CollectionUtils.isEmpty(o))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // This map is also used further down to resolve the currency member ids.
        Map<Long, DynamicObject> memScopeIdToMemMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", memIdSet);

        for (TemplateDim templateDim : allDimList) {
            entry = dimEntry.addNew();
            // dim and dimbd both receive the dimension id. dimbdtype records whether that id
            // refers to a dimension or to a detail plan field, and isdetaildim drives the same
            // split when reading back.
            entry.set("dim", templateDim.getDimensionId());
            entry.set("containsubtotal", templateDim.isIncludeSum());
            entry.set("ishide", !templateDim.isVisible());
            entry.set("level", templateDim.getLevel());
            entry.set("sequence", templateDim.getSequence());
            entry.set("isopen", templateDim.isExpand());
            entry.set("type", templateDim.getLocation().getNumber());
            entry.set("isdetaildim", templateDim.isDetailDim());
            entry.set("dimbdtype", templateDim.isDetailDim() ? TemplateDimBDTypeEnum.DETAILPLAN.getValue() : TemplateDimBDTypeEnum.DIM.getValue());
            entry.set("dimbd", templateDim.getDimensionId());
            List<Long> memScope = templateDim.getMemberScope();
            // An empty or null scope clears plantemplatemember; otherwise the scope ids are
            // resolved through the member map built above.
            if (!CollectionUtils.isEmpty(memScope)) {

                DynamicObject[] memArr = memScope.stream().map(memScopeIdToMemMap::get)
                        .toArray(DynamicObject[]::new);
                DynamicObjectCollection memList =
                        TmcDataServiceHelper.generateMultiPropValue(entry, entry.getDynamicObjectType(), "plantemplatemember", memArr);
                // For a subjects dimension, the same members are also written to the header's
                // subjectmember field. The generateMultiPropValue call is separate because the
                // header and the row have different owners and types.
                if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                    DynamicObjectCollection subjectMemberList =
                            TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "subjectmember", memArr);
                    templatePO.set("subjectmember", subjectMemberList);
                }
                entry.set("plantemplatemember", memList);
            } else {
                entry.set("plantemplatemember", null);
            }

            // 模板为明细模板时，将维度表中的 containsubtotal 字段设置为 layout 表中同一维度记录的该字段
            if (TemplateType.DETAIL == template.getTemplateType()) {
                Optional<TemplateLayout.LayoutInfo> first = layoutInfoList.stream().
                        filter(item -> item.getDimensionId().equals(templateDim.getDimensionId())).findFirst();
                if (first.isPresent()){
                    entry.set("containsubtotal",first.get().isIncludeSum());
                }
            }
        }
        // 合计显示、区分及备注设置
        templatePO.set("isshowcombine", template.isShowcombine() ? "1" : "0");
        templatePO.set("isdistinguish", template.isDistinguish() ? "1" : "0");
        templatePO.set("isshownote", template.isRemarkVisible() ? "1" : "0");
        templatePO.set("notename", template.getRemarkName());


        // 处理科目设置
        List<TemplateAccountSetting> accountSettingList = template.getAccountSettings();
        DynamicObjectCollection accountEntry = templatePO.getDynamicObjectCollection("subjecttentry");
        accountEntry.clear();
        // Account member ids are batch-loaded. Child template ids are collected into a set that
        // skips nulls, so a template used by several subjects is loaded and counted once.
        List<Long> accountIdList = accountSettingList.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
        Set<Long> templateIdList = accountSettingList.stream().filter(e -> e.getChildTemplateId() != null)
                .map(TemplateAccountSetting::getChildTemplateId)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> acctIdToAcctMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", accountIdList);
        // Child templates are resolved from the same entity the PO belongs to, so a backup links
        // to backup copies and a live template links to live templates.
        Map<Long, DynamicObject> templateIdToTemplateMap = null;
        //如果是模板备份
        if (templatePO.getDataEntityType().getName().equals("fpm_template_bak")) {
            templateIdToTemplateMap = TmcDataServiceHelper.loadDataAndMapById("fpm_template_bak", templateIdList);
        } else {
            templateIdToTemplateMap = TmcDataServiceHelper.loadDataAndMapById("fpm_template", templateIdList);
        }
        // subtemplatecount is the number of distinct child template ids; for example, subjects
        // pointing to templates 7, 7 and 9 give 2.
        templatePO.set("subtemplatecount", templateIdList.size());
        for (TemplateAccountSetting accountSetting : accountSettingList) {
            entry = accountEntry.addNew();
            entry.set("formula", accountSetting.getFormula());
            // The input type is stored by its number and read back with
            // ReportInputType.getByNumber.
            entry.set("reportways", accountSetting.getInputType().getNumber());
            entry.set("isleaf", accountSetting.isLeaf());
            Long accountMemId = accountSetting.getAccountMemId();
            entry.set("subject", acctIdToAcctMap.get(accountMemId));
            Long childTemplateId = accountSetting.getChildTemplateId();
            // A subject without a child template gets an explicit null, so a previous link does
            // not survive.
            if (childTemplateId != null) {
                entry.set("subtemplate", templateIdToTemplateMap.get(childTemplateId));
            } else {
                entry.set("subtemplate", null);
            }

        }

        // --------------------------------
        // 记录权限用户
        // --------------------------------
        List<Long> userIdList = template.getUserIdList();
        // A null or empty user list clears the user multi-select. Otherwise the ids are loaded in
        // one call and wrapped as multi-select rows.
        if (!CollectionUtils.isEmpty(userIdList)) {
            DynamicObject[] orgArr = TmcDataServiceHelper.load(userIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
            DynamicObjectCollection orgList =
                    TmcDataServiceHelper.generateMultiPropValue(templatePO, "user", orgArr);
            templatePO.set("user", orgList);
        } else {
            templatePO.set("user", null);
        }

        List<Long> currencyMemberIdList = template.getCurrencyMemberIdList();

        // An empty or null currency list clears currencymember; otherwise each id is resolved
        // through memScopeIdToMemMap.
        if (currencyMemberIdList != null && currencyMemberIdList.size() > 0) {
            DynamicObject[] memArr = currencyMemberIdList.stream().map(memScopeIdToMemMap::get)
                    .toArray(DynamicObject[]::new);
            DynamicObjectCollection memList =
                    TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "currencymember", memArr);
            templatePO.set("currencymember", memList);
        } else {
            templatePO.set("currencymember", null);
        }
        // 创建时间、创建人
        if (Long.valueOf(0L).equals(templatePO.getPkValue())) {
            templatePO.set("createtime", new Date());
            templatePO.set("creator", template.getCreatorId());
        }
    }

    /**
     * Rebuilds a ReportTemplate from a loaded PO, mirroring convertIntoTemplatePO field by field.
     * model must be set, and so must each layout row's layoutdim and each subject row's subject,
     * because these are dereferenced without null checks.
     */
    public static ReportTemplate convertToTemplate(DynamicObject template) {
        ReportTemplate reportTemplate = new ReportTemplate();
        reportTemplate.setId(template.getLong("id"));

        // 模板copy时，才设置此属性
        if (template.getDataEntityType().getName().equals("fpm_template_bak")) {
            // Only the backup entity has templateid; for live templates the copy id is left unset.
            reportTemplate.setCopyId(template.getLong("templateid"));
        }

        reportTemplate.setSystemId(template.getDynamicObject("model").getLong("id"));
        reportTemplate.setName(template.getString("name"));
        reportTemplate.setNumber(template.getString("number"));
        reportTemplate.setMainTable(template.getBoolean("ismaintable"));
        reportTemplate.setStartLocation(template.getString("startcell"));
        reportTemplate.setMaxLineCount(template.getInt("maxnum"));
        reportTemplate.setDescription(template.getString("comment"));
        reportTemplate.setEnable(template.getBoolean("enable"));
        reportTemplate.setDetailIncludeSum(template.getBoolean("isincludesum"));
        // creator is optional. When present, its primary key is turned into a long through its
        // string form.
        if (template.getDynamicObject("creator") != null) {
            reportTemplate.setCreatorId(Long.parseLong(template.getDynamicObject("creator").getPkValue().toString()));
        }
        reportTemplate.setRelease(template.getBoolean("releasestatus"));

        //服务类型分录
        DynamicObjectCollection reportTypeColl = template.getDynamicObjectCollection("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());

        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();
            // The dotted path reads the id of the referenced report type record directly from the
            // entry row.
            templateReportType.setReportTypeId(dynamicObject.getLong("e_reporttype.id"));
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("e_refrenceorg.id"));

            //参照位置为多选，以逗号分隔
            if (StringUtils.isNotEmpty(dynamicObject.getString("refrencepos"))) {
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if (StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);
            }

            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }

        reportTemplate.setReportTypeList(reportTypeList);

        //智能参考取值设置
        String smartGetSetStr = template.getString("smartgetvalset");
        // A missing setting leaves the smart value type null on the model.
        if (StringUtils.isNotEmpty(smartGetSetStr)) {
            reportTemplate.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetSetStr));
        }

        // 指标配置
        DynamicObjectCollection metricColl = template.getDynamicObjectCollection("metricentry");
        // Metrics are read from the metricentry rows themselves. The metric type string is parsed
        // with valueOf, so it must exactly match a TemplateMetricType constant name.
        if (!CollectionUtils.isEmpty(metricColl)) {
            List<TemplateMetric> templateMetricS = new ArrayList<>(metricColl.size());
            for (DynamicObject metricObj : metricColl) {
                TemplateMetric templateMetric = new TemplateMetric();
                templateMetric.setId(metricObj.getLong("id"));

                String metricTypeStr = metricObj.getString("metrictype");
                if (StringUtils.isNotEmpty(metricTypeStr)) {
                    templateMetric.setMetricType(TemplateMetricType.valueOf(metricTypeStr));
                }
                templateMetric.setBizFiled(metricObj.getString("bizfiled"));
                templateMetric.setPreSet(metricObj.getBoolean("preset"));
                templateMetric.setReturnVal(metricObj.getBoolean("returnval"));
                templateMetricS.add(templateMetric);
            }
            reportTemplate.setMetrics(templateMetricS);
        }


        reportTemplate.setShowcombine(template.getBoolean("isshowcombine"));
        reportTemplate.setDistinguish(template.getBoolean("isdistinguish"));
        reportTemplate.setRemarkVisible(template.getBoolean("isshownote"));
        reportTemplate.setRemarkName(template.getString("notename"));
        // 处理服务类型、模板类型
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        reportTemplate.setTemplateType(templateType);
        // With report type rows present, the report periods are their report type ids. Otherwise
        // they come from the reporttype multi-select, mirroring the fallback used when saving.
        if (CollectionUtils.isEmpty(reportTypeList)) {
            DynamicObjectCollection periodList = template.getDynamicObjectCollection("reporttype");
            // Each multi-select row wraps the referenced record in fbasedataid, and only its id is
            // kept.
            List<Long> periodIdList = periodList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                    .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            reportTemplate.setReportPeriods(periodIdList);

        } else {
            List<Long> periodIdList = reportTypeList.stream().map(TemplateReportType::getReportTypeId)
                    .collect(Collectors.toList());
            reportTemplate.setReportPeriods(periodIdList);
        }
        AmountUnit amount = AmountUnit.getByNumber(template.getString("amountunit"));
        reportTemplate.setAmountUnit(amount);

        // 处理维度布局
        DynamicObjectCollection layoutEntry = template.getDynamicObjectCollection("layoutentry");
        // The layout starts with the template type and an empty list, which is filled below in
        // entry order.
        TemplateLayout layout = new TemplateLayout(templateType, new ArrayList<>());
        long dimId;
        for (DynamicObject entry : layoutEntry) {
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            DynamicObject layoutDim = entry.getDynamicObject("layoutdim");
            dimId = layoutDim.getLong("id");
            layoutInfo.setDimensionId(dimId);
            DimLocation location = DimLocation.getByNumber(entry.getString("dimtype"));
            layoutInfo.setDimLocation(location);
            layoutInfo.setLevel(entry.getInt("dimlevel"));
            // The stored hide flag is negated back into visibility.
            layoutInfo.setVisible(!entry.getBoolean("dimhide"));
            layoutInfo.setExpand(entry.getBoolean("isexpandmem"));
            layoutInfo.setIncludeSum(entry.getBoolean("iscontaintotal"));
            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("expandmember");
            List<Long> expandMemIdList = memberList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                    .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            layoutInfo.setExpandMembers(expandMemIdList);
            layout.getDimLayoutInfoList().add(layoutInfo);
        }
        reportTemplate.setDimLayout(layout);

        // 维度设置-锁定维度
        DynamicObjectCollection dimEntry = template.getDynamicObjectCollection("dimsettingentry");
        // The setting rows are split by isdetaildim into two id lists, loaded from two entities.
        // Each row's name and type lookups below then use the map that matches its flag.
        List<Long> dimIdList = dimEntry.stream().filter(o1 -> !o1.getBoolean("isdetaildim"))
                .map(o1 -> o1.getLong("dim")).collect(Collectors.toList());
        Map<Long, DynamicObject> dimensionMap = TmcDataServiceHelper.loadDataAndMapById("fpm_dimension", dimIdList);

        dimIdList = dimEntry.stream().filter(o1 -> o1.getBoolean("isdetaildim"))
                .map(o1 -> o1.getLong("dim")).collect(Collectors.toList());
        Map<Long, DynamicObject> detailDimMap = TmcDataServiceHelper.loadDataAndMapById("fpm_detailplanfields", dimIdList);

        //维度设置 固定模板按层次、其他模板安排序号
        if (templateType == TemplateType.FIXED) {
            dimEntry.sort(Comparator.comparingInt(o1 -> o1.getInt("level")));
        } else {
            dimEntry.sort(Comparator.comparingInt(o1 -> o1.getInt("sequence")));
        }

        for (DynamicObject entry : dimEntry) {
            DimLocation dimLocation = DimLocation.getByNumber(entry.getString("type"));
            TemplateDim dim = new TemplateDim();
            dim.setId(entry.getLong("id"));
            dim.setDimensionId(entry.getLong("dim"));
            dim.setLocation(dimLocation);

            //是否明细维度
            dim.setDetailDim(entry.getBoolean("isdetaildim"));
            // The referenced record must be present in the matching map, because its name is read
            // without a null check.
            String dimName = dim.isDetailDim() ? detailDimMap.get(dim.getDimensionId()).getString("name") :
                    dimensionMap.get(dim.getDimensionId()).getString("name");
            dim.setDimensionName(dimName);

            dim.setIncludeSum(entry.getBoolean("containsubtotal"));
            dim.setVisible(!entry.getBoolean("ishide"));
            dim.setLevel(entry.getInt("level"));
            dim.setSequence(entry.getInt("sequence"));
            dim.setExpand(entry.getBoolean("isopen"));

            // 非明细维度就根据基础资料字段，明细维设置为预算明细
            if (dim.isDetailDim()) {
                dim.setDimType(DimensionType.DETAILDIM);
                dim.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimMap.get(dim.getDimensionId()).getString("detaildimtype")));
            } else {
                dim.setDimType(DimensionType.getDimsionByNumber(dimensionMap.get(dim.getDimensionId()).getString("basedata")));
            }

            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("plantemplatemember");
            List<Long> memberIdList = memberList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                    .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            dim.setMemberScope(memberIdList);
            // Each dim is handed to the template together with its location, which decides where
            // the template files it.
            reportTemplate.setTemplateDim(dim, dimLocation);
        }

        // 处理科目设置
        List<TemplateAccountSetting> accountSettingList = new ArrayList<>();
        DynamicObjectCollection accountEntry = template.getDynamicObjectCollection("subjecttentry");
        // 记录不同记录集合之间的父子关系
        Map<Long, Set<Long>> parentChildNodeMappings = new HashMap<>(16);
        for (DynamicObject entry : accountEntry) {
            TemplateAccountSetting accSetting = new TemplateAccountSetting();
            accSetting.setId(entry.getLong("id"));
            Long acctId = entry.getDynamicObject("subject").getLong("id");
            accSetting.setAccountMemId(acctId);
            accSetting.setFormula(entry.getString("formula"));
            // 如果科目有父节点，则需要设置父子关系
            DynamicObject parentAcct = entry.getDynamicObject("subject").getDynamicObject("parent");
            // Subjects without a parent are top-level and add nothing to the mapping.
            if (null != parentAcct) {
                Long parentAcctId = parentAcct.getLong("id");
                boolean isContain = parentChildNodeMappings.containsKey(parentAcctId);
                if (isContain) {
                    Set<Long> sonIds = parentChildNodeMappings.get(parentAcctId);
                    sonIds.add(acctId);
                } else {
                    Set<Long> sonIds = new HashSet<>(16);
                    sonIds.add(acctId);
                    parentChildNodeMappings.put(parentAcctId, sonIds);
                }
            }

            DynamicObject childTemplate = entry.getDynamicObject("subtemplate");
            if (childTemplate != null) {
                accSetting.setChildTemplateId(childTemplate.getLong("id"));
            }
            // The input type is parsed from the number written by convertIntoTemplatePO.
            ReportInputType inputType = ReportInputType.getByNumber(entry.getString("reportways"));
            accSetting.setInputType(inputType);
            accSetting.setLeaf(entry.getBoolean("isleaf"));
            accountSettingList.add(accSetting);
        }

        // 遍历科目列表，找出父子关系
        for (TemplateAccountSetting acctSetting : accountSettingList) {
            Long accountMemId = acctSetting.getAccountMemId();
            Set<Long> sonIds = parentChildNodeMappings.get(accountMemId);
            if (sonIds != null && sonIds.size() > 0) {
                List<TemplateAccountSetting> childAcctSettings = accountSettingList.stream()
                        .filter(Objects::nonNull)
                        .filter(o1 -> sonIds.contains(o1.getAccountMemId())).collect(Collectors.toList());
                acctSetting.setChildren(childAcctSettings);
            }
        }
        reportTemplate.setAccountSettings(accountSettingList);

        // 填报人
        DynamicObjectCollection memberList = template.getDynamicObjectCollection("user");
        List<Long> userIdList = memberList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        reportTemplate.setUserIdList(userIdList);


        // 币别

        DynamicObjectCollection currMemberList = template.getDynamicObjectCollection("currencymember");
        List<Long> currMemberIdList = currMemberList.stream().map(o1 -> o1.getDynamicObject("fbasedataid"))
                .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        reportTemplate.setCurrencyMemberIdList(currMemberIdList);
        return reportTemplate;
    }

}
