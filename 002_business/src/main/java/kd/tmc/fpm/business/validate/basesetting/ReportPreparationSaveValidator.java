/*
 * Checks on save that the controlled-level stop-report time is not later than the default
 * stop-report time, and adds one error for each entity that breaks this rule.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 验证停报时间的逻辑
 *
 */
public class ReportPreparationSaveValidator extends AbstractTmcBizOppValidator{
    @Override
    public List<String> getSelector() {
        // Adds the stop-time and flag fields to the base selection so the validate loop reads
        // loaded values.
        List<String> selector  = super.getSelector();
        selector.add("contrlevelstopreptime");
        selector.add("defaultstopreptime");
        selector.add("isaccreportsubdefine");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[]  dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity: dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();
            int defaultStopRepTime = dyObj.getInt("defaultstopreptime");
            int contrLevelStopRepTime = dyObj.getInt("contrlevelstopreptime");
            boolean isaccreportsubdefine = dyObj.getBoolean("isaccreportsubdefine");
            // Equal times pass. For example, default 5 with controlled 5 is accepted, while
            // default 3 with controlled 5 raises the error.
            if(defaultStopRepTime<contrLevelStopRepTime){
                addErrorMessage(entity,ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间",
                        "ReportPreparationEnableValidator_1",
                        "tmc-fpm-business"));
            }
        }
    }

}
