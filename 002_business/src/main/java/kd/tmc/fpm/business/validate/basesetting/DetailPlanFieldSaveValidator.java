/*
 * Blocks saving a detail plan field when it goes from visible to hidden and a helper says it may
 * not be hidden. validate loads the stored copies of the batch from fpm_detailplanfields in one
 * call and keys them by primary key. For each entity it compares the stored and incoming isshow
 * values. On a true-to-false change it calls DetailPlanFieldsHelper.showChangeValidator with the
 * bodysys key and the field key, and a false result adds an error.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;

/**
 * 明细方案字段-保存校验器
 *
 */
public class DetailPlanFieldSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds id, bodysys and isshow so the entities that reach validate carry every field it reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys");
        selector.add("isshow");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        Set<Object> idSet = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // One load for the whole batch, so each entity needs only a map lookup and not its own
        // query.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
        Map<Object,DynamicObject> dbDataMap = null;
        // With nothing stored yet, the map stays null and the visibility check below is skipped,
        // as it is for a new field that has no stored copy to compare with.
        if (dbDataArr.length > 0) {
            dbDataMap = Arrays.stream(dbDataArr).collect(Collectors.toMap(e->e.getPkValue(), Function.identity()));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            Object pkValue = dataEntity.getPkValue();
            // The bodysys key goes to the helper together with the field key, so the reference
            // check is scoped to that scheme.
            Object modelPkValue = dataEntity.getDynamicObject("bodysys").getPkValue();
            if (dbDataMap != null && dbDataMap.containsKey(pkValue)) {
                DynamicObject dbData = dbDataMap.get(pkValue);

                boolean dbIsShow = dbData.getBoolean("isshow");
                boolean currIsShow = dataEntity.getBoolean("isshow");

                // Only the visible-to-hidden change is checked. Stored true and incoming false
                // calls the helper; stored false and incoming true, or no change, passes with no
                // query.
                if (!currIsShow && dbIsShow) {
                    //可见变为不可见，校验是否被引用
                    Boolean validator = DetailPlanFieldsHelper.showChangeValidator(modelPkValue,pkValue);
                    // A false result adds one Error-level message to this entity only, and the
                    // loop goes on with the rest of the batch.
                    if (!validator) {
                        addMessage(extendedDataEntity, ResManager.loadKDString("此字段已被模板引用并已被选中不可设置为不可见。","DetailPlanFieldSaveValidator_0", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
                    }
                }
            }

        }
    }
}
