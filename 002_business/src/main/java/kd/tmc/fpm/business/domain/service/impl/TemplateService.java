/*
 * Builds, checks and re-lays-out the report templates of a fund plan system. newTemplate makes a
 * template and, by template type, fills in default page, row and column dimensions from the
 * system's main and detail dimensions. updateDimLayout later applies a new layout: for
 * detail-query templates it rebuilds the column dimensions, and for fixed templates it clears the
 * member lists whose layout changed. checkTemplate runs a chain of checks on a template and its
 * linked sub-templates and stops at the first failure, returning its message in an error result.
 * The class has no fields, so each call works only on the objects passed in.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.utils.DispersionAnalysisUtils;

/**
 * description:报表模板领域服务实现类
 */
public class TemplateService implements ITemplateService {

    /**
     * The result never carries an error here, because both branches end in setData. fillBaseInfo
     * must run first because the builders copy reportTemplate.getTemplateType() into the new
     * layout.
     */
    @Override
    public FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem system, TemplateBaseInfo baseInfo) {
        FpmOperateResult<ReportTemplate> result = new FpmOperateResult<>();
        //构建基本模板的基本内容
        ReportTemplate reportTemplate = new ReportTemplate();
        reportTemplate.fillBaseInfo(baseInfo);
        List<Dimension> mainDimList = system.getMainDimList();
        List<Dimension> detailDimList = system.getDetailDimList();
        //明细查询模板
        if (baseInfo.getTemplateType() == TemplateType.DETAIL) {
            buildDetailDefaultDimInfo(mainDimList, detailDimList, reportTemplate);
        } else {
            //固定矩阵模板
            //必要维度作为默认布局同步
            buildFixDefaultDimInfo(mainDimList, reportTemplate);
        }
        result.setData(reportTemplate);
        return result;
    }

    /**
     * Each main dimension gets two twin objects: a LayoutInfo for the layout and a TemplateDim for
     * the page or column list. Both are visible at level 1. Visible detail dimensions are added
     * only as column TemplateDims, so the layout describes main dimensions only.
     */
    private void buildDetailDefaultDimInfo(List<Dimension> mainDimList, List<Dimension> detailDimList, ReportTemplate reportTemplate) {
        TemplateLayout templateLayout = new TemplateLayout();
        reportTemplate.setDimLayout(templateLayout);
        templateLayout.setTemplateType(reportTemplate.getTemplateType());
        //处理页面维度的默认勾选
        List<TemplateDim> pageDimList = new ArrayList<>(3);
        List<TemplateDim> finalColDimList = new ArrayList<>(10);
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(10);
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimObj = mainDimList.get(i);
            TemplateDim templateDim = new TemplateDim();
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            layoutInfo.setDimensionId(dimObj.getId());
            layoutInfo.setDimensionName(dimObj.getName());
            layoutInfo.setVisible(true);
            layoutInfo.setLevel(1);
            layoutInfo.setVisible(layoutInfo.isVisible());

            templateDim.setDimensionId(dimObj.getId());
            templateDim.setDimensionName(dimObj.getName());
            templateDim.setVisible(true);
            templateDim.setLevel(1);
            // -2 is lower than the -1 given to the plan-date detail column, so after the sort
            // below the subject column comes first and plan date comes second.
            if (DimensionType.SUBJECTS == dimObj.getDimType()) {
                templateDim.setSequence(-2);
            }

            DimensionType dimType = dimObj.getDimType();
            // Only organisation and settlement type go to the page. Every other main dimension,
            // subjects included, becomes a column.
            if (DimensionType.ORG == dimType || DimensionType.SETTLEMENT_TYPE == dimType) {
                //必须展示的勾选设置
                //组织、结算方式是默认勾选的页面维度
                layoutInfo.setDimLocation(DimLocation.PAGE);
                pageDimList.add(templateDim);
            } else {
                layoutInfo.setDimLocation(DimLocation.COL);
                finalColDimList.add(templateDim);
            }
            layoutInfoList.add(layoutInfo);
        }

        //可见的明细维度
        if (detailDimList.size() > 0) {
            // Hidden detail dimensions get no column at all, and an empty detail list skips this
            // block.
            List<Dimension> showDetailList = detailDimList.stream().filter(Dimension::isVisible).collect(Collectors.toList());
            if (showDetailList.size() > 0) {
                for (int i = 0; i < showDetailList.size(); i++) {
                    Dimension fieldObj = showDetailList.get(i);
                    TemplateDim templateDim = new TemplateDim();
                    templateDim.setDimensionId(fieldObj.getId());
                    templateDim.setDimensionName(fieldObj.getName());
                    templateDim.setDetailDim(true);
                    templateDim.setVisible(true);
                    templateDim.setLevel(1);
                    // Plan date is the only detail dimension given an explicit sequence.
                    if (DetailDimType.PLAN_DATE == fieldObj.getDetailDimType()) {
                        templateDim.setSequence(-1);
                    }
                    finalColDimList.add(templateDim);
                }
            }
        }
        // The stream sort is stable, so dimensions with equal sequence keep insertion order.
        // Example: columns [SUBJECTS(-2), CURRENCY(unset), PLAN_DATE(-1), X(unset)] sort to
        // SUBJECTS, PLAN_DATE, CURRENCY, X, provided the unset value is larger than -1.
        finalColDimList = finalColDimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
        // Renumbering replaces the temporary negative keys with 1..n, so the stored sequence is a
        // plain position. In the example above the sequences become 1, 2, 3, 4.
        for (int i = 0; i < finalColDimList.size(); i++) {
            finalColDimList.get(i).setSequence(i + 1);
        }

        templateLayout.setDimLayoutInfoList(layoutInfoList);
        reportTemplate.setPageDimList(pageDimList);
        reportTemplate.setColDimList(finalColDimList);
    }

    /**
     * 固定矩阵模板默认维度信息
     * 说明：默认维度布局，默认维度需要配置到页面维度中，其他维度不做配置
     *
     * @param mainDimList
     * @param reportTemplate
     */
    private void buildFixDefaultDimInfo(List<Dimension> mainDimList, ReportTemplate reportTemplate) {
        // Unlike the detail builder, only page TemplateDims go onto the template. Subjects and
        // period appear only in the layout, as row and column entries.
        TemplateLayout templateLayout = new TemplateLayout();
        reportTemplate.setDimLayout(templateLayout);
        templateLayout.setTemplateType(reportTemplate.getTemplateType());
        List<TemplateDim> pageDimList = new ArrayList<>(3);
        //模板维度布局信息
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(10);
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);

            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            TemplateDim templateDim = new TemplateDim();
            layoutInfo.setDimensionId(dimension.getId());

            templateDim.setDimensionId(dimension.getId());
            //按系统维度出现顺序排列
            templateDim.setSequence(i + 1);

            DimensionType dimType = dimension.getDimType();
            // Custom dimensions are left at TemplateDim's and LayoutInfo's default visibility;
            // only the four built-in types are switched on.
            if (!isCustomDim(dimType)) {
                layoutInfo.setVisible(true);
                templateDim.setVisible(true);
            }

            // isCustomDim is true for every type except the four built-in ones, so this chain
            // places every dimension. Org, currency and custom dims go to the page at level 0,
            // subjects go to the row, and period goes to the column.
            if (DimensionType.ORG == dimType || isCustomDim(dimType) || DimensionType.CURRENCY == dimType) {
                //页面维度
                layoutInfo.setLevel(0);
                layoutInfo.setDimLocation(DimLocation.PAGE);
                pageDimList.add(templateDim);
            } else if (DimensionType.SUBJECTS == dimType) {
                //行维度
                layoutInfo.setDimLocation(DimLocation.ROW);
                layoutInfo.setLevel(1);
            } else if (DimensionType.PERIOD == dimType) {
                //列维度
                layoutInfo.setDimLocation(DimLocation.COL);
                layoutInfo.setLevel(1);
            }
            layoutInfoList.add(layoutInfo);
        }
        templateLayout.setDimLayoutInfoList(layoutInfoList);
        // No row or column dim list is set here; those stay as the new ReportTemplate holds them.
        reportTemplate.setPageDimList(pageDimList);
    }


    /**
     * The checks run in a fixed order: member scopes, detail-input subjects, disabled report
     * types, main/sub-template consistency, then page dimensions. The first failing check returns
     * its message, so later problems show only after earlier ones are fixed. Passing means every
     * check passed.
     */
    @Override
    public FpmOperateResult checkTemplate(FundPlanSystem system, ReportTemplate template, List<ReportTemplate> subTemplateList, String opType) {
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        //校验维度成员配置情况
        for (TemplateDim templateDim : allTemplateDim) {
            List<Long> memberScope = templateDim.getMemberScope();
            // Organisation, period and detail dimensions may have an empty scope, and so may any
            // hidden dimension. Every other dimension needs at least one member.
            if (templateDim.isVisible() && !templateDim.isDetailDim()
                    && templateDim.getDimType() != DimensionType.ORG
                    && templateDim.getDimType() != DimensionType.PERIOD
                    && CollectionUtils.isEmpty(memberScope)) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("%s维度成员不能为空", "TemplateManageController_5", "tmc-fpm-business"), templateDim.getDimensionName()));
            }
            // 20 is the member limit for every location the helper checks. The helper returns ""
            // rather than null when the scope fits, so the length test is what decides.
            String result = checkMemberScopeSize(20, template.getTemplateType(), templateDim);
            if (result != null && result.length() > 0) {
                return FpmOperateResult.error(result);
            }
        }

        if (template.isMainTable()) {
            //校验是否存在填报方式为明细填报却未关联子表的科目
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // A subject set to detail input must name a child template. Both a null id and 0 count
            // as none.
            Optional<TemplateAccountSetting> first = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType() && (item.getChildTemplateId() == null || item.getChildTemplateId().longValue() == 0L)).findFirst();
            if (first.isPresent()) {
                return FpmOperateResult.error(ResManager.loadKDString("科目属性设置中存在填报方式为明细填报且关联子表模板为空的科目。", "TemplateManageController_7", "tmc-fpm-business"));
            }
        }

        //校验编报类型是否在体系中禁用
        List<Long> reportPeriods = template.getReportPeriods();
        //获取体系下的编报类型
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();
        // Only report types listed in the template's report periods and flagged not enabled in the
        // system count. A period id the system does not list is ignored.
        List<ReportPeriodType> unEnableList = reportTypeList.stream().
                filter(item -> reportPeriods.contains(item.getReportPeriodId()) && !item.isEnable()).
                collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(unEnableList)) {
            return FpmOperateResult.error(ResManager.loadKDString("模板中引用的编报类型已在体系%s中禁用，请在模板基本信息中进行调整。", "TemplateManageController_8", "tmc-fpm-business", system.getName()));
        }

        //主子表接口校验
        if (template.isMainTable() && !CollectionUtils.isEmpty(subTemplateList)) {
            // These checks run only for a main table with at least one linked sub-template;
            // otherwise this whole block is skipped.
            List<Long> mainDimList = template.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // Groups account settings by the sub-template they point to. Later each sub-template
            // looks up the main-table subjects that must exist in its own subject scope.
            Map<Long, List<TemplateAccountSetting>> subTplIdAndSetMap = accountSettings.stream()
                    .filter(item -> item.getChildTemplateId() != null && !item.getChildTemplateId().equals(0L))
                    .collect(Collectors.groupingBy(TemplateAccountSetting::getChildTemplateId));
            for (ReportTemplate reportTemplate : subTemplateList) {
                List<Long> currDimIdList = reportTemplate.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
                // A sub-template must contain every dimension id of the main template. Extra
                // dimensions in the sub-template are allowed.
                if (mainDimList.size() > currDimIdList.size() || !currDimIdList.containsAll(mainDimList)) {
                    return FpmOperateResult.error(ResManager.loadKDString("保存失败，所关联的子表【%s】维度小于当前模板维度。", "TemplateManageController_10", "tmc-fpm-business", reportTemplate.getNumber()));
                } else {
                    // Only the release operation requires linked sub-templates to be released; a
                    // save skips this check.
                    if (opType.equals("releaseop") && !reportTemplate.isRelease()) {
                        return FpmOperateResult.error(ResManager.loadKDString("所关联的子表【%s】未发布。", "TemplateManageController_11", "tmc-fpm-business", reportTemplate.getNumber()));
                    }
                    //科目范围：主表特殊科目集合范围中元素不存在于子表科目范围中
                    TemplateDim subSubjectTplDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
                    List<TemplateAccountSetting> acctSetting = subTplIdAndSetMap.get(reportTemplate.getId());
                    // Main-table subjects tied to this sub-template, minus the sub-template's
                    // subject scope, leaves the missing ones. Their names are looked up in the
                    // system subject dimension and joined with ";" in the message.
                    List<Long> mainSpSubjectIdS = acctSetting.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
                    List<Long> mainSpSubjectS = new ArrayList<>(mainSpSubjectIdS);
                    mainSpSubjectS.removeAll(subSubjectTplDim.getMemberScope());
                    if (!CollectionUtils.isEmpty(mainSpSubjectS)) {
                        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                        List<DimMember> allDimMemberList = subjectDim.getAllDimMemberList();
                        List<String> collect = allDimMemberList.stream().filter(item -> mainSpSubjectS.contains(item.getId())).map(DimMember::getName).collect(Collectors.toList());
                        return FpmOperateResult.error(ResManager.loadKDString("保存失败，当前主表模板的计划科目【%s】所关联的子表模板中不含该计划科目，请确认模板科目属性设置的关联子表模板信息或检查关联子表模板配置项。"
                                , "TemplateManageController_12", "tmc-fpm-business", String.join(";", collect)));
                    }
                    //适用币别
                    TemplateDim currencyTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
                    TemplateDim subCurrencyTplDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
                    // The main currency scope must be a subset of the sub-template's scope.
                    // Example: main [1, 2, 3] and sub [1, 2] leave [3], so saving fails.
                    List<Long> mainSpCurrencyS = new ArrayList<>(currencyTplDim.getMemberScope());
                    mainSpCurrencyS.removeAll(subCurrencyTplDim.getMemberScope());
                    if (!CollectionUtils.isEmpty(mainSpCurrencyS)) {
                        return FpmOperateResult.error(ResManager.loadKDString("保存失败，主表模板不允许存在多于关联的子表模板的适用币别成员范围，请确认主子表模板的币别成员范围。",
                                "TemplateManageController_13", "tmc-fpm-business"));
                    }
                    //适用编报类型
                    List<Long> reportTypeIds = template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
                    List<Long> subReportTypeIds = reportTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
                    // Same subset rule for report types. The main template may use fewer report
                    // types than the sub-template, but none that it lacks.
                    List<Long> mainReportTypeIds = new ArrayList<>(reportTypeIds);
                    mainReportTypeIds.removeAll(subReportTypeIds);
                    if (!CollectionUtils.isEmpty(mainReportTypeIds)) {
                        return FpmOperateResult.error(ResManager.loadKDString("保存失败，主表模板不允许存在多于关联的子表模板的适用编报类型范围，请确认主子表模板的适用编报类型范围。",
                                "TemplateManageController_14", "tmc-fpm-business"));
                    }
                }
            }
        }
        //校验页面维度是否符合要求:页面维度成员超过两个及以上的维度数量只能有一个
        List<TemplateDim> pageDimList = template.getPageDimList();
        // The rule applies only with three or more page dimensions. Example: page scopes of size
        // 1, 3 and 2 give a count of 2, which fails; sizes 1, 1 and 5 give a count of 1, which
        // passes.
        if (pageDimList.size() > 2) {
            long mulTimesCount = pageDimList.stream().filter(item -> item.getMemberScope().size() > 1).count();
            if (mulTimesCount > 1) {
                return FpmOperateResult.error(ResManager.loadKDString("保存失败，不允许同时存在多个“维度成员数量超过两个及以上”的页面维，请确认页面维的维度成员信息或调整维度布局。",
                        "TemplateManageController_15", "tmc-fpm-business"));
            }
        }
        return FpmOperateResult.success();
    }


    /**
     * Returns the first limit message that applies, or "" if none does. Row dimensions are never
     * limited. The location label in the message comes from RowColType using the location's
     * number.
     */
    private String checkMemberScopeSize(int maxSize, TemplateType templateType, TemplateDim templateDim) {
        List<Long> memberScope = templateDim.getMemberScope();
        if (templateDim.getLocation() == DimLocation.PAGE
                && templateDim.getDimType() != DimensionType.ORG
                && memberScope.size() > maxSize) {
            return String.format(ResManager.loadKDString("%s【%s】的维度成员数量不可超过%s个，请确认后再操作。", "TemplateManageController_9", "tmc-fpm-business")
                    , RowColType.getName(templateDim.getLocation().getNumber())
                    , templateDim.getDimensionName()
                    , maxSize);
        }
        // For non-detail templates, every column dimension except period is limited; period
        // columns may hold any number of members.
        if (templateType != TemplateType.DETAIL && templateDim.getLocation() == DimLocation.COL
                && templateDim.getDimType() != DimensionType.PERIOD
                && memberScope.size() > maxSize) {
            return String.format(ResManager.loadKDString("%s【%s】的维度成员数量不可超过%s个，请确认后再操作。", "TemplateManageController_9", "tmc-fpm-business")
                    , RowColType.getName(templateDim.getLocation().getNumber())
                    , templateDim.getDimensionName()
                    , maxSize);
        }

        // In detail-query templates only expanded columns are limited, because their members are
        // what gets expanded.
        if (templateType == TemplateType.DETAIL && templateDim.getLocation() == DimLocation.COL
                && templateDim.isExpand()
                && memberScope.size() > maxSize) {
            return String.format(ResManager.loadKDString("%s【%s】的维度成员数量不可超过%s个，请确认后再操作。", "TemplateManageController_9", "tmc-fpm-business")
                    , RowColType.getName(templateDim.getLocation().getNumber())
                    , templateDim.getDimensionName()
                    , maxSize);
        }
        // An empty string, not null, means the scope is within limits.
        return "";
    }

    /**
     * Detail-query templates take the whole new layout but only its column part is turned into
     * TemplateDims. Fixed templates keep their member lists unless that part of the layout
     * changed. Any other template type is returned unchanged, still marked as success.
     */
    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        TemplateType templateType = template.getTemplateType();
        if (TemplateType.DETAIL == templateType) {
            //明细查询模板只能调整列布局
            template.setDimLayout(layout);
            List<TemplateLayout.LayoutInfo> layoutInfoList = layout.getColLayout();
            List<TemplateDim> colDimList = template.getColDimList();
            //明细查询列维度非明细维度并非存在关联，无需调整
            List<TemplateDim> finalColDimList = colDimList.stream().filter(TemplateDim::isDetailDim).collect(Collectors.toList());
            // Only detail columns survive from the old list; every non-detail column is rebuilt
            // below from the new column layout. The plan amount column is then found by its
            // display name.
            Optional<TemplateDim> planAmountColOpt = finalColDimList.stream().filter(item -> item.getDimensionName().equals(DetailDimTypeEnum.PLAN_AMOUNT.getName())).findFirst();
            //存在明细维度应设置是否可见
            if (planAmountColOpt.isPresent()) {
                // The plan amount column is hidden whenever any column in the new layout is
                // expanded, and shown again when none is.
                TemplateDim planAmountColDim = planAmountColOpt.get();
                //计划金额可见与当前列布局是否存在展开互斥
                if (layoutInfoList.stream().filter(TemplateLayout.LayoutInfo::isExpand).findFirst().isPresent()) {
                    planAmountColDim.setVisible(false);
                } else {
                    planAmountColDim.setVisible(true);
                }
            }
            //处理plandate列，排在科目列之后、其他列维度之前
            Optional<TemplateDim> planDateColOpt = finalColDimList.stream().filter(item -> item.getDimensionName().equals(DetailDimTypeEnum.PLAN_DATE.getName())).findFirst();
            if (planDateColOpt.isPresent()) {
                TemplateDim planDateColDim = planDateColOpt.get();
                // -n is below every layout column key except the subject's -1-n. This puts plan
                // date right after the subject and ahead of the other layout columns.
                planDateColDim.setSequence(-layoutInfoList.size());
            }
            // Walking backwards while inserting at index 0 keeps the layout's own order at the
            // front. Keys for n layout columns run from 1-n to 0, and the subject gets -1-n. The
            // member scope is the layout's expanded members.
            for (int i = layoutInfoList.size() - 1; i >= 0; i--) {
                TemplateLayout.LayoutInfo layoutInfo = layoutInfoList.get(i);
                TemplateDim templateDim = new TemplateDim();
                templateDim.setDimensionId(layoutInfo.getDimensionId());
                templateDim.setDimensionName(layoutInfo.getDimensionName());
                templateDim.setLevel(layoutInfo.getLevel());
                templateDim.setDetailDim(false);
                templateDim.setLocation(DimLocation.COL);
                templateDim.setVisible(layoutInfo.isVisible());
                templateDim.setExpand(layoutInfo.isExpand());
                templateDim.setMemberScope(layoutInfo.getExpandMembers());
                //默认处理:列维度在明细维度的前面（新增的列维度需要备份当上次保存模板布局的时候如果列维度展开，原列维度布局值应该更新）
                if (layoutInfo.getDimensionName().equals(DimsionEnums.SUBJECT.getName())) {
                    //里面会比较多，尽量在前面
                    templateDim.setSequence(-1 - layoutInfoList.size());
                } else {
                    templateDim.setSequence(i + 1 - layoutInfoList.size());
                }
                finalColDimList.add(0, templateDim);
            }
            // Example with layout [A, Subject, B], so n = 3: Subject -4, plan date -3, A -2, B 0.
            // Existing detail columns keep their stored sequence, which a renumbering by this
            // class leaves at 1 or more. Renumbering then gives 1..n in that order.
            finalColDimList = finalColDimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
            for (int i = 0; i < finalColDimList.size(); i++) {
                TemplateDim templateDim = finalColDimList.get(i);
                templateDim.setSequence(i + 1);
            }
            template.setColDimList(finalColDimList);
        } else if (TemplateType.FIXED == templateType) {
            //获取原页面维度
            List<TemplateLayout.LayoutInfo> oldPageList = template.getDimLayout().getPageLayout();
            // Each of page, row and column is compared on its own, so a change in one part clears
            // only that part's members.
            List<TemplateLayout.LayoutInfo> newPageList = layout.getPageLayout();
            Boolean pageChange = compareBean(oldPageList,newPageList);
            if(pageChange){
                //清空页面成员
                template.setPageDimList(new ArrayList<>(0));
            }

            // The old layout is still on the template here; setDimLayout must stay after all three
            // comparisons or each part would be compared with itself.
            List<TemplateLayout.LayoutInfo> oldRowList = template.getDimLayout().getRowLayout();
            List<TemplateLayout.LayoutInfo> newRowList = layout.getRowLayout();
            Boolean rowChange = compareBean(oldRowList,newRowList);
            if(rowChange){
                //清空行成员
                template.getRowDimList().clear();
            }

            List<TemplateLayout.LayoutInfo> oldColList = template.getDimLayout().getColLayout();
            List<TemplateLayout.LayoutInfo> newColList = layout.getColLayout();
            Boolean colChange = compareBean(oldColList,newColList);
            if(colChange){
                //清空列成员
                template.getColDimList().clear();
            }

            // The new layout is stored even when no part changed.
            template.setDimLayout(layout);
        }
        return FpmOperateResult.success(template);
    }

    /**
     * Returns TRUE as soon as any pair differs, and FALSE when no pair differs. Two empty lists
     * count as unchanged.
     */
    private Boolean compareBean(List<TemplateLayout.LayoutInfo> oldPageList, List<TemplateLayout.LayoutInfo> newPageList) {
        Boolean isChange = Boolean.FALSE;

        // A different number of entries in the new layout always counts as a change. Otherwise
        // both lists have the same size, so get(i) below stays in range.
        if(oldPageList.size() != newPageList.size()){
            isChange = Boolean.TRUE;
            return isChange;
        }

        //变更需要清空
        //1.layout 级别数量变了，或装层次改变了，进行清空操作
        //2.如果级次没有改变，但是维度类型改变了，或者维度改变了，进行清空操作
        //3.一一对比 按照维度进行排序
        oldPageList = oldPageList.stream().sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getDimensionId)).collect(Collectors.toList());
        // Both lists are sorted by dimension id so that reordering the same dimensions is not
        // itself a change. Pairs are then matched by position.
        newPageList = newPageList.stream().sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getDimensionId)).collect(Collectors.toList());

        for (int i=0;i<oldPageList.size();i++){
            TemplateLayout.LayoutInfo newLayout = newPageList.get(i);
            TemplateLayout.LayoutInfo oldLayout = oldPageList.get(i);
            // DispersionAnalysisUtils decides what counts as a difference between two layout
            // entries; the first difference ends the loop.
            isChange = DispersionAnalysisUtils.isChange(newLayout,oldLayout);
            if(isChange){
                return isChange;
            }
        }
        return isChange;
    }

    /**
     * 查询维度是否是自定义维
     *
     * @param dimensionType 维度类型
     * @return 是：true 否：false
     */
    private boolean isCustomDim(DimensionType dimensionType) {
        // True for any type other than organisation, currency, period and subjects. A null type
        // also counts as custom, so buildFixDefaultDimInfo would put it on the page.
        if (DimensionType.ORG != dimensionType && DimensionType.CURRENCY != dimensionType
                && DimensionType.PERIOD != dimensionType
                && DimensionType.SUBJECTS != dimensionType) {
            return true;
        }
        return false;
    }

}
