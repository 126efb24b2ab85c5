package kd.tmc.fpm.business.validate.basesetting;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @描述: 资金计划批量变更校验器
 */
public class ModifyDeclareTimeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> seletors = super.getSelector();
        seletors.add("reportperiod");
        // Loads the report type under the report period, which validate reads.
        seletors.add(String.format("%s.%s", "reportperiod", "reporttype"));
        return seletors;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        Set<Object> reportPeriodIds = new LinkedHashSet<>(1);
        Set<Object> reportTypeIds = new LinkedHashSet<>(1);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject reportPeriodDy = dataEntity.getDynamicObject("reportperiod");
            DynamicObject reportType = reportPeriodDy.getDynamicObject("reporttype");
            reportPeriodIds.add(reportPeriodDy.getPkValue());
            reportTypeIds.add(reportType.getPkValue());
            // The first row sets the baseline. A row is flagged when its period or type differs
            // from the first row's. For example, with rows (P1,T1), (P2,T1), (P2,T1), the second
            // and third get the error.
            if (!reportPeriodIds.iterator().next().equals(reportPeriodDy.getPkValue())
                    || !reportTypeIds.iterator().next().equals(reportType.getPkValue())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量变更处理", "ModifyDeclareTimeValidator_1", "tmc-fpm-business"));
            }
        }
    }
}
