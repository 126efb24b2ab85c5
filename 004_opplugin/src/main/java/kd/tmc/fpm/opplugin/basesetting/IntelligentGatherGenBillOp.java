/*
 * Report generation operation that adds no business service: getBizOppService returns null.
 * IntelligentGatherGenBillValidator is its only hook and checks the selected records before the
 * operation continues.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.IntelligentGatherGenBillValidator;

/**
 * @Description 生成报告
 */
public class IntelligentGatherGenBillOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new IntelligentGatherGenBillValidator();
    }
}
