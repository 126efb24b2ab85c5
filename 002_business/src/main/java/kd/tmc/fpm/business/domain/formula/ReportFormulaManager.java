/*
 * Keeps report items' formula-derived amounts consistent when source amounts change. The
 * constructor indexes the report's items by id and builds a dependency graph with an edge from
 * each formula's target item to every item the formula reads. updateData first writes the new
 * amounts into the indexed items. It then walks the graph from each changed item with a
 * CalculateReportDataValVisitListener that recomputes formulas, and returns the distinct
 * recomputed items.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

/**
 * 报表公式管理实现类
 *
 */
public class ReportFormulaManager implements IReportFormulaManager {

    private IDAGManager<Long> dagManager = new DAGManager<>();

    private IDAGVisit<Long> dagVisit;

    private Map<Long, Formula> formulaMap;

    private Map<Long, ReportData> reportDataMap;

    public ReportFormulaManager(ReportDataSource report, Map<Long, Formula> formulaMap) {
        // Collectors.toMap throws IllegalStateException if two items share an id, so ids must be
        // unique within the report.
        this.reportDataMap = report.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        this.formulaMap = formulaMap;
        initDAGManager(report, formulaMap);
    }

    @Override
    public List<ReportData> updateData(ReportData updateVal) {
        // Wraps the single item in a one-element list and delegates to the list form.
        List<ReportData> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    @Override
    public List<ReportData> updateData(List<ReportData> updateValList) {
        // A fresh walker is made for every call.
        dagVisit = new DAGVisit<>(dagManager);
        for (ReportData updateVal : updateValList) {
            //设置最新值，这一步很重要
            ReportData reportData = reportDataMap.get(updateVal.getId());
            reportData.setActAmt(updateVal.getActAmt());
            reportData.setLockAmt(updateVal.getLockAmt());
            reportData.setPlanAmt(updateVal.getPlanAmt());
        }
        Set<ReportData> reCalcValSet = new HashSet<>();
        //有序遍历<依赖于当前项报表项>节点
        for (ReportData updateVal : updateValList) {
            DAGNode<Long> changeNode = dagManager.get(updateVal.getId());
            // An item that takes part in no formula has no node and triggers no recalculation.
            if (changeNode == null) {
                continue;
            }
            // Each changed item gets its own listener, and its collected items are merged into one
            // set, so the same item object reached from several changes is returned once.
            CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            //添加计算数据的监听者
            dagVisit.addNodeVisitListener(listener);
            dagVisit.orderVisitNode(changeNode);
            reCalcValSet.addAll(listener.getReCalcValSet());
        }
        // The list holds the indexed report items themselves, not the objects passed in.
        return new ArrayList<>(reCalcValSet);
    }

    /**
     * 初始化DAGNode
     * @param report
     */
    private void initDAGManager(ReportDataSource report, Map<Long, Formula> formulaMap) {
        List<ReportData> reportDataList = report.getReportDataList();
        for (ReportData reportData : reportDataList) {
            // Only items that have a formula add edges.
            if (formulaMap.containsKey(reportData.getId())) {
                initDAGRelation(formulaMap.get(reportData.getId()));
            }
        }
        dagVisit = new DAGVisit<>(dagManager);
    }

    /**
     * 初始化各个节点的关系
     * @param formula
     */
    private void initDAGRelation(Formula formula) {
        // 获取左值操作符
        FormulaOperationVal leftOperation = formula.getLeftVal();
        // 获取右值操作符
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();
        // Operand names are item ids in string form and are parsed as Long, so a non-numeric name
        // throws NumberFormatException. Example: a formula for item 10 reading items 11 and 12
        // adds edges 10→11 and 10→12.
        String leftOperationName = leftOperation.getName();
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            dagManager.get(Long.valueOf(leftOperationName)).addEdge(new DAGEdge<>(dagManager.get(Long.valueOf(formulaOperation.getName()))));
        }
    }
}
