/*
 * Carries the inputs of one match-rule bill query. These are the entity type to read, an optional
 * serialized base condition, the business property values to match with how each property is
 * matched, and extra columns to select. The query service reads every field and appends columns to
 * otherQueryPropS in place, so that list must be non-null and modifiable.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.MatchPropType;

public class MatchRuleBizBillQParam implements Serializable {

    private String entityType;

    private String baseCondition;

    /**
     * Keys are property paths, possibly dotted; a date property expects exactly two values, a
     * lower and an upper bound.
     */
    private Map<String, List<Object>> bizPropNameAndVal;

    private Map<String, MatchPropType> bizPropAndPropType;

    private List<String> otherQueryPropS;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBaseCondition() {
        return baseCondition;
    }

    public void setBaseCondition(String baseCondition) {
        this.baseCondition = baseCondition;
    }

    public Map<String, List<Object>> getBizPropNameAndVal() {
        return bizPropNameAndVal;
    }

    public void setBizPropNameAndVal(Map<String, List<Object>> bizPropNameAndVal) {
        this.bizPropNameAndVal = bizPropNameAndVal;
    }

    public Map<String, MatchPropType> getBizPropAndPropType() {
        return bizPropAndPropType;
    }

    public void setBizPropAndPropType(Map<String, MatchPropType> bizPropAndPropType) {
        this.bizPropAndPropType = bizPropAndPropType;
    }

    public List<String> getOtherQueryPropS() {
        return otherQueryPropS;
    }

    public void setOtherQueryPropS(List<String> otherQueryPropS) {
        this.otherQueryPropS = otherQueryPropS;
    }
}
