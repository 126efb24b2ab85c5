/*
 * For each saved detail plan, requires a display name and a data type on every entryentity row
 * marked visible. If any visible row lacks either one, the plan gets one error. getSelector adds
 * id, bodysys and isshow to the loaded fields.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 明细方案-保存校验器
 *
 */
public class DetailPlanFieldsSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys");
        selector.add("isshow");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            //校验数据类型与显示名称必录
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
            // Hidden rows are dropped first, so they may keep a blank name or type.
            List<DynamicObject> showEntry = entry.stream().filter(item -> item.getBoolean("isshow")).collect(Collectors.toList());
            // A row fails when either fieldshowname or datatype is empty. A missing type fails the
            // row even when the name is filled.
            List<DynamicObject> collect = showEntry.stream().filter(item -> StringUtils.isEmpty(item.getString("fieldshowname")) || StringUtils.isEmpty(item.getString("datatype"))).collect(Collectors.toList());
            // One message per plan however many rows fail. For example, three visible rows, two
            // with blank names, still give one message.
            if (!CollectionUtils.isEmpty(collect)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("可见字段的显示名称和数据类型必填。","DetailPlanFieldSaveValidator_0", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
            }

        }
    }
}
