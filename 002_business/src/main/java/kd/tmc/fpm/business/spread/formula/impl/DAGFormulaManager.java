/*
 * Builds a dependency graph of report cells from their formulas and uses it to recalculate values.
 * Construction does three things in order. It adds, for each cell with a formula, an edge from the
 * result cell to every operand cell in a CacheDAGManager. It then runs a full visit with a
 * ReCalculateNodeVisitListener over the report data. Finally it pushes the graph into the cache.
 * updateData saves one changed cell through the repository, walks from that cell's node with a
 * fresh DAGVisit and returns what the listener recalculated.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.business.spread.formula.ReCalculateNodeVisitListener;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * description: 有向无环图公式管理器
 */
public class DAGFormulaManager implements IFormulaManager, Serializable {

    /**
     * The only non-transient field here; the visitor, calculator and stopwatch are rebuilt or set
     * again as needed.
     */
    private IDAGManager<String> dagManager;
    private transient IDAGVisit<String> dagVisit;
    private transient IFormulaCalculator calculator;
    private transient StopWatchWithSummary stopWatch;

    private DAGFormulaManager() {
        this.stopWatch = StopWatchWithSummary.createUnstarted();
    }

    /**
     * Construct
     *
     * @param reportCalcModel ReportCalcModel
     * @param repository      IReportPlanRepository
     */
    public DAGFormulaManager(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        // The graph must be fully built before batchCacheHandle, because the cache holds only what
        // exists at that moment.
        this();
        CacheDAGManager<String> cacheDAGManager = new CacheDAGManager<>();
        this.dagManager = cacheDAGManager;
        initFormulaDAGGraphPrivate(reportCalcModel, repository);

        cacheDAGManager.batchCacheHandle();

    }

    @Override
    public List<ReportCalcVal> updateData(ReportCalcVal updateVal, IReportPlanRepository repository) {
        // Node keys are the cell positions that ExcelUtils.xy2Pos produces from column and row.
        String coord = ExcelUtils.xy2Pos(updateVal.getCol(), updateVal.getRow());
        //定位受影响的
        this.dagVisit = new DAGVisit<>(dagManager);
        DAGNode<String> changeNode = dagManager.get(coord);
        // On a null node the method returns null before the repository is touched.
        if (changeNode == null) {
            return null;
        }

        // The repository's own cell object is updated and saved before the traversal, so the
        // listener recalculates from the new value.
        ReportCalcVal currRowColData = repository.getCurrRowColData(updateVal.getRow(), updateVal.getCol());
        currRowColData.setValue(updateVal.getValue());
        repository.updateReportCalcVal(Collections.singletonList(currRowColData));
        //更新计算FormulaNode
        ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository);
        this.dagVisit.addNodeVisitListener(listener);
        // The traversal starts at the changed cell; the recalculated values come back only through
        // the listener.
        dagVisit.orderVisitNode(changeNode);

        Set<ReportCalcVal> reCalcValSet = listener.getReCalcValSet();

        // Copied into a list, whose order follows the set's iteration, not the graph.
        return new ArrayList<>(reCalcValSet);
    }

    @Override
    public String serialize() {

        return FpmSerializeUtil.serialize(this);
    }

    @Override
    public void destroy() {
        this.dagManager.destroy();
    }

    /**
     * Init formula directional relationship DAG directed acyclic graph
     *
     * @param reportCalcModel ReportCalcModel
     * @param repository      ReportCalcRepository
     */
    public void initFormulaDAGGraph(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        initFormulaDAGGraphPrivate(reportCalcModel, repository);
    }

    /**
     * Init formula directional relationship DAG directed acyclic graph
     *
     * @param reportCalcModel ReportCalcModel
     * @param repository      ReportCalcRepository
     */
    private void initFormulaDAGGraphPrivate(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        // Only cells with a formula add edges; any other cell becomes a node only when it is named
        // as an operand.
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        for (ReportCalcVal reportCalcVal : dataValList) {
            if (reportCalcVal.getFormula() != null) {
                initOrUpdateFormulaDAGGraphRelation(reportCalcVal);
            }
        }
        this.dagVisit = new DAGVisit<>(dagManager);
        //为this.dagVisit绑定listener
        ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository, dataValList);
        this.dagVisit.addNodeVisitListener(listener);
        //visit代表树的遍历操作, 当触发遍历时, listener便开始生效, 监听值变化
        this.dagVisit.visitAllNodes(false);
    }

    /**
     * Update relationship
     * @param reportCalcVal ReportCalcVal
     */
    private void initOrUpdateFormulaDAGGraphRelation(ReportCalcVal reportCalcVal) {
        if (reportCalcVal.getFormula() == null){
            return;
        }

        Formula formula = reportCalcVal.getFormula();
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();
        //向dagManager注册关系图
        //左值是主态, 和右边的邻接点形成有向边
        String leftOperationName = leftOperation.getName();
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            // dagManager.get creates missing nodes, so operands not seen before are added here.
            // For a formula whose left value is A1 and right values B1 and C1, this adds the edges
            // A1→B1 and A1→C1.
            dagManager.get(leftOperationName).addEdge(new DAGEdge<>(dagManager.get(formulaOperation.getName())));
        }
    }

    public IFormulaCalculator getCalculator() {
        return calculator;
    }

    public void setCalculator(IFormulaCalculator calculator) {
        this.calculator = calculator;
    }

    public IDAGManager<String> getDagManager() {
        return dagManager;
    }

    public void setDagManager(IDAGManager<String> dagManager) {
        this.dagManager = dagManager;
    }

    public IDAGVisit<String> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<String> dagVisit) {
        this.dagVisit = dagVisit;
    }


}
