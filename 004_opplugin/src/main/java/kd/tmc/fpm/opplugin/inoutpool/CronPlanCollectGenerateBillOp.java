/*
 * Wires the plan collection bill generation operation to CronPlanCollectGenerateBillService for
 * the work and CronPlanCollectGenerateBillValidate for its checks.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;
import kd.tmc.fpm.business.validate.inoutpool.CronPlanCollectGenerateBillValidate;

/**
 * description: 计划收支采集单生成
 *
 */
public class CronPlanCollectGenerateBillOp extends TmcOperationServicePlugIn {

    /**
     * A new service instance is returned on each call.
     */
    @Override
    public ITmcBizOppService getBizOppService() {
        return new CronPlanCollectGenerateBillService();
    }

    /**
     * A new validator instance is returned on each call.
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new CronPlanCollectGenerateBillValidate();
    }
}
