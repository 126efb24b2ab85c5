/*
 * Validates a save of company members before it commits; there is no business service. Each entity
 * must carry a number, a dimension type, a body system and a relcaporg org, each of these two with
 * a primary key. Its number must also be unique among fpm_member records of the same body system
 * and dimension type. Every entity that fails either rule gets its own error message, and checking
 * goes on with the next entity.
 */
package kd.tmc.fpm.opplugin.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class CompanyMemberSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new AbstractTmcBizOppValidator() {

            @Override
            public List<String> getSelector() {
                return super.getSelector();
            }

            @Override
            public void validate(ExtendedDataEntity[] entities) throws KDBizException {
                // The loop walks the validator's dataEntities field, not the entities argument.
                for (ExtendedDataEntity e : dataEntities) {
                    DynamicObject companyMember = e.getDataEntity();
                    String number = companyMember.getString("number");
                    DynamicObject bodysystem = companyMember.getDynamicObject("bodysystem");
                    String dimtype = companyMember.getString("dimtype");
                    DynamicObject orgfield = companyMember.getDynamicObject("relcaporg");
                    // If any required value is missing, the uniqueness query is skipped, because
                    // that query needs the body system's key. Only the first of the two messages
                    // can be reported for such an entity.
                    if (number == null || dimtype == null || bodysystem == null || bodysystem.getPkValue() == null || orgfield == null || orgfield.getPkValue() == null) {
                        addErrorMessage(e, ResManager.loadKDString("缺少必要关联关系，请核对体系和维度类型", "SubjectMemberSaveValidator_05", "tmc-fpm-opplugin", new Object[0]));
                        continue;
                    }
                    QFilter tQFilter = new QFilter("number", "=", number);
                    tQFilter.and(new QFilter("dimtype", "=", dimtype));
                    // 在同一个体系、同一维度类型下，number唯一
                    tQFilter.and(new QFilter("bodysystem.id", "=", bodysystem.getPkValue()));
                    // Excluding the entity's own id keeps a re-save of a stored member from
                    // matching itself. The relcaporg org is not part of the match, so two members
                    // differing only in org still collide.
                    tQFilter.and(new QFilter("id", "!=", companyMember.getPkValue()));
                    // Only the id is fetched, because any single match is enough to reject. For
                    // example, number A01, dimension type X and body system 10 clash with a stored
                    // record of id 5 that has the same three values.
                    DynamicObject referenceCompany = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{tQFilter});
                    if (null != referenceCompany) {
                        addErrorMessage(e, ResManager.loadKDString(
                                "该数据在系统中已存在，请重新填写",
                                "SubjectMemberSaveValidator_06",
                                "tmc-fpm-opplugin", new Object[0]));
                        continue;
                    }
                }
            }
        };
    }
}
