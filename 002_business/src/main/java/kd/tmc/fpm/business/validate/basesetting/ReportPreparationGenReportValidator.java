/*
 * Checks each report-preparation record before plan bills are generated from it. The record must
 * be enabled, and its bodysysmanage reference must be present and enabled. Each failing entity
 * gets at most one message. getSelector loads the number for the messages and the referenced
 * system's enable flag.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 报告编制生成报表校验器
 * <p>1. 只有启用的编报准备才能生成报表（同一体系+编报类型下仅可有一条启用记录，它是生效的那条）；</p>
 * <p>2. 编报准备所属体系须为启用状态（禁用的体系不再参与业务）。</p>
 */
public class ReportPreparationGenReportValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // bodysysmanage.enable is selected so the referenced system's flag is loaded together with
        // the record.
        selector.add("number");
        selector.add("enable");
        selector.add("bodysysmanage");
        selector.add("bodysysmanage.enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject preparation = extendedDataEntity.getDataEntity();
            if (!preparation.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("编报准备“%s”未启用，不能生成资金计划单据。", "ReportPreparationGenReportValidator_0",
                        "tmc-fpm-business", preparation.getString("number")));
                // continue keeps a disabled record to the first message, even when its system is
                // also disabled.
                continue;
            }
            DynamicObject bodySys = preparation.getDynamicObject("bodysysmanage");
            // A missing system reference counts the same as a disabled one.
            if (bodySys == null || !bodySys.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("编报准备“%s”所属体系未启用，不能生成资金计划单据。", "ReportPreparationGenReportValidator_1",
                        "tmc-fpm-business", preparation.getString("number")));
            }
        }
    }
}
