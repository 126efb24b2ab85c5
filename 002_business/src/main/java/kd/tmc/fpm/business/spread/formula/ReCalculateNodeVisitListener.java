/*
 * Recalculates the formula cells reached during a DAG traversal. Each node value is a cell
 * coordinate. The listener finds that cell in a supplied calc value list or else in the
 * repository, then evaluates the cell's formula. It writes the value and display text back to the
 * cell, and to the repository when one is present. Every recalculated cell is collected in
 * reCalcValSet for callers to read after the traversal.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * description: 有向图重计算监听器
 *
 */
public class ReCalculateNodeVisitListener implements DAGNodeVisitListener<String> {

    private static final Log logger = LogFactory.getLog(ReCalculateNodeVisitListener.class);
    /**
     * Grows across all visits and is never cleared, so one instance accumulates the results of a
     * whole traversal. Duplicates are resolved by ReportCalcVal equality.
     */
    private Set<ReportCalcVal> reCalcValSet;
    private IFormulaCalculator calculator = FormulaCalculatorFactory.createFormulaCalculator();
    private IReportPlanRepository repository;
    private List<ReportCalcVal> reportCalcValList;

    private ReCalculateNodeVisitListener() {
        this.reCalcValSet = new HashSet<>(10);
    }

    public ReCalculateNodeVisitListener(IReportPlanRepository repository) {
        this();
        this.repository = repository;
    }

    /**
     * With a non-empty list, both lookup and calculation use the list. With a null or empty list,
     * both fall back to the repository.
     */
    public ReCalculateNodeVisitListener(IReportPlanRepository repository, List<ReportCalcVal> reportCalcValList) {
        this();
        this.repository = repository;
        this.reportCalcValList = reportCalcValList;
    }

    /**
     * 重新计算节点对应单元格的公式值，并记录被重算的单元格
     *
     * @param node 访问的节点
     */
    @Override
    public void visit(DAGNode<String> node) {
        String crood = node.getVal();
        // Node values that parse as numbers are not coordinates and are skipped.
        if(NumberUtils.isNumber(crood)) {
            return;
        }
        int col = ExcelUtils.pos2X(crood);
        int row = ExcelUtils.pos2Y(crood);
        ReportCalcVal reportCalcVal = null;
        if(CollectionUtils.isEmpty(this.reportCalcValList)) {
            reportCalcVal = this.repository.getCurrRowColData(row, col);
        } else {
            // This is a linear scan, and the first value with matching row and column wins.
            reportCalcVal = this.reportCalcValList.stream().filter(item -> item.getRow() == row && item.getCol() == col).findFirst().orElse(null);
        }
        if (reportCalcVal != null) {
            Formula formula = reportCalcVal.getFormula();
            if (formula != null) {
                BigDecimal val = null;
                if(CollectionUtils.isEmpty(this.reportCalcValList)) {
                    val = this.calculator.calculate(formula, this.repository);
                } else {
                    val = this.calculator.calculate(formula, this.reportCalcValList);
                }
                reportCalcVal.setValue(val);
                reportCalcVal.setDisplayVal(val == null ? null : val.toString());
                // The repository can be null with the list form. In that case only the in-memory
                // value changes.
                if (this.repository != null) {
                    this.repository.updateReportCalcVal(Collections.singletonList(reportCalcVal));
                }
                this.reCalcValSet.add(reportCalcVal);
            }
        } else {
            // A missing cell is only logged and the traversal continues. The cell is not added to
            // reCalcValSet.
            logger.info(String.format("%s 单元格的二维模型 ReportCalcVal = null，无法参与公式计算。", crood));
        }
    }

    public Set<ReportCalcVal> getReCalcValSet() {
        return this.reCalcValSet;
    }

}
