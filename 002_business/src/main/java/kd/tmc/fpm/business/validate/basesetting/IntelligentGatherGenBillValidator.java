/*
 * Rejects running intelligent collection to generate bills on a collection scheme that is not
 * enabled.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 执行智能采集生成单据校验器
 */
public class IntelligentGatherGenBillValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds enable to the loaded fields so that validate can read it from each data entity;
        // each entity that fails gets its own message.
        List<String> seletor = super.getSelector();
        seletor.add("enable");
        return seletor;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if(!dataEntity.getBoolean("enable")){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择一条“可用”状态采集方案记录执行智能采集生成单据。", "IntelligentGatherGenBillValidator_01", "tmc-fpm-opplugin"));
            }
        }
    }

}
