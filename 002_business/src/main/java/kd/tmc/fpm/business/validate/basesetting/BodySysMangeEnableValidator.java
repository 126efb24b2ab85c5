/*
 * Rejects enabling a body system that is already enabled; it reads only the loaded enable flag and
 * runs no query.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 体系管理启用校验器：已启用的体系不能再启用
 */
public class BodySysMangeEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // name and enable are added to the selector because the loop reads both.
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject model = extendedDataEntity.getDataEntity();
            // Each already enabled entity gets its own message naming the system; disabled
            // entities pass with no message.
            if (model.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("体系“%s”已是启用状态，无需再启用。", "BodySysMangeEnableValidator_0",
                        "tmc-fpm-business", model.getString("name")));
            }
        }
    }
}
