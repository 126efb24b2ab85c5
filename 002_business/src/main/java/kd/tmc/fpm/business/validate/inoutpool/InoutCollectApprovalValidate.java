/*
 * Guards the approval-submission operation on income/expense collection bills. An abandoned bill
 * is refused outright, and any other bill is refused unless its approval status equals the
 * not-yet-approved code. getSelector fixes the fields loaded for this.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class InoutCollectApprovalValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Returns a fixed list instead of extending the parent's selector, so only these fields
        // are requested for the check.
        return Arrays.asList("id", "billno", "applyorg", "businesstype", "inoutdirection", "approvalstatus", "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();

            boolean abandon = dynamicObject.getBoolean("abandonstatus");
            if (abandon) {
                addErrorMessage(entity, ResManager.loadKDString("报批失败，已作废单据不能执行报批操作", "InoutCollectApprovalValidate_0", "tmc-fpm-bussiness"));
                // Skipping the status check keeps an abandoned bill to a single message.
                continue;
            }

            String approvalStatus = dynamicObject.getString("approvalstatus");
            // StringUtils.equals returns false when only one side is null, so a bill with no
            // approval status also fails here.
            if (!StringUtils.equals(approvalStatus, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())) {
                addErrorMessage(entity, ResManager.loadKDString("报批失败，只有未报批的单据才可以执行报批操作", "InoutCollectApprovalValidate_1", "tmc-fpm-bussiness"));
            }
        }
        
    }

    /**
     * 校验提示内容是否增加单据编号
     *
     * @return 是否增加编号
     */
    public boolean isAddBillNoForContent() {
        return true;
    }
}
