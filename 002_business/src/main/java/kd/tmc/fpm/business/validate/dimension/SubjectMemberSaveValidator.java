/*
 * Rejects saving a new subject member whose number or name already belongs to a subject member in
 * the same body system. For each entity it reads the body system id and queries fpm_member rows of
 * the subject dimension type with that id, once by number and once by name. It adds one error per
 * query that finds a row. getSelector adds the fields this read relies on.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class SubjectMemberSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("number");
        selector.add("formulavalue");
        selector.add("model");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dt : dataEntities) {
            DynamicObject subjectMember = (DynamicObject) dt.getDataEntity();
            String number = subjectMember.getString("number");
            String name = subjectMember.getString("name");
            Long modelId = subjectMember.getLong("bodysystem.id");
            // getFromDatabase is true for a record loaded from storage, so the negated flag below
            // limits both queries to members not yet saved. Edits of existing members skip these
            // checks.
            boolean isnew = dt.getDataEntity().getDataEntityState().getFromDatabase();
            if (!isnew) {
                DynamicObjectCollection doc = QueryServiceHelper.query("fpm_member", "id,name,number", new QFilter[]{
                        new QFilter("number", "=", number), new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()), new QFilter("bodysystem", "=", modelId)});
                // Any row counts. For example, saving number 1001 when subject 1001 already exists
                // in the same body system gives this error.
                if (doc.size() > 0) {
                    addErrorMessage(dt, ResManager.loadKDString("引入失败，本次新增%s科目编码在体系内已存在，请确认后再次操作!", "SubjectMemberSaveValidator_01", "tmc-fpm-bussines", name));
                }
                DynamicObjectCollection names = QueryServiceHelper.query("fpm_member", "id,name,number", new QFilter[]{
                        new QFilter("name", "=", name),new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()), new QFilter("bodysystem", "=", modelId)});
                // The existing member's number in the message comes from the first row returned.
                // Both errors can be added for one entity.
                if (names.size() > 0) {
                    //本次新增的${科目} 科目成员与系统已存在编码为${科目编码}科目成员名称一致，请确认后再次操作!
                    addErrorMessage(dt, ResManager.loadKDString("本次新增的%s科目成员与系统已存在编码为%s科目成员名称一致，请确认后再次操作!", "SubjectMemberSaveValidator_04", "tmc-fpm-formplugin", name, ((DynamicObject)names.get(0)).getString("number")));
                }
            }
        }
    }
}
