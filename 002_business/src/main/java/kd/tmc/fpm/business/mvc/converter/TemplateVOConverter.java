/*
 * Turns the template management page's data package into a ReportTemplate model.
 * convertManageDataToTemplate is the main path: it reads base info and the dimension layout, loads
 * all layout dimension records in one batch, and builds page dimensions. It then builds either
 * detail-template column dimensions or fixed-template row and column dimensions, chosen by
 * template type. Finally it reads display flags, links account settings into parent and child
 * rows, and adds preset metrics and currency members. The builders share the layout and the loaded
 * dimension map. Most entry and field reads are guarded by containsProperty, so a package lacking
 * such an entry or field yields empty lists, false or null instead of failing.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 报表模板界面数据转换器，把模板管理界面（固定模板、明细模板）的数据包转换成模板模型。
 * 界面上的枚举字段取值与领域枚举的编码一致（模板类型、金额单位、维度位置），可直接按编码转换
 */
public class TemplateVOConverter {

    /**
     * 固定模板行、列维度成员字段，参数为级次和位置编码，如 lv1rowdimmember
     */
    private static final String DIM_MEMBER = "lv%s%sdimmember";

    /**
     * 固定模板行、列维度小计字段，参数为级次和位置编码，如 lv2colsubtotal
     */
    private static final String SUB_TOTAL = "lv%s%ssubtotal";

    /**
     * Inner field of a multi-select base-data row that holds the referenced record;
     * getMultiBaseDataIds reads that record's id.
     */
    private static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";

    /**
     * 把模板管理界面数据转换成报表模板：基本信息、维度布局、页面/行/列维度、科目设置、填报人
     */
    public static ReportTemplate convertManageDataToTemplate(DynamicObject dataEntity) {
        ReportTemplate reportTemplate = new ReportTemplate();
        // Base info is filled first because the type branch and the metric list below read the
        // template's type and smart-value setting afterwards.
        reportTemplate.fillBaseInfo(convertToBaseInfoModel(dataEntity));
        reportTemplate.setId(dataEntity.getLong("id"));
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        if (Objects.nonNull(creator)) {
            // The creator's primary key is turned into text and parsed as a long.
            reportTemplate.setCreatorId(Long.parseLong(creator.getPkValue().toString()));
        }
        reportTemplate.setRelease(dataEntity.getBoolean("releasestatus"));
        reportTemplate.setUserIdList(getMultiBaseDataIds(dataEntity, "user"));

        // 维度布局
        TemplateLayout layout = convertDimLayoutInfo(dataEntity);
        reportTemplate.setDimLayout(layout);

        // 维度设置
        Map<Long, DynamicObject> dimensionMap = loadDimensionMap(layout.getDimLayoutInfoList().stream()
                .map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toSet()));
        reportTemplate.setPageDimList(buildPageDimList(dataEntity, layout, dimensionMap));
        // An empty templatetype gives a null type, which fails this check and so is built as a
        // fixed template.
        if (TemplateType.DETAIL == reportTemplate.getTemplateType()) {
            reportTemplate.setColDimList(buildDetailColDimList(dataEntity, layout, dimensionMap));
        } else {
            reportTemplate.setRowDimList(buildFixDimList(dataEntity, layout.getRowLayout(), DimLocation.ROW, "rowentryentity", dimensionMap));
            reportTemplate.setColDimList(buildFixDimList(dataEntity, layout.getColLayout(), DimLocation.COL, "colentryentity", dimensionMap));
        }

        // 合计显示、区分及备注设置（固定模板在列维度分录的首行上）
        reportTemplate.setShowcombine(getBooleanOfColEntryOrHead(dataEntity, "isshowcombine"));
        reportTemplate.setDistinguish(getBooleanOfColEntryOrHead(dataEntity, "isdistinguish"));
        reportTemplate.setRemarkVisible(getBooleanOfColEntryOrHead(dataEntity, "isshownote"));
        Object remarkName = getValueOfColEntryOrHead(dataEntity, "notename");
        // A missing value stays null; any other value is turned into text.
        reportTemplate.setRemarkName(Objects.isNull(remarkName) ? null : remarkName.toString());

        // 科目设置
        reportTemplate.setAccountSettings(buildAccountSettings(dataEntity));

        // 指标：与 TemplatePOConverter 保存时写入的一致
        reportTemplate.setMetrics(buildMetrics(reportTemplate.getSmartGetValSetType()));

        // 模板币别为币别维度的成员范围
        List<Long> currencyMemberIdList = reportTemplate.getAllTemplateDim().stream()
                .filter(dim -> DimensionType.CURRENCY == dim.getDimType())
                .findFirst()
                .map(TemplateDim::getMemberScope)
                .orElseGet(ArrayList::new);
        reportTemplate.setCurrencyMemberIdList(new ArrayList<>(currencyMemberIdList));
        return reportTemplate;
    }

    /**
     * 维度布局设置界面的数据模型：模板类型及各维度（含名称）的布局信息
     */
    public static TemplateLayout convertToDimLayoutModel(DynamicObject dataEntity) {
        // Delegates to convertDimLayoutInfo, so layout screen data and full-template data are read
        // the same way.
        return convertDimLayoutInfo(dataEntity);
    }

    /**
     * 读取界面维度布局分录（layoutentry），保持分录行序
     */
    public static TemplateLayout convertDimLayoutInfo(DynamicObject dataEntity) {
        // The template type may be null here, since getTemplateType returns null for an empty
        // code.
        TemplateLayout layout = new TemplateLayout(getTemplateType(dataEntity), new ArrayList<>());
        // Without a layout entry, the layout keeps an empty list, so the later page, row and
        // column builders get nothing from it.
        if (!dataEntity.containsProperty("layoutentry")) {
            return layout;
        }
        DynamicObjectCollection layoutEntry = dataEntity.getDynamicObjectCollection("layoutentry");
        for (DynamicObject entry : layoutEntry) {
            DynamicObject layoutDim = entry.getDynamicObject("layoutdim");
            // 未选维度的行不构成布局
            if (Objects.isNull(layoutDim)) {
                continue;
            }
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            layoutInfo.setDimensionId(layoutDim.getLong("id"));
            layoutInfo.setDimensionName(layoutDim.getString("name"));
            // The row's dimtype code is mapped to a page, row or column location.
            layoutInfo.setDimLocation(DimLocation.getByNumber(entry.getString("dimtype")));
            layoutInfo.setLevel(entry.getInt("dimlevel"));
            layoutInfo.setExpand(entry.getBoolean("isopen"));
            layoutInfo.setIncludeSum(entry.getBoolean("iscontaintotal"));
            layoutInfo.setExpandMembers(getMultiBaseDataIds(entry, "expandmember"));
            // 界面存的是隐藏标识，布局存的是可见标识
            layoutInfo.setVisible(!entry.getBoolean("dimhide"));
            layout.getDimLayoutInfoList().add(layoutInfo);
        }
        return layout;
    }

    /**
     * 读取界面上的模板基本信息
     */
    public static TemplateBaseInfo convertToBaseInfoModel(DynamicObject dataEntity) {
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        DynamicObject model = dataEntity.getDynamicObject("model");
        if (Objects.nonNull(model)) {
            // The selected model's id becomes the system id; with no model selected, the system id
            // is left unset.
            baseInfo.setSystemId(model.getLong("id"));
        }
        baseInfo.setNumber(dataEntity.getString("number"));
        baseInfo.setName(dataEntity.getString("name"));
        baseInfo.setTemplateType(getTemplateType(dataEntity));
        baseInfo.setMainTable(dataEntity.getBoolean("ismaintable"));
        baseInfo.setStartLocation(dataEntity.getString("startcell"));
        baseInfo.setMaxLineCount(dataEntity.getInt("maxnum"));
        String amountUnit = dataEntity.getString("amountunit");
        // An empty amountunit leaves the unit unset instead of looking up an empty code;
        // smartgetvalset below is handled the same way.
        if (StringUtils.isNotEmpty(amountUnit)) {
            baseInfo.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        }
        baseInfo.setDescription(dataEntity.getString("comment"));
        baseInfo.setEnable(dataEntity.getBoolean("enable"));
        baseInfo.setDetailIncludeSum(dataEntity.getBoolean("isincludesum"));
        String smartGetValSet = dataEntity.getString("smartgetvalset");
        if (StringUtils.isNotEmpty(smartGetValSet)) {
            baseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetValSet));
        }

        List<TemplateReportType> reportTypeList = buildReportTypeList(dataEntity);
        baseInfo.setReportTypeList(reportTypeList);
        // 与模板实体的约定一致：有适用编报类型分录时取其编报类型，否则取多选的编报类型
        if (reportTypeList.isEmpty()) {
            baseInfo.setReportPeriods(getMultiBaseDataIds(dataEntity, "reporttype"));
        } else {
            baseInfo.setReportPeriods(reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList()));
        }
        return baseInfo;
    }

    private static TemplateType getTemplateType(DynamicObject dataEntity) {
        String templateType = dataEntity.getString("templatetype");
        // A null or empty code gives a null type instead of a lookup.
        return StringUtils.isEmpty(templateType) ? null : TemplateType.getByNumber(templateType);
    }

    /**
     * 适用编报类型分录，未选编报类型的行跳过
     */
    private static List<TemplateReportType> buildReportTypeList(DynamicObject dataEntity) {
        // A missing reporttypeentry gives an empty list, which makes the caller fall back to the
        // multi-select field.
        List<TemplateReportType> reportTypeList = new ArrayList<>(4);
        if (!dataEntity.containsProperty("reporttypeentry")) {
            return reportTypeList;
        }
        for (DynamicObject entry : dataEntity.getDynamicObjectCollection("reporttypeentry")) {
            DynamicObject reportType = entry.getDynamicObject("e_reporttype");
            if (Objects.isNull(reportType)) {
                continue;
            }
            TemplateReportType templateReportType = new TemplateReportType();
            templateReportType.setReportTypeId(reportType.getLong("id"));
            // 未选参照编报类型时为 0（与 TemplatePOConverter、基本信息界面一致），按它取体系的编报类型时不会是 null
            templateReportType.setReferenceReportTypeId(entry.getLong("e_refrenceorg.id"));
            // 参照位置为多选，以逗号分隔
            String referencePos = entry.getString("refrencepos");
            if (StringUtils.isNotEmpty(referencePos)) {
                List<TemplateReferencePosType> referencePosTypeList = new ArrayList<>(4);
                // Example: "A,,B" splits into "A", "" and "B", and the empty piece is skipped,
                // giving two positions.
                for (String pos : referencePos.split(",")) {
                    if (StringUtils.isNotEmpty(pos)) {
                        referencePosTypeList.add(TemplateReferencePosType.getByNumber(pos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeList);
            }
            templateReportType.setPeriodNum(entry.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }
        return reportTypeList;
    }

    /**
     * 页面维度：每个页面布局一个维度，成员取页面维度分录（pagedimentry）中同一维度的成员；
     * 隐藏的页面维度在分录中没有行，成员范围为空
     */
    private static List<TemplateDim> buildPageDimList(DynamicObject dataEntity, TemplateLayout layout, Map<Long, DynamicObject> dimensionMap) {
        // putIfAbsent keeps the first row for a dimension, so a later duplicate row for the same
        // dimension is ignored.
        Map<Long, List<Long>> pageMemberMap = new HashMap<>(8);
        if (dataEntity.containsProperty("pagedimentry")) {
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection("pagedimentry")) {
                DynamicObject pageDim = entry.getDynamicObject("pagedim");
                if (Objects.nonNull(pageDim)) {
                    pageMemberMap.putIfAbsent(pageDim.getLong("id"), getMultiBaseDataIds(entry, "pagedimmember"));
                }
            }
        }
        List<TemplateLayout.LayoutInfo> pageLayout = layout.getPageLayout();
        List<TemplateDim> pageDimList = new ArrayList<>(pageLayout.size());
        // Page dimensions are numbered 1, 2, 3 and so on in layout order.
        int sequence = 1;
        for (TemplateLayout.LayoutInfo layoutInfo : pageLayout) {
            TemplateDim templateDim = newMainDim(layoutInfo, DimLocation.PAGE, dimensionMap);
            templateDim.setSequence(sequence++);
            // A page dimension with no matching entry row gets its own new empty list.
            templateDim.setMemberScope(pageMemberMap.getOrDefault(layoutInfo.getDimensionId(), new ArrayList<>()));
            pageDimList.add(templateDim);
        }
        return pageDimList;
    }

    /**
     * 固定模板行、列维度：每个布局级次一个维度（按级次排列），成员为分录各行该级次成员的并集（按出现顺序去重），
     * 第二级起的小计标识取分录首行
     */
    private static List<TemplateDim> buildFixDimList(DynamicObject dataEntity, List<TemplateLayout.LayoutInfo> layoutList,
                                                     DimLocation location, String entryName, Map<Long, DynamicObject> dimensionMap) {
        // With no entry of this name, every dimension gets an empty member scope and keeps the
        // include-sum value from its layout.
        DynamicObjectCollection entryCollection = dataEntity.containsProperty(entryName)
                ? dataEntity.getDynamicObjectCollection(entryName) : null;
        List<TemplateDim> dimList = new ArrayList<>(layoutList.size());
        // Sorting works on a copy, so the layout's own list order is left unchanged.
        for (TemplateLayout.LayoutInfo layoutInfo : layoutList.stream()
                .sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getLevel)).collect(Collectors.toList())) {
            TemplateDim templateDim = newMainDim(layoutInfo, location, dimensionMap);
            // The level comes from newMainDim, where a null layout level becomes 0. It serves as
            // both the sequence and the number in the field name.
            int level = templateDim.getLevel();
            templateDim.setSequence(level);
            // Following the field patterns, level 1 at a location whose code lowercases to row
            // reads lv1rowdimmember and lv1rowsubtotal.
            String memberField = String.format(DIM_MEMBER, level, location.getNumber().toLowerCase());
            String subTotalField = String.format(SUB_TOTAL, level, location.getNumber().toLowerCase());
            // Example: rows holding [5, 7] and [7, 9] give the scope [5, 7, 9], with first-seen
            // order kept and duplicates dropped.
            Set<Long> memberScope = new LinkedHashSet<>(16);
            if (Objects.nonNull(entryCollection)) {
                for (DynamicObject entry : entryCollection) {
                    if (entry.containsProperty(memberField)) {
                        memberScope.addAll(getMultiBaseDataIds(entry, memberField));
                    }
                }
                // The first row's subtotal flag replaces the layout's include-sum value, but only
                // when that field exists. Whether a given level is affected depends on that field
                // being present, not on the level number.
                if (!entryCollection.isEmpty() && entryCollection.get(0).containsProperty(subTotalField)) {
                    templateDim.setIncludeSum(entryCollection.get(0).getBoolean(subTotalField));
                }
            }
            templateDim.setMemberScope(new ArrayList<>(memberScope));
            dimList.add(templateDim);
        }
        return dimList;
    }

    /**
     * 预置指标：智能参考取值为参照值时先有计划参考值，再有计划数
     */
    private static List<TemplateMetric> buildMetrics(TemplateSmartGetValSetType smartGetValSetType) {
        List<TemplateMetric> metrics = new ArrayList<>(2);
        // Order matters: with the reference-value setting the list is [reference amount, plan
        // amount]; otherwise it is only [plan amount].
        if (smartGetValSetType == TemplateSmartGetValSetType.REFERENCEVAL) {
            metrics.add(newPresetMetric(TemplateMetricType.PLANREFERENCEAMT, "referenceamt"));
        }
        metrics.add(newPresetMetric(TemplateMetricType.PLANAMT, "planamt"));
        return metrics;
    }

    private static TemplateMetric newPresetMetric(TemplateMetricType metricType, String bizFiled) {
        // Both preset metrics are marked as preset and as returning a value.
        TemplateMetric metric = new TemplateMetric();
        metric.setMetricType(metricType);
        metric.setBizFiled(bizFiled);
        metric.setPreSet(true);
        metric.setReturnVal(true);
        return metric;
    }

    /**
     * 明细模板列维度：按列维度分录（colentry）行序；明细维度的可见取“选择”标识，主维度展开时成员取展开成员，
     * 否则取列成员。隐藏的主维度在分录中没有行，按布局补在最后，成员取布局的展开成员
     */
    private static List<TemplateDim> buildDetailColDimList(DynamicObject dataEntity, TemplateLayout layout, Map<Long, DynamicObject> dimensionMap) {
        List<TemplateDim> colDimList = new ArrayList<>(16);
        List<TemplateLayout.LayoutInfo> colLayout = layout.getColLayout();
        Set<Long> mainDimIdSet = new HashSet<>(16);
        if (dataEntity.containsProperty("colentry")) {
            DynamicObjectCollection colEntry = dataEntity.getDynamicObjectCollection("colentry");
            // Detail dimension ids are gathered first so that all detail records load in one
            // query. If there are none, an empty map is used and no query runs.
            Set<Long> detailDimIdSet = colEntry.stream().filter(TemplateVOConverter::isDetailColEntry)
                    .map(TemplateVOConverter::getColEntryDimId).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<Long, DynamicObject> detailDimMap = detailDimIdSet.isEmpty() ? Collections.emptyMap()
                    : TmcDataServiceHelper.loadDataAndMapById(TemplateDimBDTypeEnum.DETAILPLAN.getValue(), detailDimIdSet);
            for (DynamicObject entry : colEntry) {
                // Rows without a dimension id are skipped and do not use up a sequence number.
                Long dimId = getColEntryDimId(entry);
                if (Objects.isNull(dimId)) {
                    continue;
                }
                TemplateDim templateDim;
                boolean expand = entry.getBoolean("expand");
                if (isDetailColEntry(entry)) {
                    templateDim = new TemplateDim();
                    templateDim.setDimensionId(dimId);
                    templateDim.setDetailDim(true);
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    templateDim.setLocation(DimLocation.COL);
                    templateDim.setLevel(1);
                    templateDim.setVisible(entry.getBoolean("colselect"));
                    DynamicObject detailDim = detailDimMap.get(dimId);
                    if (Objects.nonNull(detailDim)) {
                        templateDim.setDimensionName(detailDim.getString("name"));
                        templateDim.setDetailDimType(DetailDimType.getDimsionByNumber(detailDim.getString("detaildimtype")));
                    }
                } else {
                    // The first layout entry with the same id provides the layout flags. Without
                    // one, a bare main dimension is built that has only the record's name and
                    // type.
                    Optional<TemplateLayout.LayoutInfo> layoutInfo = colLayout.stream()
                            .filter(item -> dimId.equals(item.getDimensionId())).findFirst();
                    templateDim = layoutInfo.isPresent() ? newMainDim(layoutInfo.get(), DimLocation.COL, dimensionMap)
                            : newMainDim(dimId, DimLocation.COL, dimensionMap);
                    templateDim.setLevel(1);
                    // 有行的主维度都是可见的
                    templateDim.setVisible(true);
                    // Only main dimensions are recorded, so the loop below appends just the layout
                    // column dimensions that had no row.
                    mainDimIdSet.add(dimId);
                }
                // The row's expand flag overrides the layout's, and it also decides which member
                // field is read.
                templateDim.setExpand(expand);
                templateDim.setMemberScope(getMultiBaseDataIds(entry, expand ? "expandmemberids" : "colmember"));
                // Sequence is the 1-based position in the result, so numbers stay contiguous even
                // when rows are skipped.
                templateDim.setSequence(colDimList.size() + 1);
                colDimList.add(templateDim);
            }
        }
        // If the colentry entry is missing entirely, every column layout dimension ends up here
        // with its layout visibility.
        for (TemplateLayout.LayoutInfo layoutInfo : colLayout) {
            if (mainDimIdSet.contains(layoutInfo.getDimensionId())) {
                continue;
            }
            TemplateDim templateDim = newMainDim(layoutInfo, DimLocation.COL, dimensionMap);
            templateDim.setLevel(1);
            // The layout's expand members are copied so the dimension does not share the layout's
            // list.
            templateDim.setMemberScope(new ArrayList<>(layoutInfo.getExpandMembers()));
            templateDim.setSequence(colDimList.size() + 1);
            colDimList.add(templateDim);
        }
        return colDimList;
    }

    private static boolean isDetailColEntry(DynamicObject entry) {
        String colDimType = entry.getString("coldimtype");
        // A filled coldimtype decides; only when it is empty is the dimbdtype value compared
        // against the detail-plan type.
        if (StringUtils.isNotEmpty(colDimType)) {
            return DetailTemplateColDimTypeEnum.DETAIL.getValue().equals(colDimType);
        }
        return TemplateDimBDTypeEnum.DETAILPLAN.getValue().equals(entry.getString("dimbdtype"));
    }

    /**
     * dimid 与 dimbd 都存维度id，dimid 未填时取 dimbd 的主键
     */
    private static Long getColEntryDimId(DynamicObject entry) {
        long dimId = entry.getLong("dimid");
        // A dimid of 0 is treated as unset, which moves the lookup to dimbd; with no dimbd either,
        // the result is null and the row is skipped.
        if (dimId != 0L) {
            return dimId;
        }
        DynamicObject dimBd = entry.getDynamicObject("dimbd");
        return Objects.isNull(dimBd) ? null : dimBd.getLong("id");
    }

    /**
     * 按布局信息生成主维度：维度名称、类型取维度资料，可见、展开、合计、级次取布局
     */
    private static TemplateDim newMainDim(TemplateLayout.LayoutInfo layoutInfo, DimLocation location, Map<Long, DynamicObject> dimensionMap) {
        TemplateDim templateDim = newMainDim(layoutInfo.getDimensionId(), location, dimensionMap);
        // The name from the dimension record wins; the layout name is used only when the record is
        // missing or its name is empty.
        if (StringUtils.isEmpty(templateDim.getDimensionName())) {
            templateDim.setDimensionName(layoutInfo.getDimensionName());
        }
        // A null layout level becomes 0.
        templateDim.setLevel(Objects.isNull(layoutInfo.getLevel()) ? 0 : layoutInfo.getLevel());
        templateDim.setVisible(layoutInfo.isVisible());
        templateDim.setExpand(layoutInfo.isExpand());
        templateDim.setIncludeSum(layoutInfo.isIncludeSum());
        return templateDim;
    }

    private static TemplateDim newMainDim(Long dimensionId, DimLocation location, Map<Long, DynamicObject> dimensionMap) {
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimensionId);
        templateDim.setLocation(location);
        templateDim.setDetailDim(false);
        // With no loaded record for the id, the name and dimension type are left unset.
        DynamicObject dimension = dimensionMap.get(dimensionId);
        if (Objects.nonNull(dimension)) {
            templateDim.setDimensionName(dimension.getString("name"));
            templateDim.setDimType(DimensionType.getDimsionByNumber(dimension.getString("basedata")));
        }
        return templateDim;
    }

    private static Map<Long, DynamicObject> loadDimensionMap(Set<Long> dimensionIds) {
        // The null id is removed from the caller's set before loading. An empty set returns an
        // empty map without querying.
        dimensionIds.remove(null);
        if (dimensionIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return TmcDataServiceHelper.loadDataAndMapById(TemplateDimBDTypeEnum.DIM.getValue(), dimensionIds);
    }

    /**
     * 科目设置分录（subjectsetentry）：上下级按分录行的父行标识（pid）关联，下级保持行序
     */
    private static List<TemplateAccountSetting> buildAccountSettings(DynamicObject dataEntity) {
        List<TemplateAccountSetting> accountSettingList = new ArrayList<>(16);
        if (!dataEntity.containsProperty("subjectsetentry")) {
            return accountSettingList;
        }
        DynamicObjectCollection subjectEntry = dataEntity.getDynamicObjectCollection("subjectsetentry");
        // Parent ids are kept in a list parallel to accountSettingList: index i of one belongs to
        // index i of the other. Skipped rows add to neither, so the indexes stay aligned.
        List<Long> parentRowIdList = new ArrayList<>(subjectEntry.size());
        for (DynamicObject entry : subjectEntry) {
            DynamicObject subject = entry.getDynamicObject("subject");
            if (Objects.isNull(subject)) {
                continue;
            }
            TemplateAccountSetting accountSetting = new TemplateAccountSetting();
            accountSetting.setId(entry.getLong("id"));
            accountSetting.setAccountMemId(subject.getLong("id"));
            accountSetting.setFormula(entry.getString("formula"));
            accountSetting.setInputType(ReportInputType.getByNumber(entry.getString("reportways")));
            DynamicObject subTemplate = entry.getDynamicObject("subtemplate");
            if (Objects.nonNull(subTemplate)) {
                accountSetting.setChildTemplateId(subTemplate.getLong("id"));
            }
            accountSetting.setLeaf(entry.getBoolean("isleaf"));
            accountSettingList.add(accountSetting);
            // A missing pid is recorded as 0, which the linking loop treats as having no parent.
            parentRowIdList.add(entry.containsProperty("pid") ? entry.getLong("pid") : 0L);
        }
        // Every row is compared with every other row. Example: rows with id 1 (pid 0), id 2 (pid
        // 1) and id 3 (pid 1) give row 1 the children [2, 3]. The returned list stays flat, so
        // children also appear at top level.
        for (TemplateAccountSetting accountSetting : accountSettingList) {
            List<TemplateAccountSetting> children = new ArrayList<>(4);
            for (int i = 0; i < accountSettingList.size(); i++) {
                long parentRowId = parentRowIdList.get(i);
                if (parentRowId != 0L && parentRowId == accountSetting.getId()) {
                    children.add(accountSettingList.get(i));
                }
            }
            // A row with no children keeps its children unset instead of getting an empty list.
            if (!children.isEmpty()) {
                accountSetting.setChildren(children);
            }
        }
        return accountSettingList;
    }

    private static boolean getBooleanOfColEntryOrHead(DynamicObject dataEntity, String name) {
        Object value = getValueOfColEntryOrHead(dataEntity, name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values count as true only for "1" or "true" in any letter case; null and
        // anything else give false.
        return Objects.nonNull(value) && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /**
     * 取列维度分录首行上的字段值；分录没有该字段时取表头字段，都没有时为null
     */
    private static Object getValueOfColEntryOrHead(DynamicObject dataEntity, String name) {
        if (dataEntity.containsProperty("colentryentity")) {
            DynamicObjectCollection colEntry = dataEntity.getDynamicObjectCollection("colentryentity");
            if (!colEntry.isEmpty() && colEntry.get(0).containsProperty(name)) {
                return colEntry.get(0).get(name);
            }
        }
        // Used for the flag and remark fields, so fixed templates read them from the column entry
        // and other data falls back to the header.
        return dataEntity.containsProperty(name) ? dataEntity.get(name) : null;
    }

    /**
     * 多选基础资料字段的资料id，保持选择顺序
     */
    private static List<Long> getMultiBaseDataIds(DynamicObject dynamicObject, String name) {
        if (!dynamicObject.containsProperty(name)) {
            // A missing field or a null collection gives a new empty list the caller may modify.
            return new ArrayList<>();
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(name);
        if (Objects.isNull(collection)) {
            return new ArrayList<>();
        }
        // Rows whose referenced record is null are dropped, and the rest keep their selection
        // order.
        return collection.stream().map(item -> item.getDynamicObject(MULTI_BASE_DATA_FIELD_ID))
                .filter(Objects::nonNull)
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
    }
}
