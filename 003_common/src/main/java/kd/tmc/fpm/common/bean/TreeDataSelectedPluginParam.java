/*
 * Carries the settings for a dialog with a left and a right tree as one serializable bean: the
 * entity names of both trees, the keys selected in the right tree and the keys it started with, a
 * filter string for the left tree, control settings for each tree, a removal flag, a dialog type
 * and a cascade type for the left tree. Every field has a plain getter and setter that store or
 * return the value as given, with no checks. Both tree settings start as new objects, the type
 * starts as DEFAULT and the flag as true. All other fields stay null until set.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

/**
 * Description:  树OF 插件参数
 */

public class TreeDataSelectedPluginParam implements Serializable {

    /**
     * Fixed at 1, so Java serialization treats stored instances as matching this class only while
     * the fields stay serialization-compatible.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    // 左树实体编码
    private String leftTreeEntityName;
    // 右树实体编码
    private String rightTreeEntityName;
    // 右树选中节点主键
    private List<Object> rightPkList;
    // 右树初始选中的节点主键
    private List<Object> rightSourcePkList;
    // 左树过滤条件
    private String leftTreeQFilterStr;
    // 左树控件属性设置
    private TreeDataSelectedTreeProp leftTreeProp = new TreeDataSelectedTreeProp();
    // 右树控件属性设置
    private TreeDataSelectedTreeProp rightTreeProp = new TreeDataSelectedTreeProp();
    // 左树原始数据是否需要过滤掉已选中的数据，默认过滤
    private Boolean originalDataRemoveFlag = true;
    // 树双选框类型
    private TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.DEFAULT;
    // 左树级联类型
    private TreeDataSelectedCascadeType leftCascadeType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftTreeEntityName() {
        return leftTreeEntityName;
    }

    public void setLeftTreeEntityName(String leftTreeEntityName) {
        this.leftTreeEntityName = leftTreeEntityName;
    }

    public String getRightTreeEntityName() {
        return rightTreeEntityName;
    }

    public void setRightTreeEntityName(String rightTreeEntityName) {
        this.rightTreeEntityName = rightTreeEntityName;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this bean's
     * right-tree selection.
     */
    public List<Object> getRightPkList() {
        return rightPkList;
    }

    public void setRightPkList(List<Object> rightPkList) {
        this.rightPkList = rightPkList;
    }

    public List<Object> getRightSourcePkList() {
        return rightSourcePkList;
    }

    public void setRightSourcePkList(List<Object> rightSourcePkList) {
        this.rightSourcePkList = rightSourcePkList;
    }

    public String getLeftTreeQFilterStr() {
        return leftTreeQFilterStr;
    }

    public void setLeftTreeQFilterStr(String leftTreeQFilterStr) {
        this.leftTreeQFilterStr = leftTreeQFilterStr;
    }

    public TreeDataSelectedTreeProp getLeftTreeProp() {
        return leftTreeProp;
    }

    /**
     * Accepts null, which drops the default settings object created at declaration.
     */
    public void setLeftTreeProp(TreeDataSelectedTreeProp leftTreeProp) {
        this.leftTreeProp = leftTreeProp;
    }

    public TreeDataSelectedTreeProp getRightTreeProp() {
        return rightTreeProp;
    }

    public void setRightTreeProp(TreeDataSelectedTreeProp rightTreeProp) {
        this.rightTreeProp = rightTreeProp;
    }

    /**
     * Boxed Boolean: it returns null if the setter was given null, so unboxing the result directly
     * can throw.
     */
    public Boolean getOriginalDataRemoveFlag() {
        return originalDataRemoveFlag;
    }

    public void setOriginalDataRemoveFlag(Boolean originalDataRemoveFlag) {
        this.originalDataRemoveFlag = originalDataRemoveFlag;
    }

    public TreeDataSelectedType getTreeDataSelectedType() {
        return treeDataSelectedType;
    }

    public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
        this.treeDataSelectedType = treeDataSelectedType;
    }

    public TreeDataSelectedCascadeType getLeftCascadeType() {
        return leftCascadeType;
    }

    public void setLeftCascadeType(TreeDataSelectedCascadeType leftCascadeType) {
        this.leftCascadeType = leftCascadeType;
    }
}
