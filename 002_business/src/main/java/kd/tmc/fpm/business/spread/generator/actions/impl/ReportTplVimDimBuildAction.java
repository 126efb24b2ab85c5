/*
 * For detail templates, this adds one header row of adjust-data-type members beneath the deepest
 * column-header row and widens the column layout to make room for it. If a column dimension is
 * marked for expansion, each cell of that dimension in the deepest row is split into one column
 * per scoped member. Otherwise the plan-amount header is widened and the member cells sit beneath
 * it. Cells left of the widened block then grow one row taller, and cells right of it grow one row
 * taller and shift right by the added column count. The column list of the template model is
 * changed in place, and other template types are left untouched.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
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
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * @description 处理明细模板调整数据类型维度的列模型
 */
public class ReportTplVimDimBuildAction implements IReportDataProcessAction {

    /**
     * Source of the adjust-data-type dimension whose members label the new header cells.
     */
    private FundPlanSystem system;

    /**
     * Supplies the template whose column dimensions and member scope drive the layout.
     */
    private ReportDataSource report;

    public ReportTplVimDimBuildAction(FundPlanSystem system, ReportDataSource report){
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        this.initReportTemplateModel(reportModel);
    }

    /**
     * Each Optional get() below throws NoSuchElementException when its target is missing. The
     * system must have an adjust-data-type dimension, the template columns must include one, and
     * the column cell list must be non-empty. In the non-expanding case a plan-amount column must
     * also exist.
     */
    private void initReportTemplateModel(ReportModel reportModel){
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        List<ReportCalcVal> colDimValList = templateModel.getColDimValList();
        if(template.getTemplateType() == TemplateType.DETAIL){
            // 新增列数
            int addColCount = 0;
            Dimension expandDim = this.system.getDimList().stream()
                    .filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE)
                    .findFirst().get();
            List<DimMember> expandDimMemberList = expandDim.getAllDimMemberList();
            // Resolves the template's scope ids to the members used for the new cells; toMap
            // throws IllegalStateException if two members share an id.
            Map<Long, DimMember> expandDimMemberMap = expandDimMemberList.stream()
                    .collect(Collectors.toMap(DimMember::getId, Function.identity()));

            Optional<TemplateDim> expandDimOptional = colDimList.stream().filter(TemplateDim::isExpand).findFirst();
            TemplateDim adJustDim = colDimList.stream()
                    .filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE)
                    .findFirst().get();
            // The order of this scope list fixes the left-to-right order of the new cells under
            // each parent.
            List<Long> adJustMemberScope = adJustDim.getMemberScope();
            // The new row is placed one below this deepest header row.
            Integer colDimMaxRow = colDimValList.stream().map(ReportCalcVal::getRow)
                    .max(Integer::compareTo).get();
            Integer vimDimStartColIndex = 0;

            List<ReportCalcVal> afterDataList = null;
            if(expandDimOptional.isPresent()){
                TemplateDim expandTplDim = expandDimOptional.get();
                // This row-ordered snapshot is taken before any new cells are added, so the
                // rescaling loop below touches only the expanding dimension's original cells.
                Map<Integer, List<ReportCalcVal>> expandCalcAllMap = colDimValList.stream()
                        .filter(item -> item.getDimensionId().equals(expandTplDim.getDimensionId()))
                        .collect(Collectors.groupingBy(ReportCalcVal::getRow, TreeMap::new, Collectors.toList()));

                // Only the deepest-row cells of the expanding dimension are split, and their
                // columns bound the block that gets widened.
                List<ReportCalcVal> expandCalcList = colDimValList.stream()
                        .filter(item -> item.getDimensionId().equals(expandTplDim.getDimensionId()) &&
                                item.getRow() == colDimMaxRow)
                        .sorted(Comparator.comparingInt(ReportCalcVal::getCol)).collect(Collectors.toList());
                int startColIndex = expandCalcList.stream().map(ReportCalcVal::getCol)
                        .min(Integer::compareTo).get();
                int endColIndex = expandCalcList.stream().map(ReportCalcVal::getCol)
                        .max(Integer::compareTo).get();
                // Collected before new cells are appended and before rescaling, so only
                // pre-existing cells right of the block are shifted later.
                afterDataList = colDimValList.stream().filter(item -> item.getCol() > endColIndex).collect(Collectors.toList());
                vimDimStartColIndex = startColIndex;
                // 复制新值
                for(ReportCalcVal reportCalcVal : expandCalcList){
                    // startColIndex advances once per new cell, so n leaf cells times m scope
                    // members fill columns start to start+n*m-1 in leaf order. Example: leaves at
                    // columns 3 and 4 with two scope members give new cells at columns 3, 4, 5 and
                    // 6.
                    for(int i = 0; i < adJustMemberScope.size(); i++){
                        Long expandMemberId = adJustMemberScope.get(i);
                        DimMember dimMember = expandDimMemberMap.get(expandMemberId);
                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        ReportValueType reportValueTypeNew = new ReportValueType();
                        reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                        reportCalcValNew.setCol(startColIndex ++);
                        reportCalcValNew.setRow(colDimMaxRow + 1);
                        reportCalcValNew.setRowSpan(1);
                        reportCalcValNew.setColSpan(1);
                        // In this branch the new cells are non-data, disabled headers, unlike
                        // those in the non-expanding branch.
                        reportCalcValNew.setDataCell(false);
                        reportCalcValNew.setValueType(reportValueTypeNew);
                        reportCalcValNew.setDimensionId(expandDim.getId());
                        reportCalcValNew.setDimensionName(expandDim.getName());
                        reportCalcValNew.setDisplayVal(dimMember.getName());
                        reportCalcValNew.setValue(dimMember.getId());
                        reportCalcValNew.setEnable(false);
                        colDimValList.add(reportCalcValNew);
                    }
                }
                // Each leaf becomes m columns, so the block gains n*m - n; two leaves and two
                // members add 2.
                addColCount = (expandCalcList.size() * adJustMemberScope.size()) - expandCalcList.size();
                int tempColSpan = adJustMemberScope.size();
                // Walks every expanded row. Each cell's span is scaled by the scope size and its
                // column is moved by the columns added to its left, so parents stay over children.
                for(List<ReportCalcVal> reportCalcValS : expandCalcAllMap.values()){
                    for(ReportCalcVal reportCalcVal : reportCalcValS){
                        // Continuing the example, the leaf at column 4 moves to 3 + 1*2 = 5 with
                        // span 2, sitting over new cells 5 and 6.
                        reportCalcVal.setCol(vimDimStartColIndex + (reportCalcVal.getCol() - vimDimStartColIndex) * tempColSpan);
                        reportCalcVal.setColSpan(reportCalcVal.getColSpan() * tempColSpan);
                    }
                }
            }
            // 无扩展列
            else {
                // Without an expanding dimension, the first column cell of the plan-amount
                // dimension becomes the parent of all new cells.
                TemplateDim planAmtDim = colDimList.stream()
                        .filter(item -> item.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
                ReportCalcVal reportCalcVal = colDimValList.stream()
                        .filter(item -> item.getDimensionId().equals(planAmtDim.getDimensionId()))
                        .findFirst().get();
                int startColIndex = reportCalcVal.getCol();
                // Copied into an effectively final variable for the lambda; only cells right of
                // the plan-amount header are shifted later.
                int afterColIndex = startColIndex;
                afterDataList = colDimValList.stream().filter(item -> item.getCol() > afterColIndex).collect(Collectors.toList());
                vimDimStartColIndex = startColIndex;
                // 复制新值
                for(int i = 0; i < adJustMemberScope.size(); i++){
                    Long expandMemberId = adJustMemberScope.get(i);
                    DimMember dimMember = expandDimMemberMap.get(expandMemberId);
                    ReportCalcVal reportCalcValNew = new ReportCalcVal();
                    ReportValueType reportValueTypeNew = new ReportValueType();
                    reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                    reportCalcValNew.setCol(startColIndex ++);
                    reportCalcValNew.setRow(colDimMaxRow + 1);
                    reportCalcValNew.setRowSpan(1);
                    reportCalcValNew.setColSpan(1);
                    // Here the new cells are enabled data cells, unlike those in the expanding
                    // branch.
                    reportCalcValNew.setDataCell(true);
                    reportCalcValNew.setValueType(reportValueTypeNew);
                    reportCalcValNew.setDimensionId(expandDim.getId());
                    reportCalcValNew.setDimensionName(expandDim.getName());
                    reportCalcValNew.setDisplayVal(dimMember.getName());
                    reportCalcValNew.setValue(dimMember.getId());
                    reportCalcValNew.setEnable(true);
                    colDimValList.add(reportCalcValNew);

                }
                // Example: a header at column 5 with three scope members gets new cells at columns
                // 5, 6 and 7 and span 3, and later cells move right by 2.
                addColCount = adJustMemberScope.size() - 1;
                reportCalcVal.setColSpan(adJustMemberScope.size());
            }
            // 更新行跨度和列索引
            int beforeIndex = vimDimStartColIndex;
            // Every new cell sits at or right of the block start, so this picks only pre-existing
            // cells on the left. Stretching their row span keeps them covering the added row.
            List<ReportCalcVal> beforeDataList = colDimValList.stream().filter(item -> item.getCol() < beforeIndex).collect(Collectors.toList());
            for(ReportCalcVal reportCalcVal : beforeDataList){
                reportCalcVal.setRowSpan(reportCalcVal.getRowSpan() + 1);
            }
            // The block's own original cells keep their row span and stay above the new row.
            if(afterDataList != null){
                for(ReportCalcVal reportCalcVal : afterDataList){
                    // 行跨度加一
                    reportCalcVal.setRowSpan(reportCalcVal.getRowSpan() + 1);
                    // 列索引增长
                    reportCalcVal.setCol(reportCalcVal.getCol() + addColCount);
                }
            }
        }
    }

}
