/*
 * Rejects confirming a formula record whose expression is empty. expressiondesc is selected, but
 * only expression is checked.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 科目可编辑范围（公式）确认校验器
 * <p>确认后公式返回给科目设置的公式项（expression 为公式、expressiondesc 为其显示文本），
 * 公式项的公式不能为空（科目设置确认时同样要求公式项须填适用公式）。</p>
 */
public class SubjectFormulaComfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("expression");
        selector.add("expressiondesc");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject formula = extendedDataEntity.getDataEntity();
            // Only expression decides the check, so a record with display text in expressiondesc
            // and an empty expression is still rejected.
            if (EmptyUtil.isEmpty(formula.getString("expression"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请设置公式。", "SubjectFormulaComfirmValidator_0", "tmc-fpm-business"));
            }
        }
    }

    /**
     * The base class reads this flag; the message here holds no record-specific text.
     */
    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }
}
