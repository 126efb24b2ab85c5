/*
 * A tree node that wraps one ReportCalcVal and links it to a parent, child nodes and a list of
 * member ids. Nearly every accessor reads or writes the wrapped calcVal, so a node always carries
 * a value object unless setCalcVal replaces it. getAllChildren flattens the whole subtree below a
 * node into one list.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

// 报表计算值树
public class ReportCalcValTree {
    private ReportCalcVal calcVal;
    private ReportCalcValTree parent;
    private List<Long> memberIdList;
    private List<ReportCalcValTree> children;
    /**
     * Only stored here: nothing in this class counts leaves, so whoever builds or changes children
     * must keep this number in step.
     */
    private int leafChildCnt; // 记录叶子结点数量

    /**
     * A fresh calcVal typed as TEXT is created so the delegating setters below work on a new node
     * without setCalcVal being called first.
     */
    public ReportCalcValTree(){
        this.calcVal = new ReportCalcVal();
        ReportValueType reportValueType = new ReportValueType();
        reportValueType.setReportCellType(ReportCellType.TEXT);
        this.calcVal.setValueType(reportValueType);
    }

    /**
     * Returns every descendant in depth-first pre-order, without this node itself; a node with no
     * children gives an empty list.
     */
    public List<ReportCalcValTree> getAllChildren(){
        List<ReportCalcValTree> allMemberList = new ArrayList<>();
        getAllChildren(this, allMemberList);

        return allMemberList;
    }

    private void getAllChildren(ReportCalcValTree tree, List<ReportCalcValTree> outValList){
        // The identity check leaves out only the node the walk started from. For root A with
        // children B (which has child D) and C, the result is [B, D, C].
        if(tree != this){
            outValList.add(tree);
        }

        // A null children list marks a leaf, so recursion stops there instead of failing.
        if(tree.getChildren() == null) return;
        for(ReportCalcValTree child : tree.getChildren()){
            getAllChildren(child, outValList);
        }
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    /**
     * All the delegating accessors below dereference calcVal, so passing null here makes each of
     * them throw.
     */
    public void setCalcVal(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcValTree getParent() {
        return parent;
    }

    public void setParent(ReportCalcValTree parent) {
        this.parent = parent;
    }

    public List<ReportCalcValTree> getChildren() {
        return children;
    }

    public List<Long> getMemberIdList() {
        return memberIdList;
    }

    public void setMemberIdList(List<Long> memberIdList) {
        this.memberIdList = memberIdList;
    }

    public void setChildren(List<ReportCalcValTree> children) {
        this.children = children;
    }

    public int getLeafChildCnt() {
        return leafChildCnt;
    }

    public void setLeafChildCnt(int leafChildCnt) {
        this.leafChildCnt = leafChildCnt;
    }

    public void setDimensionId(Long dimensionId){
        this.calcVal.setDimensionId(dimensionId);
    }

    public String getDimensionName(){
        return this.calcVal.getDimensionName();
    }

    public void setDimensionName(String dimensionName){
        this.calcVal.setDimensionName(dimensionName);
    }

    public String getDisplayVal(){
        return this.calcVal.getDisplayVal();
    }

    public void setDisplayVal(String displayVal) {
        this.calcVal.setDisplayVal(displayVal);
    }

    public Object getValue() {
        return this.calcVal.getValue();
    }

    public void setValue(Object value) {
        this.calcVal.setValue(value);
    }

    public int getCol() {
        return this.calcVal.getCol();
    }

    public void setCol(int col) {
        this.calcVal.setCol(col);
    }

    public int getRow() {
        return this.calcVal.getRow();
    }

    public void setRow(int row) {
        this.calcVal.setRow(row);
    }

    public int getColSpan() {
        return this.calcVal.getColSpan();
    }

    public void setColSpan(int colSpan) {
        this.calcVal.setColSpan(colSpan);
    }

    public int getRowSpan() {
        return this.calcVal.getRowSpan();
    }

    public void setRowSpan(int rowSpan) {
        this.calcVal.setRowSpan(rowSpan);
    }

    public int getLevel() {
        return this.calcVal.getLevel();
    }

    public void setLevel(int level) {
        this.calcVal.setLevel(level);
    }

    public boolean isEnable() {
        return this.calcVal.isEnable();
    }

    public void setEnable(boolean enable) {
        this.calcVal.setEnable(enable);
    }

    public boolean isSummary() {
        return this.calcVal.isSummary();
    }

    public void setSummary(boolean summary) {
        this.calcVal.setSummary(summary);
    }

    /**
     * The tree calls it a remark, but it maps onto the calcVal's remark-cell flag.
     */
    public boolean isRemark(){
        return this.calcVal.isRemarkCell();
    }

    public void setRemark(boolean remark){
        this.calcVal.setRemarkCell(remark);
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.calcVal.setDisplayType(displayType);
    }
}
