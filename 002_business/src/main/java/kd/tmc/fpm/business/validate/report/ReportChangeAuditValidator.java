/*
 * Lets a change record be audited only when its billstatus equals BillStatusEnum.SUBMIT's value;
 * any other status gets one error.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 计划调整单审核校验器：只有已提交的调整单才能审核（审核失败时单据回到已提交状态）
 */
public class ReportChangeAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject changeRecord = extendedDataEntity.getDataEntity();
            // equals is called on the enum's value, so a null billstatus compares unequal and is
            // reported instead of throwing.
            if (!BillStatusEnum.SUBMIT.getValue().equals(changeRecord.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有已提交的计划调整单才能审核。", "ReportChangeAuditValidator_0",
                        "tmc-fpm-business"));
            }
        }
    }
}
