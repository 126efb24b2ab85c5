/*
 * Builds the per-page layout of a fund-plan report from its template. execute creates one
 * ReportCalcModel per page, filling in page-dimension values, cloned column headers and, for fixed
 * templates, cloned row headers. initDataReportCalVal then lays out the data grid beneath those
 * headers. Page members come either from every combination of the template's page-dimension member
 * scopes, or, when a list of member ids is supplied, from a single page matched against that list;
 * a page index limits the output to one combination. The member lookup map is built once in the
 * constructors and is read by every page.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc: 模型的表格默认结构生成
 * 包括页面维度、列维度、行维度、表格数据区域的初始化
 */
public class ReportStructBuildAction implements IReportDataProcessAction {

    /**
     * Plan system whose main dimensions feed the member lookup and whose detail dimensions supply
     * cell types for detail templates.
     */
    private FundPlanSystem system;

    /**
     * Source of the report template, read both by execute and by the data-area initializer.
     */
    private ReportDataSource report;

    /**
     * Every member of every main dimension, keyed by id; on duplicate ids the first member seen is
     * kept. Used to resolve the display names of page members.
     */
    private Map<Object, DimMember> dimMemberMap;

    /**
     * Optional member ids that select a single page; when null, every page combination is
     * generated.
     */
    private List<Long> pageDimS;

    /**
     * Optional zero-based page number; when set, only that page combination is built.
     */
    private Integer pageIndex;

    /**
     * Builds every page combination.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report) {
        consComp(system, report);
    }

    /**
     * Builds exactly one page whose page-dimension members are picked from pageDimS.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        consComp(system, report);
        this.pageDimS = pageDimS;
    }

    /**
     * Builds only the combination at pageIndex; an index outside the combination count yields an
     * empty page list.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report, Integer pageIndex) {
        consComp(system, report);
        this.pageIndex = pageIndex;
    }

    /**
     * Shared constructor step; it has to run before execute, because execute reads dimMemberMap.
     */
    private void consComp(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.dimMemberMap = this.system.getMainDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
    }

    /**
     * Counts the pages, builds each page's header values from the template model, then initializes
     * each page's data area once all pages exist.
     */
    @Override
    public void execute(ReportModel reportModel) {
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportTemplate template = report.getTemplate();
        // 获取模板的页面维度信息
        List<TemplateDim> pageDimList = template.getPageDimList();
        // Suffix products of the page-dimension scope sizes; entry 0 is the total number of
        // combinations.
        List<Integer> pageChildMemCnt = null;
        // 页面维度组合对应的页面数
        int cnt = 0;
        // 空，则根据模板中的维度创建
        if (pageDimS == null) {
            pageChildMemCnt = this.getPageMemChildCnt(pageDimList);
            cnt = pageChildMemCnt.get(0);
            // A zero total means some page dimension has an empty member scope.
            if (cnt == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板【%s】页面维信息配置错误：存在无维度成员的页面维, 请检查",
                        "ReportDataManagerFactory_1", "tmc-fpm-business", new Object[0]), template.getNumber()));
            }
        } else {
            // 参数非空，页面数为1
            cnt = 1;
        }
        List<ReportCalcModel> reportCalcModelList = new ArrayList<>(cnt);
        reportModel.setReportCalcModelList(reportCalcModelList);
        for (int i = 0; i < cnt; i++) {
            // With pageIndex set, only that combination is kept, so the list holds at most one
            // model.
            if (pageIndex == null || pageIndex == i) {
                ReportCalcModel reportCalcModel = new ReportCalcModel();
                int pageDimSize = template.getPageDimList().size();
                // 页面维度
                List<ReportCalcVal> pageDimValList = new ArrayList<>(pageDimSize);
                for (int j = 0; j < pageDimSize; j++) {
                    TemplateDim pageDim = pageDimList.get(j);
                    List<Long> memScope = pageDim.getMemberScope();
                    Object memId = null;
                    // 未指定页面维成员：按页面维成员组合生成
                    if (pageDimS == null) {
                        // 每childSize个页面切换一次当前维度的成员
                        int childSize = j == pageDimSize - 1 ? 1 : pageChildMemCnt.get(j + 1);
                        // Mixed-radix decoding of page number i, with the last dimension changing
                        // fastest. Example with scope sizes [2,3]: the counts are [6,3]; for i=4,
                        // dimension 0 uses 4/3%2=1 and dimension 1 uses 4/1%3=1, so both take
                        // their second member.
                        memId = memScope.get(i / childSize % memScope.size());
                    } else {
                        // 特定维度成员（维度切片模式）
                        List<Long> currDimS = (List<Long>) CollectionUtils.intersection(pageDimS, memScope);
                        // The intersection keeps only ids present in both lists; if none of
                        // pageDimS lies in this dimension's scope, the page cannot be built.
                        if (CollectionUtils.isEmpty(currDimS)) {
                            throw new KDBizException("页面维信息有误。");
                        }
                        // 页面维度取最先一个即可
                        memId = currDimS.get(0);
                    }
                    ReportCalcVal val = new ReportCalcVal();
                    val.setDimensionId(pageDim.getDimensionId());
                    val.setDimensionName(pageDim.getDimensionName());
                    val.setValue(memId);
                    // The chosen member id must belong to a main dimension of the system,
                    // otherwise the map lookup returns null.
                    val.setDisplayVal(dimMemberMap.get(memId).getName());
                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.TEXT);
                    val.setValueType(reportValueType);
                    pageDimValList.add(val);
                }
                reportCalcModel.setPageDimValList(pageDimValList);
                // 列维度
                List<ReportCalcVal> colDimValList = templateModel.getColDimValList();
                // Each page receives a new list built from clone() of every template column
                // header.
                reportCalcModel.setColDimValList(cloneCalcValList(colDimValList));
                // 行维度-固定模板
                if (template.getTemplateType() == TemplateType.FIXED) {
                    List<ReportCalcVal> rowDimValList = templateModel.getRowDimValList();
                    reportCalcModel.setRowDimValList(cloneCalcValList(rowDimValList));
                } else {
                    // Non-fixed templates have no row headers; the detail branch of
                    // initDataReportCalVal builds their rows from maxLineCount instead.
                    reportCalcModel.setRowDimValList(Collections.emptyList());
                }
                reportCalcModel.setDataValList(new ArrayList<>());
                reportCalcModelList.add(reportCalcModel);
            }
        }
        // 初始化数据表格区域
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // Each page's data list replaces the empty one set above.
            initDataReportCalVal(reportCalcModel, reportModel);
        }
    }

    /**
     * Multiplies member-scope sizes from the last page dimension back to the first, then reverses,
     * so entry j is the number of pages spanned by dimension j and all later ones. Example: sizes
     * [2,3,4] give [24,12,4].
     */
    private List<Integer> getPageMemChildCnt(List<TemplateDim> dimList) {
        List<Integer> memChildSize = new ArrayList<>(dimList.size());
        int childSize = 1;
        for (int i = dimList.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = dimList.get(i);
            List<Long> memScope = templateDim.getMemberScope();
            int memSize = memScope.size();
            childSize *= memSize;
            memChildSize.add(childSize);
        }
        Collections.reverse(memChildSize);
        return memChildSize;
    }

    /**
     * Returns a new list holding clone() of each element, in the same order.
     */
    private List<ReportCalcVal> cloneCalcValList(List<ReportCalcVal> calcValList) {
        List<ReportCalcVal> result = new ArrayList<>(calcValList.size());
        for (ReportCalcVal reportCalcVal : calcValList) {
            result.add(reportCalcVal.clone());
        }
        return result;
    }

    /**
     * 初始化数据报表区域
     *  - 固定模板：根据行维度的交叉行，计算普通数据区域的坐标 包含配置坐标信息、类型信息
     *  - 明细模板：根据列维度最大行，计算普通数据区域的坐标
     */
    private void initDataReportCalVal(ReportCalcModel reportCalcModel, ReportModel reportModel) {
        // 数据值集合
        List<ReportCalcVal> dataValList = new ArrayList<>(16);
        // Builds the data cells for one page from its own header lists and replaces the page's
        // data list at the end.
        ReportTemplate template = report.getTemplate();
        TemplateType templateType =  template.getTemplateType();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();

        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // 列维度的最大行索引
        Integer rowStartIndex = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // rowStartIndex is the bottom row of the column header block, and data rows start right
        // below it. The column header list must not be empty, since an empty stream gives max no
        // value for get().
        if (TemplateType.DETAIL == templateType) {
            // 最大数据量
            Integer maxLineCount = template.getMaxLineCount();
            // 明细模板：存储当前位置数据初始化坐标集合
            for (ReportCalcVal reportCalcVal : colDimValList) {
                // Only leaf headers get data cells: one column wide, with the bottom edge on the
                // header's last row. Example: a header at row 1 with rowSpan 2 ends at row 2, so
                // it qualifies when rowStartIndex is 2.
                if (reportCalcVal.getColSpan() == 1 && reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1 == rowStartIndex) {
                    boolean isData = false;
                    ReportValueType reportValueType = new ReportValueType();
                    Long finalDimId = null;
                    Long dimensionId = reportCalcVal.getDimensionId();
                    // Every column header's dimension must appear among the template dims, or the
                    // lookup throws.
                    TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimensionId().equals(dimensionId)).findFirst().get();
                    // 明细维度
                    if (DimensionType.DETAILDIM == templateDim.getDimType()) {
                        finalDimId = dimensionId;
                        DetailDimType detailDimType = templateDim.getDetailDimType();
                        // 明细模板中计划金额为数据单元格
                        if (DetailDimType.PLAN_AMOUNT == detailDimType) {
                            isData = true;
                        }
                        Dimension detailDim = system.getDetailDimensionByDetailType(detailDimType);
                        MemberType memberType = detailDim.getMemberType();
                        // The member type's enum name must match a ReportCellType constant, since
                        // valueOf throws otherwise.
                        ReportCellType reportCellType = ReportCellType.valueOf(memberType.name());
                        reportValueType.setReportCellType(reportCellType);
                        // 基础资料的信息
                        if (ReportCellType.BASE_DATA == reportCellType || ReportCellType.MUTI_BASE_DATA == reportCellType) {
                            if (ReportCellType.MUTI_BASE_DATA == reportCellType) {
                                // The extension value is read as a JSON array of objects with key
                                // and value fields; the map goes from value to key, and a repeated
                                // value keeps the last key.
                                String extValStr = detailDimType.getExtVal().toString();
                                List<JSONObject> extValList = JSONArray.parseArray(extValStr, JSONObject.class);
                                Map<String, Object> extMap = new HashMap<>(extValList.size());
                                for (JSONObject o : extValList) {
                                    extMap.put(o.getString("value"), o.getString("key"));
                                }
                                reportValueType.setValue(extMap);
                            } else {
                                reportValueType.setValue(detailDimType.getExtVal());
                            }
                        } else if (ReportCellType.ENUM == reportCellType) {
                            // 枚举类型信息
                            List<String> memberValList = detailDim.getMemberValList();
                            // Enum cells map each member value to itself, so the stored text and
                            // the shown text coincide.
                            Map<String, String> enumValueMap = new HashMap<>(memberValList.size());
                            for (String memberVal : memberValList) {
                                enumValueMap.put(memberVal, memberVal);
                            }
                            reportValueType.setValue(enumValueMap);
                        }
                    } else {
                        // 平铺字段、扩展字段
                        if (templateDim.isExpand() || templateDim.isViDim()) {
                            // 数值字段
                            isData = true;
                            // Columns flagged isExpand or isViDim hold amounts and leave
                            // dimensionId null on their cells.
                            reportValueType.setReportCellType(ReportCellType.AMOUNT);
                        } else {
                            finalDimId = dimensionId;
                            // 关联维度（基础资料）
                            reportValueType.setReportCellType(ReportCellType.BASE_DATA);
                            // Other dimensions store an fpm_member base-data reference and keep
                            // the header's dimension id.
                            reportValueType.setValue("fpm_member");
                        }
                    }
                    // Creates maxLineCount rows directly under the header. Example: a header
                    // bottom row of 2 and a maxLineCount of 3 give rows 3, 4 and 5.
                    for (int rowIndex = rowStartIndex + 1; rowIndex <= maxLineCount + rowStartIndex; rowIndex++) {
                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        ReportValueType reportValueTypeNew = new ReportValueType();
                        // Each row gets its own ReportValueType carrying the column's cell type
                        // and value.
                        reportValueTypeNew.setValue(reportValueType.getValue());
                        reportValueTypeNew.setReportCellType(reportValueType.getReportCellType());
                        reportCalcValNew.setCol(reportCalcVal.getCol());
                        reportCalcValNew.setRow(rowIndex);
                        reportCalcValNew.setRowSpan(1);
                        reportCalcValNew.setColSpan(1);
                        reportCalcValNew.setDataCell(isData);
                        reportCalcValNew.setSummary(reportCalcVal.isSummary());
                        reportCalcValNew.setValueType(reportValueTypeNew);
                        reportCalcValNew.setDimensionId(finalDimId);
                        // Summary columns stay disabled. Non-data columns are also disabled when
                        // they are remark cells, while data columns check only the summary flag.
                        if ((isData && !reportCalcVal.isSummary())
                                || (!isData && !reportCalcVal.isSummary() && !reportCalcVal.isRemarkCell())) {
                            reportCalcValNew.setEnable(true);
                        }
                        dataValList.add(reportCalcValNew);
                    }
                }
            }
        } else {
            // Fixed and other non-detail templates: cells fill the area to the right of the row
            // headers and below the column headers, one per leaf column and row.
            Integer colStartIndex;
            if (CollectionUtils.isEmpty(rowDimValList)) {
                colStartIndex = 0;
            } else {
                // 列的起始索引，即行维度的最大列
                colStartIndex = rowDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();
            }
            // 列维度的最大行
            Integer colMaxRowIndex = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
            // 数据区域不可用的科目
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // Cells on rows whose account has one of these input types are disabled below, except
            // in remark columns.
            List<TemplateAccountSetting> unEnableAccounts = accountSettings.stream().filter(item -> ReportInputType.FORMULA == item.getInputType()
                    || ReportInputType.SUMMARY == item.getInputType() || ReportInputType.DETAIL_INPUT == item.getInputType()).collect(Collectors.toList());

            List<ReportCalcVal> summaryColList = colDimValList.stream().filter(ReportCalcVal::isSummary).collect(Collectors.toList());
            // 固定模板：存储当前位置数据初始化坐标集合
            for (ReportCalcVal reportCalcVal : colDimValList) {
                // Headers in or left of the last row-header column sit over the row-header area
                // and get no data cells.
                if (colStartIndex >= reportCalcVal.getCol()) {
                    continue;
                }
                // 只处理叶子节点：列跨度为1且位于列维度最大行
                if (reportCalcVal.getColSpan() == 1 && reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1 == colMaxRowIndex) {
                    // One ReportValueType instance is shared by every cell built for this column,
                    // so switching it to TEXT for a remark column applies to all of them.
                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.AMOUNT);
                    // 行的结束索引，注意没有行维度
                    Integer rowEndIndex = null;
                    // With no row headers, rowEndIndex is 0, which leaves no rows after a
                    // non-negative header bottom row.
                    if (CollectionUtils.isEmpty(rowDimValList)) {
                        rowEndIndex = 0;
                    } else {
                        rowEndIndex = rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
                    }
                    // 满足条件：当前列是汇总列，或者与汇总列存在交叉关系
                    boolean summary = reportCalcVal.isSummary();
                    if (!summary) {
                        // 当前存在汇总行/列的交叉，则应该设置为汇总列，由于汇总自动生成，不支持编辑
                        for (ReportCalcVal calcVal : summaryColList) {
                            // isCross, asked with DimLocation.COL, decides whether the summary
                            // header covers this column position; one match is enough.
                            if (calcVal.isCross(reportCalcVal.getCol(), reportCalcVal.getRow(), DimLocation.COL)) {
                                summary = true;
                                break;
                            }
                        }
                    }

                    boolean remark = reportCalcVal.isRemarkCell();
                    // Rows run from just below the column headers down to the last row-header row.
                    for (int rowIndex = rowStartIndex + 1; rowIndex <= rowEndIndex; rowIndex++) {
                        // 当前行是否是汇总行
                        int finalRowIndex = rowIndex;
                        List<ReportCalcVal> currRowDim = rowDimValList.stream().filter(item -> item.getRow() == finalRowIndex).collect(Collectors.toList());
                        // A row counts as a summary row when any row header on exactly that row is
                        // flagged summary.
                        boolean rowSummary = currRowDim.stream().filter(item -> item.isSummary()).findFirst().isPresent();

                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        reportCalcValNew.setCol(reportCalcVal.getCol());
                        reportCalcValNew.setRow(rowIndex);
                        reportCalcValNew.setRowSpan(1);
                        reportCalcValNew.setColSpan(1);
                        reportCalcValNew.setMetric(reportCalcVal.isMetric());
                        reportCalcValNew.setReferenceCell(reportCalcVal.isReferenceCell());
                        // 备注区域不算数据区域
                        if (!remark) {
                            reportCalcValNew.setDataCell(true);
                        } else {
                            reportValueType.setReportCellType(ReportCellType.TEXT);
                        }
                        reportCalcValNew.setRemarkCell(remark);
                        // 备注区域汇总判断依赖于汇总行
                        reportCalcValNew.setSummary(summary || (rowSummary && !remark));
                        reportCalcValNew.setValueType(reportValueType);
                        // Summary and reference cells remain disabled.
                        if (!reportCalcValNew.isSummary() && !reportCalcValNew.isReferenceCell()) {
                            reportCalcValNew.setEnable(true);
                        }
                        // Metric columns other than the plan-amount metric are read-only; this
                        // overrides the enable set just above.
                        if (reportCalcVal.isMetric() && !reportCalcVal.getValue().equals(TemplateMetricType.PLANAMT.getCode())) {
                            reportCalcValNew.setEnable(false);
                        }
                        // 当前行的维度，过滤对应的科目信息进行排除，主要是含有公式，汇总行、明细行
                        List<Object> currDataRowDimList = rowDimValList.stream()
                                .filter(item -> item.isCross(reportCalcVal.getCol(), finalRowIndex, DimLocation.ROW))
                                .map(ReportCalcVal::getValue).collect(Collectors.toList());
                        // Example: if the row headers crossing this cell include an account whose
                        // setting is FORMULA, the cell is disabled even though it is a data cell;
                        // remark columns keep their earlier state.
                        Optional<TemplateAccountSetting> first = unEnableAccounts.stream().filter(item -> currDataRowDimList.contains(item.getAccountMemId())).findFirst();
                        if (first.isPresent() && !reportCalcVal.isRemarkCell()) {
                            reportCalcValNew.setEnable(false);
                        }
                        dataValList.add(reportCalcValNew);
                    }
                }
            }
        }
        // Replaces the page's data list with the cells built here, in column-then-row order.
        reportCalcModel.setDataValList(dataValList);
    }
}
