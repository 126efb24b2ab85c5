/*
 * Holds a template's dimension layout as one list of per-dimension entries, each naming a
 * dimension, its location (page, row or column), its level and its display settings. The row,
 * column and page views are derived from that list on demand. All three getters filter the same
 * list through getLayoutByLocation, so they keep its order and stay in step with any change to it.
 * Entries live in the nested LayoutInfo class; both classes are serializable plain holders.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.common.annotation.DispersionAnalysisAnnotation;

/**
 * 模板维度布局：各维度所在位置（页面、行、列）及级次；维度、位置、级次带差异化分析注解，
 * 布局调整时按它们判断布局是否变化（变化时清空该区域的维度成员）
 */
public class TemplateLayout implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 模板类型 */
    private TemplateType templateType;
    /** 维度布局信息 */
    private List<LayoutInfo> dimLayoutInfoList = new ArrayList<>();

    /**
     * Leaves the template type null and the layout list empty.
     */
    public TemplateLayout() {
    }

    /**
     * Stores the given list reference as is. A null list is allowed, and the location getters then
     * return empty lists.
     */
    public TemplateLayout(TemplateType templateType, List<LayoutInfo> dimLayoutInfoList) {
        this.templateType = templateType;
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /**
     * 行维度布局，保持布局信息中的顺序
     */
    public List<LayoutInfo> getRowLayout() {
        return getLayoutByLocation(DimLocation.ROW);
    }

    /**
     * 列维度布局，保持布局信息中的顺序
     */
    public List<LayoutInfo> getColLayout() {
        return getLayoutByLocation(DimLocation.COL);
    }

    /**
     * 页面维度布局，保持布局信息中的顺序
     */
    public List<LayoutInfo> getPageLayout() {
        return getLayoutByLocation(DimLocation.PAGE);
    }

    /**
     * Copies the entries whose location equals the argument into a new list, in list order; for
     * entries [A ROW, B COL, C ROW] a ROW request returns [A, C]. Adding to the result does not
     * change the layout, but its elements are the same LayoutInfo objects. A null list yields an
     * empty list, and entries with a null location match no request.
     */
    private List<LayoutInfo> getLayoutByLocation(DimLocation location) {
        if (dimLayoutInfoList == null) {
            return new ArrayList<>(0);
        }
        return dimLayoutInfoList.stream().filter(o -> o.getDimLocation() == location).collect(Collectors.toList());
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    /**
     * Returns the backing list itself, so changes made through it show up in later row, column and
     * page requests.
     */
    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /**
     * 单个维度的布局信息
     */
    public static class LayoutInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        /** 维度ID */
        @DispersionAnalysisAnnotation
        private Long dimensionId;
        /** 维度名称 */
        private String dimensionName;
        /** 维度位置 */
        @DispersionAnalysisAnnotation
        private DimLocation dimLocation;
        /** 级次 */
        @DispersionAnalysisAnnotation
        private Integer level;
        /** 是否可见 */
        private boolean visible;
        /** 是否展开成员 */
        private boolean expand;
        /** 是否包含合计 */
        private boolean includeSum;
        /** 展开成员ID */
        private List<Long> expandMembers = new ArrayList<>();

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public void setDimensionName(String dimensionName) {
            this.dimensionName = dimensionName;
        }

        public DimLocation getDimLocation() {
            return dimLocation;
        }

        public void setDimLocation(DimLocation dimLocation) {
            this.dimLocation = dimLocation;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        public boolean isIncludeSum() {
            return includeSum;
        }

        public void setIncludeSum(boolean includeSum) {
            this.includeSum = includeSum;
        }

        /**
         * Starts as an empty list and is returned without copying; the setter can replace it with
         * null.
         */
        public List<Long> getExpandMembers() {
            return expandMembers;
        }

        public void setExpandMembers(List<Long> expandMembers) {
            this.expandMembers = expandMembers;
        }
    }
}
