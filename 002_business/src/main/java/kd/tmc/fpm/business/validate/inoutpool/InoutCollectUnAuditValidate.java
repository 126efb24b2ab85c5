/*
 * Refuses un-auditing of income/expense collection bills that are already approved or abandoned.
 * The two conditions are checked separately, so a bill meeting both gets both messages.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

public class InoutCollectUnAuditValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Only the two flags read in validate are selected, replacing the parent's selector list.
        return Arrays.asList("approvalstatus", "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            // 已报批或已废弃的单据不能反审核
            DynamicObject dynamicObject = entity.getDataEntity();
            // Only the approved status is blocked here; any other approval status, including not
            // yet approved, passes this check.
            if (StringUtils.equals(dynamicObject.getString("approvalstatus"), InoutCollectApprovalStatusEnum.APPROVED.getCode())) {
                addErrorMessage(entity, ResManager.loadKDString("操作失败，已报批的单据不支持进行反审核处理！", "InoutCollectUnAuditValidate_0", "tmc-fpm-bussiness"));
            }
            if (dynamicObject.getBoolean("abandonstatus")) {
                addErrorMessage(entity, ResManager.loadKDString("操作失败，已废弃的单据不支持进行反审核处理！", "InoutCollectUnAuditValidate_1", "tmc-fpm-bussiness"));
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
