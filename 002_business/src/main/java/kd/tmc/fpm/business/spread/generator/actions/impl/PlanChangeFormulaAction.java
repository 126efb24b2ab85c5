/*
 * Adds recalculation formulas between the reference-indicator cells of a plan change report. For
 * each calc model it maps columns to indicators through the adjust-data-type dimension and keys
 * each indicator column by its other column dimension members. It then buckets data cells by row
 * and by that key, and fills each bucket's formulas from the indicators present. Formulas hold the
 * target as an A1-style left operand and an operator queue of operands and symbols in reading
 * order; each operand carries its cell's current value.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.poi.ss.util.CellReference;

/**
 * @Description 计划调整单的参考指标公式
 * <p>
 * 调整单的列上有调整数据类型虚拟维度，其成员即各参考指标（当前计划额度、本次调整额度、调整后计划额度及选择的参考指标）。
 * 同一行、同一组列维度成员下的参考指标单元格之间建立公式，编辑本次调整额度后联动重算：
 * <ul>
 *     <li>调整后计划额度 = 当前计划额度 + 本次调整额度</li>
 *     <li>调整后可用额度 = 调整后计划额度 - 预占用额度 - 已执行额度（选择调整后可用额度时会同时带出预占用、已执行额度）</li>
 * </ul>
 * 公式在通用公式处理（FormulaProcessAction）之后设置，同一单元格以这里的公式为准。
 */
public class PlanChangeFormulaAction implements IReportDataProcessAction {

    private FundPlanSystem system;

    private ReportDataSource report;

    public PlanChangeFormulaAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportTemplate template = report.getTemplate();
        for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
            Map<Integer, PlanChangeReferIndex> colReferMap = getColReferMap(system, template, reportCalcModel);
            // Models with no indicator column, such as those of a template without the adjust
            // dimension, are skipped.
            if (colReferMap.isEmpty()) {
                continue;
            }
            // 列 -> 除调整数据类型外的列维度成员，成员相同的列属于同一组参考指标
            Long adjustDimId = getAdjustDimensionId(template);
            Map<Integer, String> colGroupMap = new HashMap<>(colReferMap.size());
            for (Integer col : colReferMap.keySet()) {
                // Columns with equal keys form one group, e.g. columns 3 and 4 under member X of
                // dimension 10 both get "10=X", while column 5 under Y gets "10=Y".
                colGroupMap.put(col, getColGroupKey(reportCalcModel.getColDimValList(), col, adjustDimId));
            }
            // 行 -> 组 -> 参考指标 -> 单元格
            Map<Integer, Map<String, Map<PlanChangeReferIndex, ReportCalcVal>>> rowGroupMap = new HashMap<>(16);
            for (ReportCalcVal calcVal : reportCalcModel.getDataValList()) {
                PlanChangeReferIndex refer = colReferMap.get(calcVal.getCol());
                // Only data cells in indicator columns are bucketed; remark cells are skipped so
                // no formula lands on them.
                if (refer == null || !calcVal.isDataCell() || calcVal.isRemarkCell()) {
                    continue;
                }
                // If two cells of one row and group carry the same indicator, put keeps the later
                // one.
                rowGroupMap.computeIfAbsent(calcVal.getRow(), row -> new HashMap<>(4))
                        .computeIfAbsent(colGroupMap.get(calcVal.getCol()), key -> new EnumMap<>(PlanChangeReferIndex.class))
                        .put(refer, calcVal);
            }
            for (Map<String, Map<PlanChangeReferIndex, ReportCalcVal>> groupMap : rowGroupMap.values()) {
                for (Map<PlanChangeReferIndex, ReportCalcVal> referCellMap : groupMap.values()) {
                    setReferFormula(referCellMap);
                }
            }
        }
    }

    /**
     * 为一组参考指标单元格设置公式，缺少参与计算的指标时不设置
     */
    private void setReferFormula(Map<PlanChangeReferIndex, ReportCalcVal> referCellMap) {
        ReportCalcVal currentPlanCell = referCellMap.get(PlanChangeReferIndex.CURRENTPLANAMT);
        ReportCalcVal adjustCell = referCellMap.get(PlanChangeReferIndex.ADJUSTAMT);
        ReportCalcVal afterAdjustCell = referCellMap.get(PlanChangeReferIndex.AFTERADJUSTAMT);
        // A formula is set only when its target and every input are present; otherwise the target
        // keeps the formula it already had.
        if (afterAdjustCell != null && currentPlanCell != null && adjustCell != null) {
            afterAdjustCell.setFormula(buildFormula(afterAdjustCell, currentPlanCell, adjustCell, Collections.emptyList()));
        }
        ReportCalcVal adjustedAvailableCell = referCellMap.get(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT);
        ReportCalcVal lockCell = referCellMap.get(PlanChangeReferIndex.LOCKAMT);
        ReportCalcVal realCell = referCellMap.get(PlanChangeReferIndex.REALAMT);
        // This check needs the after-adjust cell to exist, not its formula to have been set. So
        // the available formula is built even when the current plan cell or adjust cell is absent.
        if (adjustedAvailableCell != null && afterAdjustCell != null && lockCell != null && realCell != null) {
            // A null addend and two subtrahends give after + -1 * lock + -1 * real.
            adjustedAvailableCell.setFormula(buildFormula(adjustedAvailableCell, afterAdjustCell, null, Arrays.asList(lockCell, realCell)));
        }
    }

    /**
     * 构建公式：左值 = 被加数 (+ 加数) (- 减数...)
     * <p>
     * 减法写成“加 -1 乘”，例如 C5 - D5 写成 C5 + -1 * D5：表达式按操作数的值拼接计算，
     * 直接用减号时负数操作数会拼出 “--”。
     */
    private Formula buildFormula(ReportCalcVal leftCalcVal, ReportCalcVal augend, ReportCalcVal addend, List<ReportCalcVal> subtrahendList) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(getPosition(leftCalcVal));
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // With the target at C5, the current plan at A5 and the adjust at B5, the queue reads A5,
        // PLUS, B5.
        operator.add(getOperationVal(augend));
        if (addend != null) {
            operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
            operator.add(getOperationVal(addend));
        }
        // Each subtrahend adds four elements: PLUS, the constant -1, MULTI and the operand; an
        // empty list adds none.
        for (ReportCalcVal subtrahend : subtrahendList) {
            operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
            FormulaOperationVal negativeVal = new FormulaOperationVal();
            negativeVal.setName("-1");
            negativeVal.setValue("-1");
            negativeVal.setValType(FormulaOperationValType.CONSTANT);
            operator.add(negativeVal);
            operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI));
            operator.add(getOperationVal(subtrahend));
        }
        formula.setOperator(operator);
        return formula;
    }

    private FormulaOperationVal getOperationVal(ReportCalcVal calcVal) {
        FormulaOperationVal operationVal = new FormulaOperationVal();
        operationVal.setName(getPosition(calcVal));
        // A null cell value leaves the operand value null rather than turning it into text.
        if (calcVal.getValue() != null) {
            operationVal.setValue(calcVal.getValue().toString());
        }
        return operationVal;
    }

    /**
     * 单元格坐标，例如第 2 行第 3 列（均从 0 开始）为 D3
     */
    private String getPosition(ReportCalcVal calcVal) {
        // POI's CellReference takes the row, then the column, and formats a relative reference
        // without a sheet name.
        return new CellReference(calcVal.getRow(), calcVal.getCol()).formatAsString();
    }

    /**
     * 列的分组标识：覆盖该列的列维度单元格（调整数据类型、指标除外）按行排列后的 维度=成员 序列
     */
    private String getColGroupKey(List<ReportCalcVal> colDimValList, int col, Long adjustDimId) {
        // Only column dimension cells that isCross reports as covering this column count, with
        // metrics and the adjust dimension left out. Sorting by row, then column makes the key
        // independent of list order, e.g. "10=X|20=Y".
        return colDimValList.stream()
                .filter(item -> !Objects.equals(item.getDimensionId(), adjustDimId) && !item.isMetric()
                        && item.isCross(col, 0, DimLocation.COL))
                .sorted(Comparator.comparingInt(ReportCalcVal::getRow).thenComparingInt(ReportCalcVal::getCol))
                .map(item -> item.getDimensionId() + "=" + item.getValue())
                .collect(Collectors.joining("|"));
    }

    /**
     * 模板列维度中调整数据类型虚拟维度的维度id，没有时为空
     */
    private static Long getAdjustDimensionId(ReportTemplate template) {
        // The first non-null column dimension of type ADJUSTDATATYPE supplies the id.
        return template.getColDimList().stream()
                .filter(item -> item != null && item.getDimType() == DimensionType.ADJUSTDATATYPE)
                .map(TemplateDim::getDimensionId)
                .findFirst().orElse(null);
    }

    /**
     * 计算模型中各列对应的参考指标：列维度中调整数据类型成员所覆盖的列 -> 成员编码对应的参考指标
     * <p>
     * 模板没有调整数据类型维度（不是调整单）时为空。
     *
     * @param system 体系，含调整单加入的调整数据类型虚拟维度
     * @param template 调整单模板
     * @param reportCalcModel 计算模型
     * @return 列号 -> 参考指标
     */
    static Map<Integer, PlanChangeReferIndex> getColReferMap(FundPlanSystem system, ReportTemplate template, ReportCalcModel reportCalcModel) {
        Long adjustDimId = getAdjustDimensionId(template);
        if (adjustDimId == null) {
            return Collections.emptyMap();
        }
        // 每次加载调整单都会向体系加入一个虚拟维度，按模板上的维度id取本次的那一个
        Optional<Dimension> adjustDimOptional = system.getDimList().stream()
                .filter(item -> item != null && adjustDimId.equals(item.getId()))
                .findFirst();
        // If the system holds no dimension with that id, no column gets an indicator and the model
        // is skipped.
        if (!adjustDimOptional.isPresent()) {
            return Collections.emptyMap();
        }
        Map<Object, PlanChangeReferIndex> memberReferMap = new HashMap<>(8);
        for (DimMember member : adjustDimOptional.get().getAllDimMemberList()) {
            // Members whose number matches no indicator are left out, so their columns get no
            // formula.
            PlanChangeReferIndex refer = PlanChangeReferIndex.findRefer(member.getNumber());
            if (refer != null) {
                // Keyed by member id, which is matched against the value of each column dimension
                // cell below.
                memberReferMap.put(member.getId(), refer);
            }
        }
        Map<Integer, PlanChangeReferIndex> colReferMap = new HashMap<>(16);
        for (ReportCalcVal colDimVal : reportCalcModel.getColDimValList()) {
            if (!adjustDimId.equals(colDimVal.getDimensionId())) {
                continue;
            }
            PlanChangeReferIndex refer = memberReferMap.get(colDimVal.getValue());
            if (refer == null) {
                continue;
            }
            // A header cell covers columns getCol through getEndCol, and the max keeps at least
            // its own column. So col 4 with end col 6 maps 4, 5 and 6, and col 4 with end col 0
            // maps only 4.
            for (int col = colDimVal.getCol(); col <= Math.max(colDimVal.getEndCol(), colDimVal.getCol()); col++) {
                // A column covered by two indicator header cells takes the later one in the list.
                colReferMap.put(col, refer);
            }
        }
        return colReferMap;
    }
}
