/*
 * Turns stored match-rule records into BillMatchRule domain objects, resolving each mapping
 * entry's dimension-member mapping through a map the caller builds beforehand, keyed by that
 * mapping's primary key. batchConvertToBillMatchRule runs singleConvertToBillMatchRule over an
 * array. singleConvertToBillMatchRule reads the header fields and then turns each entry row into a
 * MatchMapping, and getMemberMMappingById supplies the first mapping found for a key. Nothing is
 * shared between calls except the logger, so calls can be made in any order.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;

import org.apache.commons.lang3.StringUtils;

public class BillMatchRuleConverter {

    private static final Log logger = LogFactory.getLog(BillMatchRuleConverter.class);

    /**
     * The output keeps input order but drops null records, so an array of three records with one
     * null gives a list of two; a null array throws NullPointerException at matchRules.length.
     */
    public static List<BillMatchRule> batchConvertToBillMatchRule(DynamicObject[] matchRules, Map<Long,List<DimMemberMapping>> memberMappingInfoMaps){
        List<BillMatchRule> matchRuleList = new ArrayList<>(matchRules.length);
        for (DynamicObject matchRuleDy : matchRules){
            BillMatchRule matchRule = singleConvertToBillMatchRule(matchRuleDy, memberMappingInfoMaps);
            if(matchRule != null){
                matchRuleList.add(matchRule);
            }
        }
        return  matchRuleList;
    }
    /**
     * Returns null for a null record; otherwise always returns a rule, even when it has no entry
     * rows.
     */
    public static BillMatchRule singleConvertToBillMatchRule(DynamicObject matchRuleDy, Map<Long,List<DimMemberMapping>> memberMappingInfoMaps){
         if(matchRuleDy == null)return  null;
        BillMatchRule matchRule = new BillMatchRule();
        Long id = matchRuleDy.getLong("id");
        //id为0时改用主键值
        if (id.equals(0L)) {
            // When the id field reads 0, the primary key's string form is parsed instead, so id 0
            // with a pk value of 1001 gives 1001; a pk that is not numeric would throw
            // NumberFormatException.
            id = Long.valueOf(matchRuleDy.getPkValue().toString());
        }
        matchRule.setId(id);
        logger.info("matchRuleDy-id信息，{},{},{}",matchRuleDy.getLong("id"),matchRuleDy.getPkValue(),matchRule.getId());
        //获取id的其他方式：
        DynamicObjectType type = matchRuleDy.getDynamicObjectType();
        // Logs only the key property's name and ordinals for diagnosing where the id is held; it
        // has no effect on the rule built.
        logger.info("matchRuleDy-type-id信息，getPrimaryKey().getName()：{},getPrimaryKey().getOrdinal()：{},getProperty(id).getOrdinal()：{}",
                type.getPrimaryKey().getName(),
                type.getPrimaryKey().getOrdinal(),
                type.getProperty("id").getOrdinal());
        // A dotted path reads the id of the referenced record, here the plan system behind
        // "bodysys".
        matchRule.setSystemId(matchRuleDy.getLong(String.join(".","bodysys","id")));
        matchRule.setName(matchRuleDy.getString("name"));
        matchRule.setNumber(matchRuleDy.getString("number"));
        matchRule.setEntityType(matchRuleDy.getString("businessbill.number"));
        matchRule.setExtraCondition(matchRuleDy.getString("abnormalcondition_real_TAG"));
        matchRule.setMappingEntryNumber(matchRuleDy.getString("linkentity"));
        matchRule.setApplyCondition(matchRuleDy.getString("applycondition_real_TAG"));
        DynamicObjectCollection mappingEntrys = matchRuleDy.getDynamicObjectCollection("entryentity");
        // The mappings stay null rather than an empty list when the entry collection is null or
        // empty, so readers of the rule's mappings must handle null.
        List<MatchMapping> matchMappings = null;
        if(null != mappingEntrys && mappingEntrys.size() > 0) {
            matchMappings = new ArrayList<>(mappingEntrys.size());
            for (DynamicObject mappingEntryDy : mappingEntrys) {
                MatchMapping matchMapping = new MatchMapping();
                matchMapping.setDimId(mappingEntryDy.getLong(String.join(".","entry_dimensiondetail","id")));
                matchMapping.setBizProp(mappingEntryDy.getString("entry_businessbillfield"));
                matchMapping.setAssistBizProp(mappingEntryDy.getString("entry_secondbusinessbill"));
                matchMapping.setSkipNullVal(mappingEntryDy.getBoolean("entry_allowempty"));
                // The referenced member mapping's pk is looked up in memberMappingInfoMaps; a null
                // reference, or a pk with no entry in the map, leaves the dimension mapping null.
                DimMemberMapping dimMemberMappingLst = Optional.ofNullable(mappingEntryDy.getDynamicObject("entry_dimensionmembermap"))
                        .map(o -> getMemberMMappingById(memberMappingInfoMaps,o.getPkValue()))
                        .orElseGet(() -> null);
                String matchProp = mappingEntryDy.getString("entry_matchprop");
                // An empty or null match-prop code leaves the match-prop type unset instead of
                // passing it to getByNumber.
                if(StringUtils.isNotEmpty(matchProp)){
                    matchMapping.setMatchPropType(MatchPropType.getByNumber(matchProp));
                }
                matchMapping.setDimMapping(dimMemberMappingLst);
                String mapRelation = mappingEntryDy.getString("entry_maprelation");
                // Only the EQUALS and CONTAINS codes set a match type; any other code, or null,
                // leaves it unset, and calling equals on the constant keeps a null relation from
                // throwing.
                if(MatchRuleMapRelationEnum.EQUALS.getCode().equals(mapRelation)){
                    matchMapping.setMatchType(ControlMatchType.EQUALS);
                }else if(MatchRuleMapRelationEnum.CONTAINS.getCode().equals(mapRelation)){
                    matchMapping.setMatchType(ControlMatchType.CONTAIN);
                }
                matchMappings.add(matchMapping);
            }
        }
        matchRule.setMappings(matchMappings);
        return matchRule;
    }
    private static DimMemberMapping getMemberMMappingById(Map<Long,List<DimMemberMapping>> memberMappingInfoMaps, Object memberId){
        // Only the first mapping in the list is used; a missing key or an empty list gives null,
        // while a null map throws NullPointerException here.
        List<DimMemberMapping> dimMemberMappings = memberMappingInfoMaps.get(memberId);
        if(dimMemberMappings == null || dimMemberMappings.size() == 0){
            return null;
        }
        return dimMemberMappings.get(0);
    }
}
