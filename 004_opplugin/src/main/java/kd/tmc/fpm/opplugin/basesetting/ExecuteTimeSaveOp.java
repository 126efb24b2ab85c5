/*
 * Saves execution time settings. ExecuteTimeSaveValidator checks the records, and
 * WriteControlExecTimeService supplies the business service that the base plugin runs for this
 * operation, so both hooks take part in the save.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.basesetting.WriteControlExecTimeService;
import kd.tmc.fpm.business.validate.basesetting.ExecuteTimeSaveValidator;

/**
 * @Description 执行时间保存
 */
public class ExecuteTimeSaveOp extends TmcOperationServicePlugIn {


    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ExecuteTimeSaveValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        return new WriteControlExecTimeService();
    }
}
