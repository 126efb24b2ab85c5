/*
 * Describes how one dimension sits in a template: its location, level, sequence, member scope,
 * display and sum flags, and marks for detail and virtual dimensions. It is a serializable holder
 * with plain accessors. Only memberScope gets a starting value, so it is an empty list rather than
 * null on a new instance, while numbers start at 0 and flags at false.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 模板维度设置：维度在模板中的位置、级次、序号、成员范围及合计设置
 */
public class TemplateDim implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 维度设置分录ID */
    private Long id;
    /** 维度ID（明细维度时为明细字段ID） */
    private Long dimensionId;
    /** 维度名称 */
    private String dimensionName;
    /** 维度类型 */
    private DimensionType dimType;
    /** 明细维度类型 */
    private DetailDimType detailDimType;
    /** 维度位置：页面、行、列 */
    private DimLocation location;
    /** 维度成员范围 */
    private List<Long> memberScope = new ArrayList<>();
    /** 级次 */
    private int level;
    /** 序号 */
    private int sequence;
    /** 是否可见 */
    private boolean visible;
    /** 是否展开 */
    private boolean expand;
    /** 是否包含合计 */
    private boolean includeSum;
    /** 是否包含小计 */
    private boolean includeSubSum;
    /** 是否明细维度 */
    private boolean detailDim;
    /** 是否虚拟维度（不占列） */
    private boolean viDim;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Read together with isDetailDim: the same field holds either a dimension id or a detail field
     * id, and only that flag records which.
     */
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

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public DimLocation getLocation() {
        return location;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    /**
     * Returns the live list, so adding ids through it changes this object's scope directly.
     */
    public List<Long> getMemberScope() {
        return memberScope;
    }

    /**
     * Replaces the list with the caller's reference, which may be null; after that the empty-list
     * default no longer holds.
     */
    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }

    /**
     * A primitive int, so an unset level reads as 0, the same as an explicit 0.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Also defaults to 0. Several dimensions left unset all share sequence 0, and nothing here
     * orders or deduplicates them.
     */
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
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

    public boolean isIncludeSubSum() {
        return includeSubSum;
    }

    public void setIncludeSubSum(boolean includeSubSum) {
        this.includeSubSum = includeSubSum;
    }

    /**
     * Defaults to false and is set independently of detailDimType, so the two can disagree.
     */
    public boolean isDetailDim() {
        return detailDim;
    }

    public void setDetailDim(boolean detailDim) {
        this.detailDim = detailDim;
    }

    public boolean isViDim() {
        return viDim;
    }

    public void setViDim(boolean viDim) {
        this.viDim = viDim;
    }
}
