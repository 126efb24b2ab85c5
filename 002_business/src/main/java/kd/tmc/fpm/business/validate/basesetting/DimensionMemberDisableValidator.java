/*
 * Stops member-mapping schemes from being disabled or deleted while an enabled match rule still
 * references them. validate gathers the ids of the whole batch and runs one query over
 * fpm_matchrule, limited to rules with enable = "1" whose entry rows point at any of those ids. It
 * groups the returned rule numbers by the referenced scheme id, then adds one error to each entity
 * found in that map. getSelector loads the scheme name so the message can show it.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 维度成员映射方案-停用（删除）校验器
 * <p>映射方案被启用的匹配规则（明细的维度成员映射）引用时，不能停用或删除，须先禁用对应的匹配规则。</p>
 */
public class DimensionMemberDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The name is loaded only because the error message prints it.
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // All ids go into one in-filter, so the batch costs a single query rather than one per
        // entity.
        List<Object> idList = Stream.of(extendedDataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // 每个引用行一条记录，按映射方案分组出引用它的匹配规则编码
        DynamicObjectCollection ruleColl = QueryServiceHelper.query("fpm_matchrule",
                "id,number,entryentity.entry_dimensionmembermap.id",
                new QFilter[]{new QFilter("entryentity.entry_dimensionmembermap.id", "in", idList), new QFilter("enable", "=", "1")});
        // A LinkedHashSet drops a rule number that repeats when one rule references the same
        // scheme in several entry rows, and keeps query order; rows R1, R1, R2 give "R1,R2".
        Map<Long, Set<String>> ruleNumberMap = ruleColl.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("entryentity.entry_dimensionmembermap.id"),
                        Collectors.mapping(e -> e.getString("number"), Collectors.toCollection(LinkedHashSet::new))));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject memberMap = extendedDataEntity.getDataEntity();
            // A null result means no enabled rule references this scheme, so the entity passes;
            // rules with enable other than "1" never block.
            Set<String> ruleNumbers = ruleNumberMap.get(memberMap.getLong("id"));
            if (ruleNumbers != null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("成员映射方案“%s”已被启用的匹配规则【%s】引用，请先禁用对应的匹配规则后再操作。",
                        "DimensionMemberDisableValidator_0", "tmc-fpm-business", memberMap.getString("name"), String.join(",", ruleNumbers)));
            }
        }
    }
}
