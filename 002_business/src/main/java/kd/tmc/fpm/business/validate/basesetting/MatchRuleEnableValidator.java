/*
 * Blocks enabling a match rule when an enabled rule already exists for the same body system and
 * business bill, whether it is stored or was accepted earlier in the same batch. validate loads
 * all rules by id in one call and collects their body systems. It then queries the enabled rules
 * of those systems once and groups them by a body-system-plus-bill key. Each rule that is not yet
 * enabled is checked against that lookup and against the batch map.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @描述: 启用校验，校验同体系同单据是否已经存在可用规则
 */
public class MatchRuleEnableValidator extends AbstractTmcBizOppValidator {
    private static final String ID = "id";

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Null or empty input returns before any load or query.
        if (Objects.isNull(extendedDataEntities) || extendedDataEntities.length == 0) {
            return;
        }
        List<Object> idList = Stream.of(extendedDataEntities).map(e -> e.getBillPkId()).collect(Collectors.toList());
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
        Set<Object> bodySysIdSet = new HashSet<>(extendedDataEntities.length);
        Map<Object, DynamicObject> dynamicObjectMap = Stream.of(dbDataArr)
                .map(dynamicObject -> {
                    // This map step also collects each loaded rule's body system id for the query
                    // filter below, so every loaded rule must have a bodysys.
                    bodySysIdSet.add(dynamicObject.getDynamicObject("bodysys").getPkValue());
                    return dynamicObject;
                }).collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));
        // Holds rules accepted earlier in this batch, by key, so that two rules in one batch for
        // the same system and bill cannot both pass.
        Map<String, DynamicObject> enabled = new HashMap<>(extendedDataEntities.length);
        StringBuilder sb = new StringBuilder();
        String selectFields = String.join(",", ID, "bodysys", "businessbill", "name", "number");
        QFilter qFilter = new QFilter("bodysys", "in", bodySysIdSet).and("enable", "=", "1");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        // Each group key is the bodysys string, an underscore, then the businessbill string, both
        // as returned by the query.
        Map<String, List<DynamicObject>> existsEnabled = dynamicObjectCollection.stream().collect(Collectors.groupingBy(o -> (o.getString("bodysys") + "_" + o.getString("businessbill"))));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject enabledDynamicObject = null;
            Object id = extendedDataEntity.getBillPkId();
            DynamicObject dbData = dynamicObjectMap.get(id);
            // Rules that are already enabled are skipped; only rules that are currently disabled
            // are checked.
            if (!dbData.getBoolean("enable")) {
                Object bodySys = dbData.get("bodysys.id");
                DynamicObject businessBillObj = dbData.getDynamicObject("businessbill");
                String businessBill = businessBillObj.getString("number");
                // The shared StringBuilder is cleared on the next line, so every key is built from
                // empty.
                String key = sb.append(bodySys).append("_").append(businessBill).toString();
                sb.delete(0, sb.length());
                List<DynamicObject> dynamicObjectList = existsEnabled.get(key);
                // A stored enabled rule is named in the message first; the batch map is consulted
                // only when no stored rule is found.
                if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
                    enabledDynamicObject = dynamicObjectList.get(0);
                }
                if (Objects.isNull(enabledDynamicObject)) {
                    enabledDynamicObject = enabled.get(key);
                }
                if (Objects.nonNull(enabledDynamicObject)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用失败，系统已存在“可用”状态下的 %s 资金计划执行取数规则【%s %s】；请确认后再操作", "MatchRuleEnableValidator_0", "tmc-fpm-business",
                            businessBillObj.getString("name"), enabledDynamicObject.getString("number"),
                            enabledDynamicObject.getString("name")));
                } else if (!enabled.containsKey(key)) {
                    // Example: disabled rules R1 and R2 share system S and bill B, and no stored
                    // enabled rule exists. R1 is recorded here, and R2 then gets the error naming
                    // R1.
                    enabled.put(key, dbData);
                }
            }
        }
    }
}
