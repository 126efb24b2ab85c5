/*
 * Stops submission of an approval disposal bill that has no declaration lines. Each bill whose
 * entryentity collection is empty gets an error, and the others pass.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ApprovalDisposeSubmitValidate extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
        	DynamicObject dynamicObject = entity.getDataEntity();
        	DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
			// Every bill in the batch is checked rather than stopping at the first failure, so
			// each empty bill is reported.
			if(CollectionUtils.isEmpty(dynamicObjectCollection)){
				addErrorMessage(entity,ResManager.loadKDString("提交失败，收支计划申报信息不能为空！", "ApprovalDisposeSubmitValidate_0", "tmc-fpm-bussiness"));
			}
        }
        
	}

}
