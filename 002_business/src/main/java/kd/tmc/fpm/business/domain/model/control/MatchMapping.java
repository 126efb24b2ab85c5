/*
 * Describes one mapping row of a fetch rule: which dimension, or detail field, is matched from
 * which bill field and optional assist field, which member property and match mode are used, and a
 * member mapping from bill data to dimension members. Fetch rules search bizProp and then
 * assistBizProp when restoring entry-prefixed field names.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * 取数规则的匹配映射：维度与业务单据字段的对应关系
 */
public class MatchMapping implements Serializable {

    /**
     * 维度id（明细维度时为明细字段id）
     */
    private Long dimId;
    /**
     * 业务单据字段
     */
    private String bizProp;
    /**
     * 业务单据辅助字段
     */
    private String assistBizProp;
    /**
     * 字段值为空时是否跳过匹配
     */
    private boolean skipNullVal;
    /**
     * 匹配属性（编码、名称等）
     */
    private MatchPropType matchPropType;
    /**
     * 维度成员映射
     */
    private DimMemberMapping dimMapping;
    /**
     * 匹配方式（等于、包含）
     */
    private ControlMatchType matchType;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    /**
     * Checked after bizProp when a fetch rule resolves a field name, and skipped there when null.
     */
    public String getAssistBizProp() {
        return assistBizProp;
    }

    public void setAssistBizProp(String assistBizProp) {
        this.assistBizProp = assistBizProp;
    }

    /**
     * Primitive flag that reads false until set.
     */
    public boolean isSkipNullVal() {
        return skipNullVal;
    }

    public void setSkipNullVal(boolean skipNullVal) {
        this.skipNullVal = skipNullVal;
    }

    public MatchPropType getMatchPropType() {
        return matchPropType;
    }

    public void setMatchPropType(MatchPropType matchPropType) {
        this.matchPropType = matchPropType;
    }

    /**
     * Null until a member mapping is set.
     */
    public DimMemberMapping getDimMapping() {
        return dimMapping;
    }

    public void setDimMapping(DimMemberMapping dimMapping) {
        this.dimMapping = dimMapping;
    }

    public ControlMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(ControlMatchType matchType) {
        this.matchType = matchType;
    }
}
