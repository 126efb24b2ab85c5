/*
 * Holds one fetch rule that links a business bill entity to fund plan data: ids, name and code,
 * the entry used for matching, apply and exception conditions, and the field mappings.
 * getTureMatchProp takes a bill property written without its entry prefix and finds the field name
 * as it is configured in the mappings, prefix included.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * 取数规则：业务单据与资金计划编制数据的匹配规则
 */
public class BillMatchRule implements Serializable {

    /**
     * 规则id
     */
    private Long id;
    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 规则名称
     */
    private String name;
    /**
     * 规则编码
     */
    private String number;
    /**
     * 业务单据实体标识
     */
    private String entityType;
    /**
     * 业务单据的关联分录标识，与单据实体标识相同时按单据头匹配
     */
    private String mappingEntryNumber;
    /**
     * 适用条件
     */
    private String applyCondition;
    /**
     * 例外条件
     */
    private String extraCondition;
    /**
     * 匹配映射，规则没有映射分录时为空
     */
    private List<MatchMapping> mappings;

    /**
     * 取去掉分录前缀的单据属性在匹配映射中配置的字段（主字段或辅助字段，含分录前缀），
     * 没有对应的配置时返回原属性
     */
    public String getTureMatchProp(String billProp) {
        // A null property or a rule without mappings leaves nothing to look up, so the input comes
        // back unchanged.
        if (billProp == null || mappings == null) {
            return billProp;
        }
        // The prefix is the mapping entry number followed by a dot, e.g. entry number "e1" gives
        // "e1.".
        String entryPrefix = String.format("%s.", mappingEntryNumber);
        for (MatchMapping mapping : mappings) {
            // Within each mapping the main field is tried before the assist field, and mappings
            // are tried in list order, so the first match wins.
            for (String configProp : new String[]{mapping.getBizProp(), mapping.getAssistBizProp()}) {
                // replace removes every occurrence of the prefix before comparing; e.g. with
                // prefix "e1." the configured "e1.amount" matches billProp "amount", and
                // "e1.amount" is returned. Null configured fields are skipped.
                if (configProp != null && billProp.equals(configProp.replace(entryPrefix, ""))) {
                    return configProp;
                }
            }
        }
        // No configured field matched, so the property is returned as given.
        return billProp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getMappingEntryNumber() {
        return mappingEntryNumber;
    }

    public void setMappingEntryNumber(String mappingEntryNumber) {
        this.mappingEntryNumber = mappingEntryNumber;
    }

    public String getApplyCondition() {
        return applyCondition;
    }

    public void setApplyCondition(String applyCondition) {
        this.applyCondition = applyCondition;
    }

    public String getExtraCondition() {
        return extraCondition;
    }

    public void setExtraCondition(String extraCondition) {
        this.extraCondition = extraCondition;
    }

    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }
}
