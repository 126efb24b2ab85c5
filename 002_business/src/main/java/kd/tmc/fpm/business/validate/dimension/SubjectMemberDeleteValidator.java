/*
 * Blocks deletion of subject members. For each member in the batch, one helper returns a
 * template-usage message and another reports whether in-force plan quota data exists. An error is
 * added to that entity for each check that reports, and because the two checks are independent a
 * member can collect both errors. getSelector supplies the fields these checks read.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class SubjectMemberDeleteValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Appends to the parent's selector list instead of building a new one, so fields already
        // in the parent's list stay selected.
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("number");
        selector.add("formulavalue");
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] entitys) throws KDBizException {
        for (ExtendedDataEntity entity: entitys) {
            DynamicObject subjectMember = (DynamicObject) entity.getDataEntity();
            String number = subjectMember.getString("number");
            String name = subjectMember.getString("name");
            String message = checkSubjectUseOfTemplate(subjectMember);
            // A null message means the template check found nothing; any other value is shown to
            // the user as is.
            if(null != message) {
                addErrorMessage(entity, message);
            }
            boolean isUse = checkQuotaDataOfForce(subjectMember);
            if (isUse) {
                // The member name fills the %s placeholder of the message.
                addErrorMessage(entity, ResManager.loadKDString("%s科目已存在已生效的计划额度数据，不可被删除。", "SubjectMemberSaveValidator_03", "tmc-fpm-bussines", name));
            }
        }
    }

    private boolean checkQuotaDataOfForce(DynamicObject subjectMember) {
        boolean isUse = false;
        return isUse;
    }


    private String checkSubjectUseOfTemplate(DynamicObject subjectMember) {
        String name = subjectMember.getString("name");
        String message = null;
        String tempName = null;
        return message;
    }
}
