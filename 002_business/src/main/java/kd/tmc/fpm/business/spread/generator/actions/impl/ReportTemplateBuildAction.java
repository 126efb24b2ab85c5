/*
 * Lays out a fund-plan report template as positioned cells: column and row header cells, metric
 * header cells, reference-period header cells and an empty grid of data cells, all stored as
 * ReportCalcVal lists in a ReportCalcModel attached to the ReportModel. execute runs three steps
 * in a fixed order: initReportTemplateModel builds the headers (through the recursive
 * buildReportDimTree for fixed templates, as one flat header row for detail templates),
 * initReferencePeriod inserts reference columns and shifts the existing column cells, and
 * initEmptyData fills the data area and then offsets every region so column headers sit right of
 * the row headers and row headers sit below the column headers. The constructor prepares state
 * that every step reads: a member lookup by id, the period dimension, the detail period type and
 * the dimension types that get a display level. Each step rewrites the row and column numbers of
 * cells made by earlier steps in place, so the steps cannot be reordered.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTree;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板创建
 */
public class ReportTemplateBuildAction implements IReportDataProcessAction {

    private Log logger = LogFactory.getLog(ReportTemplateBuildAction.class);

    /**资金计划体系*/
    private FundPlanSystem system;

    /**
     * Source of the template and report period type that drive the layout; reference columns are
     * built only when it is a Report.
     */
    private ReportDataSource report;

    /**
     * Members of every main dimension keyed by id; on a duplicate id the first member is kept.
     * buildReportDimTree drops member ids that are not found here.
     */
    private Map<Object, DimMember> dimMemberMap;

    /**
     * Main period dimension of the system; its id is how period cells are recognised among the
     * column cells.
     */
    private Dimension periodDimension;

    /**报表期间类型是否有明细期间*/
    private boolean hasDetailPeriod;

    /**明细期间的期间级次*/
    private PeriodType detailPeriodType;

    /**
     * Dimension types whose header cells get a display level relative to the shallowest member
     * shown, set in buildReportDimTree.
     */
    private List<DimensionType> needLevelShowDimList;


    /**
     * Uses the caller's list of dimension types that show member levels.
     */
    public ReportTemplateBuildAction(FundPlanSystem system, ReportDataSource report, List<DimensionType> needLevelShowDimList) {
        constrMethod(system, report, needLevelShowDimList);
    }

    /**
     * Default: only the subjects dimension shows member levels.
     */
    public ReportTemplateBuildAction(FundPlanSystem system, ReportDataSource report) {
        List<DimensionType> levelShowList = new ArrayList<>(1);
        levelShowList.add(DimensionType.SUBJECTS);
        constrMethod(system, report, levelShowList);
    }

    /**
     * Shared constructor body. It must run before execute, because every build step reads the
     * fields set here.
     */
    private void constrMethod(FundPlanSystem system, ReportDataSource report, List<DimensionType> needLevelShowDimList) {
        this.system = system;
        this.report = report;
        this.needLevelShowDimList =needLevelShowDimList;
        // Flattens the members of all main dimensions into one id map; the merge function keeps
        // the first member so duplicate ids do not throw.
        this.dimMemberMap = this.system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        // 期间维度
        this.periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // A null detail period type means the report period has no finer periods, and
        // buildReportDimTree then never expands period members.
        this.detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        this.hasDetailPeriod = detailPeriodType != null;
    }

    /**
     * Order matters: headers first, then reference columns that shift those headers, then the data
     * grid, whose width is read from the final column positions.
     */
    @Override
    public void execute(ReportModel reportModel) {
        initReportTemplateModel(reportModel);
        // Reads and mutates the column cells built just above, so it cannot run before
        // initReportTemplateModel.
        initReferencePeriod(reportModel);
        // 初始化空数据区域
        initEmptyData(reportModel.getTemplateModel());
    }

    /**
     * 添加引用期间（示例：固定模板 引用年度报表的数据，则模板所有数据列前添加年度报表的年引用数据）
     * 固定模板多出的数据（1个引用期间-1个期间成员-n*引用点）
     * @param reportModel
     */
    private void initReferencePeriod(ReportModel reportModel) {
        // Only a Report carries a reference period; any other data source keeps the template
        // layout unchanged.
        if(!(report instanceof Report)){
            return;
        }
        Report currReport = (Report) report;
        // 引用期间类型
        ReportPeriodType referencePeriodType = currReport.getReferencePeriodType();
        // 引用期间成员
        PeriodMember referencePeriodMember = currReport.getReferencePeriodMember();
        ReportTemplate template = currReport.getTemplate();
        // Detail templates and reports without a reference period type or member get no reference
        // columns.
        if(referencePeriodType == null || referencePeriodMember == null
                || template.getTemplateType() == TemplateType.DETAIL){
            return;
        }
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        List<ReportCalcVal> colDimValList = templateModel.getColDimValList();
        List<TemplateDim> colDimList = template.getColDimList();
        // 期间列的相关信息
        TemplateDim templateDim = colDimList.stream().filter(item-> item.getDimType() == DimensionType.PERIOD).findFirst().get();
        // 引用期间插入的起始列号集合
        List<Integer> periodReColIndexList = new ArrayList<>(16);
        // 期间列的级次
        int templateDimLevel = templateDim.getLevel();
        // 期间维度列表
        List<ReportCalcVal> periodColDimList = colDimValList.stream().filter(item -> periodDimension.getId().equals(item.getDimensionId())).collect(Collectors.toList());
        // 期间维度列表在页面上的最小行号
        Integer periodColMinRow = periodColDimList.stream().map(ReportCalcVal::getRow).min(Integer::compareTo).get();
        // 期间维度列表在页面上的最大行号
        Integer periodColMaxRow = periodColDimList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // Leftmost period column, used as the single insertion point when the period is the
        // outermost column dimension.
        Integer periodColMinCol = periodColDimList.stream().map(ReportCalcVal::getCol).min(Integer::compareTo).get();
        // 期间为第一级列维时取期间的最小列，否则取期间上一行各维度单元格所在列
        int lastLevel = templateDimLevel - 1;
        // Level 1 means no dimension sits above the period, so one group is inserted before all
        // period columns. Otherwise one group goes before each dimension cell in the row just
        // above the period rows, e.g. parent cells at columns 0 and 4 give insertion points [0,
        // 4].
        if(lastLevel == 0){
            periodReColIndexList.add(periodColMinCol);
        }else {
            List<ReportCalcVal> periodLastColDimList = colDimValList.stream().filter(item -> item.getRow() == periodColMinRow - 1 && item.getDimensionId() != null).collect(Collectors.toList());
            periodReColIndexList.addAll(periodLastColDimList.stream().map(ReportCalcVal::getCol).sorted(Integer::compareTo).collect(Collectors.toList()));
        }
        // 期间维度的下一个级次的维度所有成员id
        Optional<TemplateDim> periodNextColDimOptional = colDimList.stream().filter(item -> item.getLevel() > templateDimLevel).findFirst();
        TemplateDim periodNextColDim = null;
        List<Long> periodNextDimMemberId = null;
        if(periodNextColDimOptional.isPresent()){
            periodNextColDim = periodNextColDimOptional.get();
            periodNextDimMemberId = periodNextColDim.getMemberScope();
        }
        // Zero when no dimension follows the period; the shift loop below then moves data columns
        // by one group width.
        int periodNextDimMemberSize = periodNextDimMemberId == null ? 0 : periodNextDimMemberId.size();
        List<TemplateReportType> reportTypeList = template.getReportTypeList();
        // Precondition: the template has a report type whose id matches the report's period type;
        // get() throws otherwise.
        TemplateReportType templateReportType = reportTypeList.stream().filter(item -> item.getReportTypeId().equals(report.getReportPeriodType().getReportPeriodId())).findFirst().get();
        //获取引用点
        List<TemplateReferencePosType> referencePosTypeS = templateReportType.getReferencePosTypeS();
        // One text value type object is shared by every reference cell built below.
        ReportValueType reportValueType = new ReportValueType();
        reportValueType.setReportCellType(ReportCellType.TEXT);
        // 所有新增的引用期间的列数据
        List<ReportCalcVal> referenceValList = new ArrayList<>(16);
        // Group width in columns; with two reference points each group adds two columns.
        int posTypeSize = referencePosTypeS.size();
        // 每个起始列构建一组引用期间单元格
        for (int k = 0; k < periodReColIndexList.size(); k++) {
            Integer startCol = periodReColIndexList.get(k);
            // 构建期间引用值
            ReportCalcVal reportCalcVal = new ReportCalcVal();
            // Reference period cell at the start of group k, on the first period row.
            reportCalcVal.setCol(startCol + k * posTypeSize);
            reportCalcVal.setRow(periodColMinRow);
            reportCalcVal.setDimensionId(periodDimension.getId());
            reportCalcVal.setValue(referencePeriodMember.getId());
            reportCalcVal.setDisplayVal(referencePeriodMember.getName());
            reportCalcVal.setValueType(reportValueType);
            // Spans every period header row, e.g. period rows 1 to 2 give a row span of 2.
            reportCalcVal.setRowSpan(periodColMaxRow - periodColMinRow + 1);
            reportCalcVal.setReferenceCell(true);
            // When a next-level dimension exists, the period cell covers one group width per
            // member of that dimension.
            if(periodNextDimMemberId != null){
                reportCalcVal.setColSpan(posTypeSize * periodNextDimMemberId.size());
            }else {
                reportCalcVal.setColSpan(posTypeSize);
            }
            referenceValList.add(reportCalcVal);
            // 期间之后还有下一级列维，则按其成员逐个构建
            if(periodNextColDim != null && periodNextDimMemberId != null){
                for (int i = 0; i < periodNextDimMemberId.size(); i++) {
                    Long memberId = periodNextDimMemberId.get(i);
                    DimMember dimMember = dimMemberMap.get(memberId);
                    ReportCalcVal periodNextCalcVal = new ReportCalcVal();
                    periodNextCalcVal.setCol(startCol + k * posTypeSize + i * posTypeSize);
                    // Placed on the row after the reference period cell's last row as given by
                    // getEndRow.
                    periodNextCalcVal.setRow(reportCalcVal.getEndRow() + 1);
                    periodNextCalcVal.setRowSpan(1);
                    // Each member header covers one column per reference point.
                    periodNextCalcVal.setColSpan(posTypeSize);
                    periodNextCalcVal.setDimensionId(periodNextColDim.getDimensionId());
                    periodNextCalcVal.setDimensionName(periodNextColDim.getDimensionName());
                    periodNextCalcVal.setValue(memberId);
                    // Member name comes from the member map built in the constructor.
                    periodNextCalcVal.setDisplayVal(dimMember.getName());
                    periodNextCalcVal.setValueType(reportValueType);
                    periodNextCalcVal.setReferenceCell(true);
                    referenceValList.add(periodNextCalcVal);
                    // 构造引用点数据
                    for (int j = 0; j < posTypeSize; j++) {
                        TemplateReferencePosType referencePosType = referencePosTypeS.get(j);
                        ReportCalcVal posCalcVal = new ReportCalcVal();
                        // Reference point cells go one row below their member header.
                        posCalcVal.setRow(periodNextCalcVal.getEndRow() + 1);
                        // Member i takes posTypeSize columns, and point j sits at offset
                        // i*posTypeSize + j from the group start. With 2 points, member 1 point 0
                        // is at the group start + 2.
                        posCalcVal.setCol(startCol + k * posTypeSize + (i * posTypeSize + j));
                        posCalcVal.setRowSpan(1);
                        posCalcVal.setColSpan(1);
                        posCalcVal.setValue(referencePosType.getNumber());
                        posCalcVal.setDisplayVal(referencePosType.getName());
                        posCalcVal.setValueType(reportValueType);
                        posCalcVal.setReferenceCell(true);
                        referenceValList.add(posCalcVal);
                    }
                }
            }else {
                // 构造引用点数据
                for (int j = 0; j < posTypeSize; j++) {
                    TemplateReferencePosType referencePosType = referencePosTypeS.get(j);
                    ReportCalcVal posCalcVal = new ReportCalcVal();
                    posCalcVal.setRow(reportCalcVal.getEndRow() + 1);
                    // Point j of group k, e.g. insertion point 4, k = 1, two points: columns 6 and
                    // 7.
                    posCalcVal.setCol(startCol + j + k * posTypeSize);
                    posCalcVal.setRowSpan(1);
                    posCalcVal.setColSpan(1);
                    posCalcVal.setValue(referencePosType.getNumber());
                    posCalcVal.setDisplayVal(referencePosType.getName());
                    posCalcVal.setValueType(reportValueType);
                    posCalcVal.setReferenceCell(true);
                    referenceValList.add(posCalcVal);
                }
            }
        }
        // Walks insertion points from right to left and shifts every cell at or right of each
        // point, so a cell right of several points is shifted once per point. With points [0, 4],
        // two reference points and no next dimension, a period-row cell at 4 moves to 6 and then
        // to 8, which leaves columns 6 and 7 free for group 1, while cells at 0 to 3 move to 2 to
        // 5.
        for (int i = periodReColIndexList.size() - 1; i >= 0; i--) {
            // Effectively final copy of the loop index so the lambda below can read it.
            Integer currIndex = i;
            // 当前引用期间插入的起始列
            Integer startCol = periodReColIndexList.get(i);
            // 大于当前列的数据列全部右移
            colDimValList.stream().filter(item-> item.getCol() >= startCol).forEach(item -> {
                // 期间行以上的单元格按序号累计右移
                if(item.getRow() < periodColMinRow){
                    // Cells above the period rows move by index times group width, so at point 0
                    // they do not move at all; together with the widening below, a parent cell at
                    // column 4 ends at 6 and a parent at column 0 stays at 0.
                    item.setCol(item.getCol() + currIndex * posTypeSize);
                }else {
                    if(periodNextDimMemberSize == 0){
                        // Period-row and lower cells move by one full group width.
                        item.setCol(item.getCol() + posTypeSize);
                    }else {
                        // Group width is multiplied by the next dimension's member count, matching
                        // the colSpan given to the reference period cell.
                        item.setCol(item.getCol() + posTypeSize * periodNextDimMemberSize);
                    }
                }
            });
        }
        // 期间行以上的维度单元格宽度增加
        colDimValList.stream().filter(item -> item.getCol() >= periodReColIndexList.get(0) && item.getRow() < periodColMinRow && item.getDimensionId() != null)
                .forEach(item -> item.setColSpan(item.getColSpan() + posTypeSize));
        // 期间行以上的无维度单元格右移
        colDimValList.stream().filter(item -> item.getCol() >= periodReColIndexList.get(0) && item.getRow() < periodColMinRow && item.getDimensionId() == null)
                .forEach(item -> item.setCol(item.getCol() + posTypeSize));
        // New reference cells are appended only after the shifting, so the shift loops never move
        // them.
        colDimValList.addAll(referenceValList);
    }

    /**
     * 列维单元格按行维所占列数右移，行维单元格按列维所占行数下移，数据区域同时偏移
     * @param templateModel
     */
    private void fixRowColOffSet(ReportCalcModel templateModel) {
        List<ReportCalcVal> rowDimList = templateModel.getRowDimValList();
        List<ReportCalcVal> colDimList = templateModel.getColDimValList();
        List<ReportCalcVal> dataDimList = templateModel.getDataValList();
        // Number of row-header columns: max column + 1, and 0 when there are no row cells because
        // of orElse(-1). Row cells in columns 0 and 1 give 2.
        int maxRowLevel = rowDimList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(-1) + 1;
        // Number of column-header rows, derived the same way from the column cells' rows.
        int maxColLevel = colDimList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(-1) + 1;
        // Column headers move right past the row-header columns.
        if(maxRowLevel != 0){
            for (ReportCalcVal col : colDimList) {
                col.setCol(col.getCol() + maxRowLevel);
            }
        }
        // Row headers move down below the column-header rows.
        if(maxColLevel != 0){
            for (ReportCalcVal row : rowDimList) {
                row.setRow(row.getRow() + maxColLevel);
            }
        }
        // 有行维或列维占位，则数据区域整体偏移
        if(maxRowLevel != 0 || maxColLevel != 0){
            for (ReportCalcVal val : dataDimList) {
                if(maxRowLevel != 0){
                    val.setCol(val.getCol() + maxRowLevel);
                }
                if(maxColLevel != 0){
                    val.setRow(val.getRow() + maxColLevel);
                }
            }
        }
    }

    /**
     * 初始化,构建 行列、数据区 集合
     * @param reportModel
     */
    private void initReportTemplateModel(ReportModel reportModel) {
        // A fresh model replaces any previous template model on the ReportModel before headers are
        // built into it.
        ReportCalcModel templateModel = new ReportCalcModel();
        reportModel.setTemplateModel(templateModel);
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> pageDimList = template.getPageDimList();
        // Precondition: the template has at least one page dimension.
        if(pageDimList.size() == 0){
            throw new KDBizException(String.format(ResManager.loadKDString("模板【%s】无页面维信息, 请检查",
                    "ReportDataManagerFactory_0", "tmc-fpm-business"), template.getNumber()));
        }
        List<TemplateDim> colDimList = template.getColDimList();
        // A null column dimension list is rejected with a business exception naming the template
        // number.
        if(colDimList == null){
            throw new KDBizException(String.format(ResManager.loadKDString("模板【%s】列维信息配置错误：列维信息缺失, 请检查",
                    "ReportDataManagerFactory_2", "tmc-fpm-business"), template.getNumber()));
        }
        // Fixed templates get tree-built column headers plus metric headers, then row headers;
        // detail templates get only a flat column header row.
        if(template.getTemplateType() == TemplateType.FIXED){
            List<ReportCalcVal> colList = buildRowColDimValList(colDimList, DimLocation.COL);
            templateModel.setColDimValList(colList);
            // 构建指标列数据集合
            List<ReportCalcVal> metricValList = buildMetricValList(template.getMetrics(), colList, template.getColDimList());
            if(CollectionUtils.isNotEmpty(metricValList)){
                colList.addAll(metricValList);
            }
            // Row dimensions are checked only here, because detail templates have no row headers.
            List<TemplateDim> rowDimList = template.getRowDimList();
            if(rowDimList == null){
                throw new KDBizException(String.format(ResManager.loadKDString("模板【%s】行维信息配置错误：行维信息缺失, 请检查",
                        "ReportDataManagerFactory_3", "tmc-fpm-business"), template.getNumber()));
            }
            logger.info(String.format("TemplateDim 行维度数据： %s", LoggerPrintHelper.printCollectionLogger(rowDimList)));
            // Row headers come from the same tree builder as columns, with rows and columns
            // swapped by the location argument.
            List<ReportCalcVal> rowList = buildRowColDimValList(rowDimList, DimLocation.ROW);
            logger.info(String.format("build 行维数据： %s, %s", rowList.size(), LoggerPrintHelper.printCollectionLogger(rowList)));
            templateModel.setRowDimValList(rowList);
        }else {
            // Detail templates keep one header row and no row headers; initEmptyData then sizes
            // their rows from the template's max line count.
            List<ReportCalcVal> colList = buildDetailColDimValList(colDimList);
            templateModel.setColDimValList(colList);
            // An empty list rather than null, so later steps can stream over the row cells and
            // find none.
            templateModel.setRowDimValList(Collections.emptyList());
        }
    }

    /**
     * 构建指标列数据集合，并调整原有列维单元格的位置和合并范围
     */
    private List<ReportCalcVal> buildMetricValList(List<TemplateMetric> metricList, List<ReportCalcVal> colDimValList, List<TemplateDim> colDimList) {
        // 列维是否包含小计
        boolean includeSum = colDimList.stream().anyMatch(TemplateDim::isIncludeSum);
        // Stays empty when there are no metrics, and the column cells are then left as they are.
        List<ReportCalcVal> metricValList = new ArrayList<>(16);
        // 最大级次的列维及其单元格
        TemplateDim templateDim = colDimList.stream().max(Comparator.comparingInt(TemplateDim::getLevel)).get();
        // Cells of the deepest column dimension; together with subtotal cells they are the anchors
        // under which metric cells are placed.
        List<ReportCalcVal> maxLevelCalcList = colDimValList.stream().filter(item -> templateDim.getDimensionId().equals(item.getDimensionId())).collect(Collectors.toList());
        // 包含小计时取小计单元格的最小行号，否则为-1
        Integer summaryColMinRow = includeSum ? colDimValList.stream().filter(ReportCalcVal::isSummary).map(ReportCalcVal::getRow).min(Integer::compareTo).get() : -1;
        // 最大级次列维单元格的最大行号
        Integer maxLevelDimMaxRow = maxLevelCalcList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        // 最大级次列维单元格的最大列号
        Integer maxLevelDimMaxCol = maxLevelCalcList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();
        // 指标所挂靠的最大级次列维单元格（含小计）
        List<ReportCalcVal> maxRowCalcList = maxLevelCalcList.stream().filter(item -> (item.getRow() == maxLevelDimMaxRow || item.isSummary()) ).sorted(Comparator.comparingInt(ReportCalcVal::getCol)).collect(Collectors.toList());
        // 最大列号之外的非小计单元格
        List<ReportCalcVal> outMaxLevelDataList = colDimValList.stream().filter(item -> item.getCol() > maxLevelDimMaxCol && !item.isSummary()).collect(Collectors.toList());
        // Everything below assumes at least one metric, since each anchor is widened by metric
        // count minus one.
        if(CollectionUtils.isNotEmpty(metricList)){
            // One text value type object is shared by every metric cell.
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            // 每个挂靠单元格下构建指标单元格
            for (int i = 0; i < maxRowCalcList.size(); i++) {
                // Anchors are sorted by column, so the index i counts the anchors to the left of
                // this one.
                ReportCalcVal reportCalcVal = maxRowCalcList.get(i);
                // One metric cell per metric under each anchor.
                for (int j = 0; j < metricList.size(); j++) {
                    TemplateMetric templateMetric = metricList.get(j);
                    ReportCalcVal metricCalcVal = new ReportCalcVal();
                    // Anchor column plus the extra columns of earlier anchors, each widened by
                    // (metrics - 1), plus j. With anchors at 0, 1 and 2 and two metrics, anchor
                    // 1's metric cells land at columns 2 and 3.
                    metricCalcVal.setCol(reportCalcVal.getCol() + i * (metricList.size() - 1) + j);
                    // One row below the anchor's last row.
                    metricCalcVal.setRow(reportCalcVal.getEndRow() + 1);
                    // The metric id is stored as the dimension id of the metric cell.
                    metricCalcVal.setDimensionId(templateMetric.getId());
                    metricCalcVal.setValue(templateMetric.getMetricType().getCode());
                    metricCalcVal.setDisplayVal(templateMetric.getMetricType().getName());
                    metricCalcVal.setValueType(reportValueType);
                    metricCalcVal.setColSpan(1);
                    metricCalcVal.setRowSpan(1);
                    // Flags the cell as a metric header so it can be told apart from dimension
                    // cells.
                    metricCalcVal.setMetric(true);
                    metricValList.add(metricCalcVal);
                }
            }
            // 上层列维单元格右移并扩大合并范围
            for (int i = 0; i < maxLevelDimMaxRow; i++) {
                // Effectively final copy of the row index for the filter lambda below.
                int currRow = i;
                // 在当前行结束的单元格
                List<ReportCalcVal> currRowList = colDimValList.stream().filter(item -> item.getEndRow() == currRow && item.getCol() <= maxLevelDimMaxCol)
                        .sorted(Comparator.comparingInt(ReportCalcVal::getCol)).collect(Collectors.toList());
                // Cells ending in this row, left to right; each is moved by its position j in the
                // row and widened by the metric columns of the anchors it covers.
                for (int j = 0; j < currRowList.size(); j++) {
                    // The anchor count covered by this cell is found from its column range, using
                    // anchor positions that are not yet shifted.
                    ReportCalcVal reportCalcVal = currRowList.get(j);
                    // 当前单元格覆盖的挂靠单元格数量
                    int maxLevelSize = maxRowCalcList.stream().filter(item -> item.getCol() >= reportCalcVal.getCol() && item.getCol() <= reportCalcVal.getEndCol()).collect(Collectors.toList()).size();
                    // 小计所在行的非首个单元格多右移一组
                    if(includeSum && summaryColMinRow == reportCalcVal.getRow() && j != 0){
                        // E.g. j = 1, covering 2 anchors, 3 metrics: shift 1 × (3 × 2) = 6
                        // columns, where the non-subtotal branch would give 4.
                        reportCalcVal.setCol(reportCalcVal.getCol() + j * ((maxLevelSize + 1) * (metricList.size()- 1)));
                    }else {
                        // E.g. j = 1, covering 2 anchors, 2 metrics: shift 1 × (2 × 1) = 2
                        // columns.
                        reportCalcVal.setCol(reportCalcVal.getCol() + j * (maxLevelSize * (metricList.size()- 1)));
                    }
                    // 合并列数增加覆盖的指标列数
                    reportCalcVal.setColSpan(reportCalcVal.getColSpan() +  maxLevelSize * (metricList.size()- 1));
                }
            }

            // 挂靠单元格右移，并各自扩展为指标数量的列宽
            for (int i = 0; i < maxRowCalcList.size(); i++) {
                // Anchors shift last, because the loop above measured coverage using their
                // original columns. Anchors at 0, 1 and 2 with two metrics move to 0, 2 and 4 and
                // each spans 2 columns.
                ReportCalcVal reportCalcVal = maxRowCalcList.get(i);
                // 每一个数据需要右推的列数（指标数量 - 1）
                reportCalcVal.setCol(reportCalcVal.getCol() + i *  (metricList.size()- 1));
                // Widened so the anchor covers all of its metric cells.
                reportCalcVal.setColSpan(reportCalcVal.getColSpan() +  metricList.size() - 1);
            }

            // 最大列号之外的单元格右移新增的指标列数
            for (ReportCalcVal reportCalcVal : outMaxLevelDataList) {
                // Moves by anchors × (metrics - 1): with 3 anchors and 2 metrics, 6 metric cells -
                // 6/2 = 3 extra columns.
                reportCalcVal.setCol(reportCalcVal.getCol() + metricValList.size() - metricValList.size() / metricList.size());
            }
            // 跨越最大行的单元格行合并数加一
            outMaxLevelDataList.stream().filter(item -> item.isCross(item.getCol(), maxLevelDimMaxRow, DimLocation.ROW))
                    .forEach(item -> item.setRowSpan(item.getRowSpan() + 1));
        }
        // The caller appends these cells to the column list.
        return metricValList;
    }

    /**
     * 构建明细模板列维数据，仅允许一个维度平铺展开
     * @param dimList
     * @return
     */
    private List<ReportCalcVal> buildDetailColDimValList(List<TemplateDim> dimList) {
        // Cells are laid out left to right from column 0, with titles in row 0.
        List<ReportCalcVal> colList = new ArrayList<>();
        // 当前列游标
        int col = 0;
        // 需展开维度id
        Long expandedDimensionId = null;
        // Uses all dimensions of the system, not just the main ones, to look up the must-input
        // flag.
        List<Dimension> systemDimList = system.getDimList();
        // Collectors.toMap throws IllegalStateException if two system dimensions share an id.
        Map<Long, Dimension> systemDimMap = systemDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Dimensions are laid out in template list order.
        for (TemplateDim currDim : dimList) {
            // Dimensions flagged by isViDim get no column at all.
            if(currDim.isViDim()){
                continue;
            }
            // Only one dimension may be expanded into member columns; a second one raises a
            // business exception.
            if(currDim.isExpand()){
                if(expandedDimensionId != null){
                    throw new KDBizException(String.format(ResManager.loadKDString("模板【%s】列维信息配置错误：仅允许一个列成员平铺展开, 请检查",
                            "ReportDataManagerFactory_4", "tmc-fpm-business"), report.getTemplate().getNumber()));
                }
                // The system dimension is looked up by the template dimension's id to read its
                // must-input flag.
                Dimension dimension = systemDimMap.get(currDim.getDimensionId());
                expandedDimensionId = currDim.getDimensionId();
                ReportCalcValTree colRoot = new ReportCalcValTree();
                // Builds the member cells from row 1 starting at the current column cursor, under
                // the dimension title in row 0; childCnt is the number of leaf columns the members
                // occupy.
                int childCnt = buildReportDimTree(Collections.singletonList(currDim), 0, 1, colRoot, null, DimLocation.COL, col);
                // 获取当前维度所有列
                List<ReportCalcVal> currColList = colRoot.getAllChildren().stream().map(ReportCalcValTree::getCalcVal).collect(Collectors.toList());
                colList.addAll(currColList);
                // Title cell in row 0 spanning all of the expanded dimension's member columns.
                ReportCalcVal val = new ReportCalcVal();
                val.setDimensionName(currDim.getDimensionName());
                val.setDimensionId(currDim.getDimensionId());
                val.setDisplayVal(currDim.getDimensionName());
                // Must-input dimensions are marked for display as must-record.
                if(dimension.isMustInput()){
                    val.setDisplayType(DisplayTypeEnum.MUSTRECORD);
                }
                val.setRow(0);
                val.setRowSpan(1);
                val.setCol(col);
                val.setColSpan(childCnt);
                ReportValueType reportValueType = new ReportValueType();
                reportValueType.setReportCellType(ReportCellType.TEXT);
                val.setValueType(reportValueType);
                colList.add(val);
                // The cursor moves past every member column of the expanded dimension.
                col += childCnt;
            }else {
                // Non-expanded dimensions take one column each, and only when visible.
                if(currDim.isVisible()){
                    Dimension dimension = systemDimMap.get(currDim.getDimensionId());
                    ReportCalcVal val = new ReportCalcVal();
                    val.setDimensionName(currDim.getDimensionName());
                    val.setDimensionId(currDim.getDimensionId());
                    val.setDisplayVal(currDim.getDimensionName());
                    if(dimension.isMustInput()){
                        val.setDisplayType(DisplayTypeEnum.MUSTRECORD);
                    }
                    val.setRow(0);
                    val.setRowSpan(1);
                    val.setCol(col);
                    val.setColSpan(1);
                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.TEXT);
                    val.setValueType(reportValueType);
                    colList.add(val);
                    // One column per visible non-expanded dimension.
                    col ++;
                }
            }
        }
        // 平铺成员列, 其他列均拉长
        if(expandedDimensionId != null){
            // Deepest row among all cells; orElse(1) only applies when there are no cells.
            int maxRow = colList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(1);
            for (ReportCalcVal colVal : colList) {
                if(!expandedDimensionId.equals(colVal.getDimensionId())){
                    // Cells of other dimensions stretch from row 0 down to that row, e.g. members
                    // in row 1 give those titles a row span of 2.
                    colVal.setRowSpan(maxRow + 1);
                }
            }
        }
        // Row numbers here start at 0; fixRowColOffSet later moves them past any row headers.
        return colList;
    }

    /**
     * 构建行维或列维数据
     */
    private List<ReportCalcVal> buildRowColDimValList(List<TemplateDim> dimList, DimLocation location) {
        // Collects the header cells for one side (rows or columns) of a fixed template.
        List<ReportCalcVal> colList = new ArrayList<>(10);
        // 开始构建行列
        ReportCalcValTree colRoot = new ReportCalcValTree();
        // 排除备注类型的明细维度
        List<TemplateDim> finalDimList = dimList.stream().filter(item->DetailDimType.REMARK != (item.getDetailDimType())).collect(Collectors.toList());
        // Dimensions of the remark detail type get no header of their own; a remark column is
        // added below instead when the template asks for it.
        logger.info(String.format("finalDimList：%s", LoggerPrintHelper.printCollectionLogger(finalDimList)));
        // Starts at depth 0 and position 0; the cells end up as children of colRoot.
        buildReportDimTree(finalDimList, 0, 0, colRoot, null, location, 0);
        ReportTemplate template = report.getTemplate();
        // A remark column exists only on the column side and only when the template makes remarks
        // visible.
        if(template.isRemarkVisible() && location == DimLocation.COL){
            Integer maxCol = 0;
            Integer maxRow = 0;
            // With no header cells, the remark column is placed at column 1 and spans one row.
            if(CollectionUtils.isNotEmpty(colRoot.getAllChildren())){
                // Rightmost column and deepest row among the cells built so far.
                maxCol = colRoot.getAllChildren().stream().map(ReportCalcValTree::getCol).max(Integer::compareTo).get();
                maxRow = colRoot.getAllChildren().stream().map(ReportCalcValTree::getRow).max(Integer::compareTo).get();
            }
            ReportCalcValTree remarkValTree = new ReportCalcValTree();
            remarkValTree.setDimensionName(template.getRemarkName());
            remarkValTree.setDisplayVal(template.getRemarkName());
            remarkValTree.setRemark(true);
            remarkValTree.setRow(0);
            // The remark header sits right of every other column.
            remarkValTree.setCol(maxCol + 1);
            // Spans every header row so it lines up with the full header height.
            remarkValTree.setRowSpan(maxRow + 1);
            remarkValTree.setColSpan(1);
            // Added as a child of the root so that getAllChildren below includes it.
            colRoot.getChildren().add(remarkValTree);
        }
        // Converts every tree node into its ReportCalcVal cell.
        List<ReportCalcVal> currColList = colRoot.getAllChildren().stream().map(ReportCalcValTree::getCalcVal).collect(Collectors.toList());
        colList.addAll(currColList);
        return colList;
    }

    /**
     * 开始递归构建行列数据
     * 由外层向内层递归
     *
     * @param dimList
     *            模板行列维度列表，层级排布
     * @param index
     *            当前递归维度索引
     * @param height
     *            当前列起始高度，即 模板中第i行
     * @param parent
     *            上一行列数据对象（单个）
     * @param memberIdList
     *            子维度成员，为空时取模板维度的成员范围
     * @param location
     *            构建类型(行维区域/列维区域)
     * @param rowCol
     *            起始行/列（行：构建行维时，该行起始行；   列：构建列维时，该列的起始列）
     * @return 当前列占的格子数
     */
    private int buildReportDimTree(List<TemplateDim> dimList, int index, int height, ReportCalcValTree parent,
                                   List<Long> memberIdList, DimLocation location, int rowCol) {
        // Writes the full dimension list to the log on every recursive call.
        logger.info(String.format("dimList：%s", LoggerPrintHelper.printCollectionLogger(dimList)));
        // Past the last dimension: a leaf, counted as one cell.
        if (index > dimList.size() - 1) {
            return 1;
        }
        // 叶子总数
        int leafCnt = 0;
        // 当前维度
        TemplateDim currDim = dimList.get(index);
        logger.info(String.format("currDim：%s", currDim.toString()));
        // A null list means use the template's member scope; period expansion passes explicit
        // detail period ids instead.
        if (memberIdList == null) {
            memberIdList = currDim.getMemberScope();
        }
        logger.info(String.format("memberIdList：%s", memberIdList));
        // Ids missing from the member map are dropped, and members are ordered by long number.
        List<DimMember> dimMemberList = memberIdList.stream().map(dimMemberMap::get)
                .filter(Objects::nonNull).sorted(Comparator.comparing(DimMember::getLongNumber))
                .collect(Collectors.toList());
        boolean includeSum = currDim.isIncludeSum();
        // 模板中最大深度
        Integer maxLevel = dimList.stream().map(item->item.getLevel()).max(Integer::compareTo).get();
        // 包含小计且不是最内层维度时追加小计成员
        if (includeSum && currDim.getLevel() < maxLevel) {
            // Subtotal placeholder member with no id; the null id is what marks it as a subtotal
            // below.
            DimMember dimMember = new DimMember();
            dimMember.setName("小计");
            dimMemberList.add(dimMember);
        }
        // 是否是报表期间成员，用于鉴定是否继续扩展明细期间成员
        boolean isReportPeriodMember = false;
        // Smallest member level, used as the base of the display level. get() throws if no members
        // remain.
        Integer dimMemberMinLevel = dimMemberList.stream().map(DimMember::getLevel).min(Integer::compareTo).get();
        // Sibling cells of this level; they replace the parent's children at the end.
        List<ReportCalcValTree> childList = new ArrayList<>(dimMemberList.size());
        ReportCalcValTree valTree = null;
        for (DimMember dimMember: dimMemberList) {
            // One tree node per member; its position is set after its children are built.
            valTree = new ReportCalcValTree();
            valTree.setDimensionName(currDim.getDimensionName());
            valTree.setDimensionId(currDim.getDimensionId());
            valTree.setValue(dimMember.getId());
            valTree.setDisplayVal(dimMember.getName());
            // 小计成员
            if (includeSum && dimMember.getId() == null) {
                // A subtotal placeholder is flagged as summary.
                valTree.setSummary(true);
            }
            // 如果当前维度是期间维，且成员的期间类型不是明细期间类型
            // 则要扩展该期间下的明细期间数据
            isReportPeriodMember = hasDetailPeriod && currDim.getDimensionId().equals(periodDimension.getId())
                    && dimMember instanceof PeriodMember
                    && (((PeriodMember) dimMember).getPeriodType() != detailPeriodType);

            // Row span of the cell on the column side; stays 1 unless it becomes a merged total
            // header.
            int tRowSpan = 1;
            // Shallowest period dimension level, default 1; a total header is merged only at the
            // depth just above it.
            Integer sumLevel = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).map(item -> item.getLevel()).min(Integer::compareTo).orElse(1);
            // 金额类型维度不为空且当前维度为期间维度
            // 且有明细期间
            // 且当前成员不需扩展明细期间
            // 且为小计
            // 且当前级次小于模版最高级次
            // 则显示为合计并纵向合并表头
            if (system.getMainDimensionByDimType(DimensionType.AMTTYPE) != null
                    && currDim.getDimType() == DimensionType.PERIOD
                    && hasDetailPeriod && !isReportPeriodMember && valTree.isSummary()
                    && currDim.getLevel() < maxLevel
                    && dimMember.getId() == null
                    && height == sumLevel - 1) {
                // The total header covers every row down to the deepest level, e.g. max level 3
                // and current level 1 give 3 rows.
                tRowSpan = 1 + maxLevel - currDim.getLevel();
                valTree.setDisplayVal("合计");
            }
            // 当前层子节点的叶子数
            int curLeafCnt;
            // A period member coarser than the detail period is expanded into detail periods
            // within the same dimension, one row or column deeper.
            if (isReportPeriodMember) {
                // Detail periods of this member restricted to the report's period type.
                List<PeriodMember> detailPeriodMemberList = ((PeriodMember) dimMember)
                        .getChildMemberByPeriodTypeAndPeriodId(detailPeriodType, report.getReportPeriodType()
                                .getReportPeriodId());
                List<Long> detailPeriodMemberIdList = detailPeriodMemberList.stream().map(DimMember::getId)
                        .collect(Collectors.toList());
                // 创建该期间内的明细期间维度成员
                curLeafCnt = buildReportDimTree(dimList, index, height + 1, valTree, detailPeriodMemberIdList, location, rowCol);
            } else {
                // 当前层子节点的叶子数
                curLeafCnt = buildReportDimTree(dimList, index + 1, height + tRowSpan, valTree, null, location, rowCol);
            }

            // Row side: cells stack down, span as many rows as their leaves, and sit in the column
            // given by depth. Column side: cells run right, span their leaves in columns, and sit
            // in the row given by depth. Dimension types listed in needLevelShowDimList also get a
            // level relative to the shallowest member, e.g. member levels 2 and 3 become 1 and 2.
            if(location == DimLocation.ROW){
                valTree.setRow(rowCol);
                valTree.setRowSpan(curLeafCnt);
                valTree.setCol(height);
                valTree.setColSpan(1);
            }else {
                valTree.setRow(height);
                valTree.setRowSpan(tRowSpan);
                valTree.setCol(rowCol);
                valTree.setColSpan(curLeafCnt);
            }
            // 配置显示级次
            if (needLevelShowDimList.contains(currDim.getDimType())) {
                // 层级需要 减去 级次集中最小的级次
                valTree.setLevel(dimMember.getLevel() - dimMemberMinLevel + 1);
            }
            // 成员的叶子数总数累加
            leafCnt += curLeafCnt;
            // 起始行/列后移
            rowCol += curLeafCnt;
            // At this point leafCnt and rowCol have advanced by this member's leaf count, so the
            // next sibling starts right after it; members with 2 and 3 leaves start at 0 and 2,
            // and the parent receives 5.
            childList.add(valTree);
        }
        // 最内层维度包含小计时追加小计表头
        if (currDim.getLevel() == maxLevel && valTree != null && includeSum
                && (currDim.getDimType() == DimensionType.PERIOD && isReportPeriodMember
                || !currDim.isIncludeSubSum() && currDim.getDimType() == DimensionType.PERIOD && !hasDetailPeriod
                || currDim.isIncludeSubSum() && currDim.getDimType() == DimensionType.PERIOD && hasDetailPeriod
                || currDim.getDimType() != DimensionType.PERIOD)){
            // Trailing subtotal header for the deepest dimension, added only in the period and
            // non-period cases tested above.
            ReportCalcValTree sumValTree = new ReportCalcValTree();
            sumValTree.setDimensionName(currDim.getDimensionName());
            sumValTree.setDimensionId(currDim.getDimensionId());
            sumValTree.setDisplayVal("小计");
            sumValTree.setSummary(true);

            // 行维和列维的小计计算成员所在区域不一样的
            if(location == DimLocation.ROW){
                // Width reaches the rightmost column among the last member's descendants, or a
                // single column when it has none.
                Integer maxChildCol = Optional.ofNullable(valTree.getAllChildren().stream().map(ReportCalcValTree::getCol).max(Integer::compareTo)).get().orElse(height);
                // Placed right after the last member's rows.
                sumValTree.setRow(rowCol);
                sumValTree.setCol(height);
                sumValTree.setRowSpan(1);
                // Covers from the current depth to that column, e.g. depth 1 and max child column
                // 3 give 3 columns.
                sumValTree.setColSpan(maxChildCol - height + 1);
            }else {
                // Height reaches the deepest row among the last member's descendants, or a single
                // row when it has none.
                Integer maxChildRow = Optional.ofNullable(valTree.getAllChildren().stream().map(ReportCalcValTree::getRow).max(Integer::compareTo)).get().orElse(height);
                // Starts at the current depth, right after the last member's columns.
                sumValTree.setRow(height);
                sumValTree.setCol(rowCol);
                // Covers from the current depth to that row, e.g. depth 1 and max child row 2 give
                // 2 rows.
                sumValTree.setRowSpan(maxChildRow - height + 1);
                sumValTree.setColSpan(1);
            }

            // The subtotal counts as one more leaf for the parent.
            leafCnt++;
            childList.add(sumValTree);
        }
        // Replaces any children the parent already had with this level's cells.
        parent.setChildren(childList);
        // Number of leaf rows or columns this level occupies under the parent.
        return leafCnt;
    }

    /**
     * 为行维每一列生成列名单元格
     * @param rowDimDataList
     */
    private List<ReportCalcVal> setRowDimColName(List<ReportCalcVal> rowDimDataList, Map<Long, TemplateDim> dimMap) {
        // One title cell per row-header column.
        List<ReportCalcVal> result = new ArrayList<>(rowDimDataList.size());
        // 行维最小顶部行号
        Integer minRow = rowDimDataList.stream().map(ReportCalcVal::getRow).min(Integer::compareTo).get();
        // Groups row cells by column; each column holds one dimension and its first cell supplies
        // the dimension id and width.
        Map<Integer, List<ReportCalcVal>> colMap = rowDimDataList.stream().collect(Collectors.groupingBy(ReportCalcVal::getCol));
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> iterator = colMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Integer, List<ReportCalcVal>> next = iterator.next();
            // Any cell of the column will do, because all cells in it share the dimension and
            // column.
            ReportCalcVal reportCalcVal = next.getValue().get(0);
            ReportCalcVal rowDimColNameVal = new ReportCalcVal();
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            // Fills rows 0 to minRow - 1, the space above the row headers that fixRowColOffSet
            // leaves for the column headers.
            rowDimColNameVal.setRow(0);
            rowDimColNameVal.setRowSpan(minRow);
            rowDimColNameVal.setCol(reportCalcVal.getCol());
            rowDimColNameVal.setColSpan(reportCalcVal.getColSpan());
            // Title is the template dimension's name looked up by the cell's dimension id.
            rowDimColNameVal.setDisplayVal(dimMap.get(reportCalcVal.getDimensionId()).getDimensionName());
            rowDimColNameVal.setValueType(reportValueType);
            result.add(rowDimColNameVal);
        }
        return result;
    }

    /**
     * 初始化空数据区域
     * @param templateModel
     */
    private void initEmptyData(ReportCalcModel templateModel) {
        // Data columns span the leftmost to the rightmost column header; both are 0 when there are
        // no column cells.
        int endCol = templateModel.getColDimValList().stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);
        int startCol = templateModel.getColDimValList().stream().map(ReportCalcVal::getCol).min(Integer::compareTo).orElse(0);
        // Both bounds are read before fixRowColOffSet, so the grid starts in the same unshifted
        // coordinates as the headers.
        int endRow, startRow;
        ReportTemplate template = report.getTemplate();
        // Fixed templates take data rows from the row headers' range.
        if(template.getTemplateType() == TemplateType.FIXED){
            endRow = templateModel.getRowDimValList().stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
            startRow = templateModel.getRowDimValList().stream().map(ReportCalcVal::getRow).min(Integer::compareTo).orElse(0);
        }else {
            // 明细模板取其最大模板行数
            endRow = report.getTemplate().getMaxLineCount()- 1;
            // Detail templates have a fixed number of data rows starting at row 0, e.g. a max line
            // count of 5 gives rows 0 to 4.
            startRow = 0;
        }
        // One cell per row and column in the range, column by column.
        List<ReportCalcVal> emptyDataValList = new ArrayList<>();
        // 按行列范围生成空单元格
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                // Each data cell is a single-cell text value with no dimension.
                ReportCalcVal val = new ReportCalcVal();
                val.setRow(row);
                val.setCol(col);
                val.setRowSpan(1);
                val.setColSpan(1);
                ReportValueType reportValueType = new ReportValueType();
                reportValueType.setReportCellType(ReportCellType.TEXT);
                val.setValueType(reportValueType);
                emptyDataValList.add(val);
            }
        }
        // Replaces any data cells already on the model.
        templateModel.setDataValList(emptyDataValList);

        // Must follow the grid fill so that headers and data shift together.
        fixRowColOffSet(templateModel);
        // 固定模板为行维添加列名
        if(template.getTemplateType() == TemplateType.FIXED && CollectionUtils.isNotEmpty(templateModel.getRowDimValList())){
            // Collectors.toMap throws IllegalStateException if two template dimensions share an
            // id.
            Map<Long, TemplateDim> dimMap = template.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
            // Row-dimension titles are added to the column cells, in the corner above the row
            // headers.
            templateModel.getColDimValList().addAll(setRowDimColName(templateModel.getRowDimValList(), dimMap));
        }
    }
}
