/*
 * Blocks unaudit of plan reports whose change status is changing. getSelector adds changestatus,
 * and validate adds an error to each such entity while letting the others through.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;

/**
 * 计划编制表反审核校验器
 */
public class ReportPlanUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * 商业逻辑校验字段
     */
    @Override
    public List<String> getSelector() {
        // Adds changestatus so validate can read it from each data entity.
        List<String> selector = super.getSelector();
        selector.add("changestatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String changeStatus = dataEntity.getString("changestatus");

            //计划调整中不能发起反审核
            if (ReportPlanChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
                String errorMessage = ResManager.loadKDString("计划调整中，不允许反审核。",
                        "ReportPlanAuditValidator_0",
                        "tmc-fpm-business", new Object[0]);
                // Errors are recorded per entity rather than thrown, so the loop still checks the
                // remaining records.
                addErrorMessage(extendedDataEntity, errorMessage);
            }
        }
    }
}
